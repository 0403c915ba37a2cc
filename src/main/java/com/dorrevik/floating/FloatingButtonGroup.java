/*
 * Places two FloatingButton instances side by side in a horizontal LinearLayout. Each gets an
 * equal square slot and is centred vertically. Callers reach them through the left and right
 * getters to set their images, text and clicks.
 */
package com.dorrevik.floating;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dorrevik.util.Util;

public class FloatingButtonGroup extends LinearLayout {
	private static final String TAG = FloatingButtonGroup.class
			.getSimpleName();

	private Context mContext;

	private FloatingButton mLeftButton;
	private FloatingButton mRightButton;

	public FloatingButtonGroup(Context context) {
		super(context);
		this.mContext = context;
		addViews();
	}

	private void addViews() {
		// This gap is applied only as the left button's right margin. Before scaling, the row
		// spans 130 + 80 + 130 = 340 units.
		int margin = 80;
		setOrientation(LinearLayout.HORIZONTAL);
		// Each slot is 130 units square. It holds the inner 80-unit button, its 10-unit top margin
		// and the label below it.
		int width = Util.getInt(mContext, 130);
		int height = width;
		mLeftButton = new FloatingButton(mContext);
		LinearLayout.LayoutParams left_lp = new LinearLayout.LayoutParams(
				width, height);
		left_lp.rightMargin = Util.getInt(mContext, margin);
		left_lp.gravity = Gravity.CENTER_VERTICAL;
		mLeftButton.setLayoutParams(left_lp);
		addView(mLeftButton);

		mRightButton = new FloatingButton(mContext);
		LinearLayout.LayoutParams right_lp = new LinearLayout.LayoutParams(
				width, height);
		right_lp.gravity = Gravity.CENTER_VERTICAL;
		mRightButton.setLayoutParams(right_lp);
		addView(mRightButton);
	}

	public FloatingButton getLeftButton() {
		return mLeftButton;
	}

	public FloatingButton getRightButton() {
		return mRightButton;
	}

}
