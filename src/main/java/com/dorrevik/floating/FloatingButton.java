/*
 * Builds a labelled square button as a RelativeLayout, with a Button centred at the top and a
 * TextView centred beneath it. Callers set the background and label through the setters, and take
 * the Button itself to attach click handling.
 */
package com.dorrevik.floating;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.util.Util;

public class FloatingButton extends RelativeLayout {
	private static final String TAG = FloatingButton.class
			.getSimpleName();

	private Context mContext;

	private TextView mTextView;

	private Button mButton;

	public FloatingButton(Context context) {
		super(context);
		this.mContext = context;
		addViews();
	}

	private void addViews() {
		// The id exists so the label's BELOW rule can point at the button. RelativeLayout resolves
		// rules among its own children, so separate FloatingButton instances can all reuse 1006.
		final int BUTTONID = 1006;

		// Util.getInt scales 80 to device units; height equals width, so the button
		// stays square.
		int width = Util.getInt(mContext, 80);
		int height = width;
		mButton = new Button(mContext);
		mButton.setId(BUTTONID);
		RelativeLayout.LayoutParams lp_imageview = new RelativeLayout.LayoutParams(
				width, height);
		lp_imageview.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp_imageview.topMargin = Util.getInt(mContext, 10);
		mButton.setLayoutParams(lp_imageview);
		addView(mButton);

		mTextView = new TextView(mContext);
		mTextView.setTextColor(Util.getColor(mContext, "dcn_white"));
		mTextView.setTextSize(Util.getTextSize(mContext, 20));
		RelativeLayout.LayoutParams lp_textview = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_textview.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// This works only because mButton got its id above. It puts the label directly under the
		// button's 10-unit top margin and 80-unit height.
		lp_textview.addRule(RelativeLayout.BELOW, BUTTONID);
		mTextView.setLayoutParams(lp_textview);
		addView(mTextView);
	}

	/**
	 * Sets the background rather than the image source, so the drawable is scaled to fill the
	 * whole 80-unit square.
	 */
	public void setImageResources(int imageId) {
		mButton.setBackgroundResource(imageId);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}

    public Button getButton() {
        return mButton;
    }
}
