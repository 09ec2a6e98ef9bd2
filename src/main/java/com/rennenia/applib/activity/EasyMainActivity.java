/*
 * Wires up to four buttons whose view ids come from the subclass through the abstract getters.
 * Each time the activity resumes, every id found in the current layout gets a fresh listener. That
 * listener forwards the click to the inherited getAppLink, getGameHelper, setupBannerAd or
 * onResumeHook.
 */
package com.rennenia.applib.activity;

import android.os.Bundle;
import android.view.View;

public abstract class EasyMainActivity extends ParentMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState, 247);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, and setOnClickListener replaces the earlier listener, so repeated
		// resumes leave one listener per button.
		bindClickListeners();
	}
	
	private void bindClickListeners() {
		// An id missing from the layout yields null, and that button is simply left unbound.
		View firstButton = findViewById(getFirstButtonId());
		if (firstButton != null) {
			firstButton.setOnClickListener(new AppLinkClick(this));
		}
		View secondButton = findViewById(getSecondButtonId());
		if (secondButton != null) {
			secondButton.setOnClickListener(new GameHelperClick(this));
		}
		View thirdButton = findViewById(getThirdButtonId());
		if (thirdButton != null) {
			thirdButton.setOnClickListener(new BannerAdClick(this));
		}
		View fourthButton = findViewById(getFourthButtonId());
		if (fourthButton != null) {
			fourthButton.setOnClickListener(new ResumeHookClick(this));
		}
	}
	
	protected abstract int getFirstButtonId();
	
	protected abstract int getSecondButtonId();
	
	protected abstract int getThirdButtonId();
	
	protected abstract int getFourthButtonId();

	/**
	 * Each click class holds its activity in a field and makes one call on it, so the four buttons
	 * stay independent of each other.
	 */
	static class AppLinkClick implements View.OnClickListener {
		final EasyMainActivity activity;

		AppLinkClick(EasyMainActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			this.activity.getAppLink();
		}
	}

	static class GameHelperClick implements View.OnClickListener {
		final EasyMainActivity activity;

		GameHelperClick(EasyMainActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			this.activity.getGameHelper();
		}
	}

	static class BannerAdClick implements View.OnClickListener {
		final EasyMainActivity activity;

		BannerAdClick(EasyMainActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			this.activity.setupBannerAd();
		}
	}

	static class ResumeHookClick implements View.OnClickListener {
		final EasyMainActivity activity;

		ResumeHookClick(EasyMainActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			this.activity.onResumeHook();
		}
	}
}
