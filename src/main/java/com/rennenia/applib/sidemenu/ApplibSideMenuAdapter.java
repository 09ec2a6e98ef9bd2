/*
 * Feeds a side-menu list from a SparseArray of ApplibSideMenuItem. List positions map to the
 * array's keys in ascending order, and each key also serves as the item id. getView reuses rows
 * through a ViewHolder tag and binds each item's title, text color, icon and separator visibility.
 * A click on a row's label goes through OnMenuItemClickListener to onItemClick with the item's key
 * rather than its position. onItemClick is empty here, so a subclass has to override it to react
 * to clicks.
 */
package com.rennenia.applib.sidemenu;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennenia.applib.R;

public class ApplibSideMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private SparseArray<ApplibSideMenuItem> items;

    public ApplibSideMenuAdapter(Activity activity, SparseArray<ApplibSideMenuItem> items) {
        inflater = activity.getLayoutInflater();
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ApplibSideMenuItem getItemAt(int position) {
        // Converts the position to the key at that index, then looks the item up by key.
        return items.get(items.keyAt(position));

    }

    @Override
    public long getItemId(int position) {
        return items.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.applib_side_menu_item, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.applib_side_menu_item_label);
            holder.separator = convertView.findViewById(R.id.applib_side_menu_item_separator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ApplibSideMenuItem item = getItemAt(position);
        // The item's visible flag controls the separator only; the label is always shown.
        holder.separator.setVisibility(item.visible ? View.VISIBLE : View.GONE);
        holder.label.setText(item.title);
        holder.label.setTextColor(item.textColor);
        holder.label.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        // A new listener is attached on every bind so a recycled row reports the key of the item
        // it now shows.
        holder.label.setOnClickListener(new OnMenuItemClickListener((int) getItemId(position)));
        return convertView;
    }

    public void onItemClick(int position) {
    }

    private class OnMenuItemClickListener implements View.OnClickListener {

        /**
         * Holds the item's SparseArray key, despite its name.
         */
        private int position = -1;


        OnMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onItemClick(position);
        }
    }

    static class ViewHolder {
        TextView label;

        View separator;
    }

    /**
     * SparseArray.remove takes a key, so the argument must be a key as returned by getItemId, not
     * a list position.
     */
    public void removeItem(int offsetPosition) {
        items.remove(offsetPosition);
        notifyDataSetChanged();
    }
}
