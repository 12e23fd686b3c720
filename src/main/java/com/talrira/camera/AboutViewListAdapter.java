/*
 * Fills a list's rows from AboutListViewItem objects: each row is inflated from one layout or
 * reused, then its icon, title and description views are set from the item at that position.
 */
package com.talrira.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Draws each AboutListViewItem from the row layout: its icon, title and description.
 */
public class AboutViewListAdapter extends ArrayAdapter<AboutListViewItem> {
	int mRowLayout;

	AboutViewListAdapter(Context context, int rowLayout, List<AboutListViewItem> items) {
		super(context, rowLayout, items);
		mRowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already holds the layout's views, so only a null convertView is inflated;
		// passing false leaves attaching the row to the list itself.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);
		AboutListViewItem item = getItem(position);
		((ImageView) row.findViewById(R.id.moreicon)).setImageResource(item.mIconId);
		((TextView) row.findViewById(R.id.moretitle)).setText(item.mTitle);
		((TextView) row.findViewById(R.id.moredescription)).setText(item.mDescription);
		return row;
	}
}
