package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.R;

/**
 * Rows of share targets. Every item must be a ResolveInfo.
 */
class AlertActivity$ShareIntentListAdapter extends ArrayAdapter<Object> {
	final AlertActivity activity;
	Activity context;
	Object[] items;
	int layoutResId;

	public AlertActivity$ShareIntentListAdapter(AlertActivity alertActivity, Activity context, int layoutResId, Object[] items) {
		super(context, layoutResId, items);
		this.activity = alertActivity;
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// A recycled row is reused, and its label and icon are always overwritten.
		if (view == null) {
			view = activity.getLayoutInflater().inflate(this.layoutResId, viewGroup, false);
		}
		((TextView) view.findViewById(R.id.share_app_label))
				.setText(((ResolveInfo) this.items[position]).activityInfo.applicationInfo.loadLabel(this.context.getPackageManager()).toString());
		((ImageView) view.findViewById(R.id.share_app_icon))
				.setImageDrawable(((ResolveInfo) this.items[position]).activityInfo.applicationInfo.loadIcon(this.context.getPackageManager()));
		return view;
	}
}
