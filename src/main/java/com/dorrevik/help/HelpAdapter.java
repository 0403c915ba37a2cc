/*
 * Feeds an ExpandableListView from a list of FirstLevelHelpBean in which each group has exactly
 * one child. Group rows show the title on light gray, and child rows show the content on the
 * package's "dcn_white" color. Both kinds of row are sized through Util's design-to-screen scaling
 * and reuse convertView whenever it is a TextView. The list is kept by reference, so it must be
 * non-null and must stay aligned with the positions the view asks for.
 */
package com.dorrevik.help;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorrevik.util.Util;

import java.util.ArrayList;

/**
 * Help chapters for an ExpandableListView: each group is a chapter title with one child, its
 * content.
 */
public class HelpAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private ArrayList<FirstLevelHelpBean> mChapterList;

	public HelpAdapter(Context context, ArrayList<FirstLevelHelpBean> chapterList) {
		this.mContext = context;
		this.mChapterList = chapterList;
	}

	@Override
	public int getGroupCount() {
		return mChapterList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// With one child per chapter, childPosition is always 0, so getChildId below always
		// returns 0.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mChapterList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChapterList.get(groupPosition).getContent();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are reported as unstable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled TextView has all of its properties set again below, so nothing from its
		// previous chapter remains visible.
		TextView title = convertView instanceof TextView ? (TextView) convertView
				: new TextView(mContext);
		title.setTextSize(Util.getTextSize(mContext, 24));
		title.setTextColor(Util.getColor(mContext, "dcn_black"));
		title.setBackgroundColor(Color.LTGRAY);
		int padding = Util.getInt(mContext, 15);
		title.setPadding(padding, padding, padding, padding);
		title.setText(mChapterList.get(groupPosition).getTitle());
		return title;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView content = convertView instanceof TextView ? (TextView) convertView
				: new TextView(mContext);
		content.setTextSize(Util.getTextSize(mContext, 22));
		content.setTextColor(Util.getColor(mContext, "dcn_black"));
		content.setBackgroundColor(Util.getColor(mContext, "dcn_white"));
		int padding = Util.getInt(mContext, 15);
		// The left padding is doubled to indent the content under its title; at scale 1.6875, 15
		// design pixels become 25 px, so the left side gets 50.
		content.setPadding(padding * 2, padding, padding, padding);
		content.setText(mChapterList.get(groupPosition).getContent());
		return content;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows only display text and never take a selection.
		return false;
	}
}
