/*
 * Shows the end-of-game result over the running game. showResult dismisses any result dialog still
 * showing, builds a new one in the static currentDialog slot, and posts a Runnable that shows it
 * on the UI thread. The back key does nothing and the dialog is not cancelable, so it leaves only
 * through its buttons, which forward to an EndGameDialogListener. scheduleReset posts a reset of
 * the current dialog onto the UI thread in the same way.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennenia.game.antimosquito.activity.game.ParentActivity;
import com.rennenia.game.antimosquito.utils.PointsFormat;
import com.zanzaragames.antimosquito.R;

public class ResultDialog extends Dialog implements View.OnClickListener {
	private EndGameDialogListener listener;

	/**
	 * Shared across calls; a single result dialog is tracked, and each showResult replaces it.
	 */
	static ResultDialog currentDialog = null;

	public static void showResult(Activity activity,
			EndGameDialogListener listener, int expGained) {
		// A missing activity or listener makes the call a no-op, leaving any current dialog
		// untouched.
		if (activity == null || listener == null) {
			return;
		}
		if (currentDialog != null && currentDialog.isShowing()) {
			// Any exception from dismissing the previous dialog is swallowed, so the new one is
			// still created and shown.
			try {
				currentDialog.dismiss();
			} catch (Exception ex) {
			}
		}
		currentDialog = new ResultDialog(activity, expGained, listener);

		// The dialog is built on the calling thread but shown on the UI thread; the Runnable reads
		// currentDialog when it runs, not when it is posted.
		activity.runOnUiThread(new ShowCurrentDialog());
	}

	public static void scheduleReset(ParentActivity parent) {
		parent.runOnUiThread(new ResetCurrentDialog());
	}

	final void reset() {
	}

	private ResultDialog(Activity context, int expGained,
			EndGameDialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it, and
		// clearing FLAG_DIM_BEHIND keeps the game undimmed.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_result);
		setCancelable(false);
		this.listener = listener;
		setScores(expGained);
	}

	/**
	 * An empty override, so the back key cannot close the result dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	private void setScores(int expGained) {
		String exp = PointsFormat.formatPoints(expGained);
		((TextView) this.findViewById(R.id.scoreExp)).setText(exp);
		((TextView) this.findViewById(R.id.scoreCoins)).setText(exp);

		this.findViewById(R.id.back).setOnClickListener(this);
		this.findViewById(R.id.charts).setOnClickListener(this);
		this.findViewById(R.id.restart).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Without a listener, any button just closes the dialog.
		if (listener == null) {
			dismiss();
		} else {
			switch (v.getId()) {
			case R.id.back:
				listener.onBack();
				dismiss();
				break;
			// Charts leaves the dialog open, unlike back and restart, which dismiss it after
			// notifying the listener.
			case R.id.charts:
				listener.onCharts();
				break;
			case R.id.restart:
				listener.onRestart();
				dismiss();
				break;
			default:
				break;
			}
		}
	}

	public abstract interface EndGameDialogListener
	{
		public abstract void onRestart();

		public abstract void onCharts();

		public abstract void onBack();
	}

	static final class ShowCurrentDialog implements Runnable
	{
		@Override
		public void run()
		{
			if (ResultDialog.currentDialog != null)
				ResultDialog.currentDialog.show();
		}
	}

	static final class ResetCurrentDialog implements Runnable
	{
		@Override
		public void run()
		{
			if (ResultDialog.currentDialog != null)
				ResultDialog.currentDialog.reset();
		}
	}
}
