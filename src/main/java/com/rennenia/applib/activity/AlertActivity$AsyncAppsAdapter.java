package com.rennenia.applib.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.App4You;

import java.util.LinkedList;

/**
 * List of suggested apps. While loading, the shared loadingItem is always the last entry.
 */
class AlertActivity$AsyncAppsAdapter extends BaseAdapter {
	private View headerView;
	final AlertActivity activity;
	LinkedList<App4You> apps = new LinkedList<>();
	// placeholder kept at the end of the list while apps are loading
	private App4You loadingItem = new App4You();

	public AlertActivity$AsyncAppsAdapter(AlertActivity alertActivity) {
		super();
		this.activity = alertActivity;
		this.apps.add(this.loadingItem);
		this.loadingItem.isDefault = true;
	}

	/**
	 * Requires loadingItem to still be last. After removeLoadingItem, removeLast would drop a real
	 * app instead.
	 */
	public void addApp(App4You app) {
		this.apps.removeLast();
		this.apps.addLast(app);
		this.apps.addLast(this.loadingItem);
		this.notifyDataSetChanged();
	}

	public void addAppDetails(String name, String description, String url, int iconResId) {
		this.apps.removeLast();
		this.apps.addLast(new App4You(name, description, url, iconResId));
		this.apps.addLast(this.loadingItem);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = this.apps != null ? this.apps.size() : 0;
		return count;
	}

	public App4You getApp(int position) {
		App4You app = this.apps != null ? this.apps.get(position) : null;
		return app;
	}

	@Override
	public Object getItem(int position) {
		return this.getApp(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row index, e.g. row 2 has id 2.
		long id = this.apps != null ? position : -1;
		return id;
	}

	/**
	 * Removes whatever is last, so it must be called only once, while loadingItem is still there.
	 */
	public void removeLoadingItem() {
		this.apps.removeLast();
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		App4You app = getApp(position);

		if (app.isDefault) {
			// A new view is inflated for every row, and the recycled view is ignored.
			this.headerView = activity.getLayoutInflater().inflate(R.layout.a4u_loading_item, viewGroup, false);
			view = headerView;
		} else {
			view = activity.getLayoutInflater().inflate(R.layout.a4u_app_item, viewGroup, false);
			TextView nameView = (TextView) view.findViewById(R.id.a4u_app_name);
			nameView.setText(app.name);
			TextView descView = (TextView) view.findViewById(R.id.a4u_app_description);
			descView.setText(app.description);
			// A bitmap icon wins over the resource id. The two branches differ only in which click
			// handler they attach.
			if (app.icon != null) {
				ImageView iconView = (ImageView) view.findViewById(R.id.a4u_app_icon);
				iconView.setImageBitmap(app.icon);
				view.setOnClickListener(new AlertActivity$AsyncAppsAdapter$1(this, position));
			} else {
				ImageView iconView = (ImageView) view.findViewById(R.id.a4u_app_icon);
				iconView.setImageResource(app.resourceId);
				view.setOnClickListener(new AlertActivity$AsyncAppsAdapter$2(this, position));
			}
		}

		return view;
	}
}
