/*
 * Supplies a list view with six side-menu rows, each a localized title with an icon drawn to the
 * left of its text. Titles and icon resource ids sit in two parallel arrays filled once in the
 * constructor, and a row position indexes both. On each call, getView reuses the given row view
 * when there is one, then decodes the icon, scales it to a square of the drawer image dimension
 * and tints it.
 */
package com.rennenia.game.antimosquito.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zanzaragames.antimosquito.R;

public class SideMenuAdapter extends BaseAdapter {

	/**
	 * Parallel to menuIcons: index i here is the title for the icon at index i there, so both
	 * arrays must keep the same length and order.
	 */
	private String menuTitles[];
	private int menuIcons[];

	private Activity activity;

	/**
	 * Pixel size used for both width and height, so every icon becomes square whatever its source
	 * aspect ratio.
	 */
	private int imageSize;

	public SideMenuAdapter(final Activity activity) {
		this.activity = activity;
		imageSize = this.activity.getResources().getDimensionPixelSize(
				R.dimen.min_height_drawer_image);
		menuTitles = new String[] { this.activity.getString(R.string.sidemenu_help),
				this.activity.getString(R.string.applib_sidemenu_settings_button),
				this.activity.getString(R.string.applib_sidemenu_about_us_button),
				this.activity.getString(R.string.applib_sidemenu_share_button),
				this.activity.getString(R.string.applib_sidemenu_otherapps_button),
				this.activity.getString(R.string.sidemenu_shop) };
		menuIcons = new int[] { R.drawable.applib_menu_help,
				R.drawable.applib_menu_settings, R.drawable.applib_menu_about_us,
				R.drawable.applib_menu_share, R.drawable.applib_menu_otherapps,
				R.drawable.applib_menu_shop };
	}

	@Override
	public int getCount() {
		// The count comes from the icon array, so getTitle would throw
		// ArrayIndexOutOfBoundsException if the title array were ever shorter.
		return menuIcons.length;
	}

	@Override
	public Object getItem(int position) {
		return getTitle(position);
	}

	public String getTitle(int position) {
		return menuTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is given; passing false builds layout params from
			// the parent without attaching the row to it.
			convertView = activity.getLayoutInflater().inflate(
					R.layout.sidemenu_element, parent, false);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.left_menu_item);

		textView.setText(getTitle(position));

		// The icon is decoded and scaled again on every bind; nothing is cached between calls.
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
				menuIcons[position]);

		bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, false);

		Drawable dr = new BitmapDrawable(activity.getResources(), bitmap);

		// mutate() keeps the MULTIPLY color filter on this drawable only, so other drawables
		// sharing its constant state are not tinted.
		dr.mutate().setColorFilter(0xff949494, PorterDuff.Mode.MULTIPLY);
		textView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);

		return convertView;
	}
}
