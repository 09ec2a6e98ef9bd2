package com.rennenia.applib.activity;

import android.os.Bundle;
import android.view.View;

public abstract class EasyMainActivity extends ParentMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Calls the two-argument overload directly, so the value 51 from
		// ParentMainActivity.onCreate is not passed for this class.
		super.onCreate(savedInstanceState, 247);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are bound again on every resume. A button id that is not in the current layout
		// is skipped.
		bindClickListeners();
	}
	
	private void bindClickListeners() {
		View v1 = findViewById(getFirstButtonId());
		if (v1 != null) {
			v1.setOnClickListener(new EasyMainActivity$1(this));
		}
		View v2 = findViewById(getSecondButtonId());
		if (v2 != null) {
			v2.setOnClickListener(new EasyMainActivity$2(this));
		}
		View v3 = findViewById(getThirdButtonId());
		if (v3 != null) {
			v3.setOnClickListener(new EasyMainActivity$3(this));
		}
		View v4 = findViewById(getFourthButtonId());
		if (v4 != null) {
			v4.setOnClickListener(new EasyMainActivity$4(this));
		}
	}
	
	protected abstract int getFirstButtonId();
	
	protected abstract int getSecondButtonId();
	
	protected abstract int getThirdButtonId();
	
	protected abstract int getFourthButtonId();
}
