package com.rennenia.applib.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.App4You;

import java.util.LinkedList;

class A4UDialog$AsyncAppsAdapter extends BaseAdapter {
	final A4UDialog dialog;

	LinkedList<App4You> apps = new LinkedList<App4You>();

	public A4UDialog$AsyncAppsAdapter(A4UDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public int getCount() {
		return apps != null ? apps.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return getApp(arg0);
	}

	public App4You getApp(int position){
		return apps != null ? apps.get(position) : null;
	}

	@Override
	public long getItemId(int arg0) {
		return apps != null ? arg0 : -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		A4UDialog$ViewHolder holder;
		if(view == null){
			view = dialog.getLayoutInflater().inflate(R.layout.a4u_list_item, parent, false);
			holder = new A4UDialog$ViewHolder(dialog);
			holder.title = (TextView) view.findViewById(R.id.a4u_item_title);
			holder.description = (TextView) view.findViewById(R.id.a4u_item_description);
			holder.icon = (ImageView) view.findViewById(R.id.a4u_item_icon);
		} else {
			holder = (A4UDialog$ViewHolder) view.getTag();
		}

		App4You app = getApp(position);

		if(app.icon != null){
			holder.icon.setImageBitmap(app.icon);
		} else {
			holder.icon.setImageResource(app.resourceId);
		}

		holder.title.setText(app.name);
		holder.description.setText(app.description);
		view.setTag(holder);

		view.setOnClickListener(new A4UDialog$ItemClick(dialog, app));

		return view;
	}

	public void addApp(App4You app){
		apps.add(app);
		notifyDataSetChanged();
	}

	public void addAppDetails(String title, String description, String url, int appId) {
		apps.add(new App4You(title, description, url, appId));
		notifyDataSetChanged();
	}
}
