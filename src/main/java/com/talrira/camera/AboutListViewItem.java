/*
 * Holds one row's icon resource id, title and description, which AboutViewListAdapter copies into
 * that row's views.
 */
package com.talrira.camera;

/**
 * One row of the "more" dialog's list.
 */
public class AboutListViewItem {
	int mIconId;
	String mTitle;
	String mDescription;

	AboutListViewItem(int iconId, String title, String description) {
		mIconId = iconId;
		mTitle = title;
		mDescription = description;
	}
}
