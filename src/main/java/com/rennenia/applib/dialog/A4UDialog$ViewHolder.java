package com.rennenia.applib.dialog;

import android.widget.ImageView;
import android.widget.TextView;

class A4UDialog$ViewHolder {
	final A4UDialog dialog;

	TextView title;
	TextView description;
	ImageView icon;

	 A4UDialog$ViewHolder(A4UDialog dialog) {
		this.dialog = dialog;
	}
}
