package com.rennenia.applib.dialog;

import android.view.View;

class A4UDialog$CloseClick implements View.OnClickListener {
	final A4UDialog dialog;

	 A4UDialog$CloseClick(A4UDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.exited = true;
		dialog.dismiss();
		dialog.onDialogClosed();
		A4UDialog.clearCache();
	}
}
