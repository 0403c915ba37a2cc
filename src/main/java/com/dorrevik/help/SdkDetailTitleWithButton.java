/*
 * Builds a bar in its constructor: the back and help buttons are added through addButton, and the
 * title sits between them. Callers then set the title text and click listeners, and they can hide
 * the right button; until a listener is set, a click on a button does nothing.
 */
package com.dorrevik.help;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.util.Util;

/**
 * Title bar of the pay dialogs: back button on the left, title in the centre, help button on the
 * right.
 */
public class SdkDetailTitleWithButton extends RelativeLayout {
	private Context mContext;

	private Button mBackButton;

	private TextView mTitleTextView;

	private Button mRightButton;

	public SdkDetailTitleWithButton(Context context) {
		super(context);
		this.mContext = context;
		addViews();
	}

	private void addViews() {
		// The color is looked up by resource name in the host package, so the bar needs
		// "dcn_black" and "dcn_white" to exist there.
		setBackgroundColor(Util.getColor(mContext, "dcn_black"));
		int padding = Util.getInt(mContext, 10);
		setPadding(padding, padding, padding, padding);
		// Converted once and shared by both buttons; the title uses its own, larger size.
		int textSize = Util.getTextSize(mContext, 24);

		mBackButton = addButton("返回", RelativeLayout.ALIGN_PARENT_LEFT, textSize);

		mTitleTextView = new TextView(mContext);
		mTitleTextView.setTextSize(Util.getTextSize(mContext, 28));
		mTitleTextView.setTextColor(Util.getColor(mContext, "dcn_white"));
		mTitleTextView.setSingleLine(true);
		RelativeLayout.LayoutParams title_lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centred on the whole bar, not on the gap between the buttons, so the title sits at the
		// middle of the bar.
		title_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTitleTextView.setLayoutParams(title_lp);
		addView(mTitleTextView);

		mRightButton = addButton("帮助", RelativeLayout.ALIGN_PARENT_RIGHT, textSize);
	}

	/** A button with its word, at one side and centred vertically. */
	private Button addButton(String text, int side, int textSize) {
		Button button = new Button(mContext);
		button.setText(text);
		button.setTextSize(textSize);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The side rule pins the button to one edge and CENTER_VERTICAL centres it in the bar's
		// height.
		lp.addRule(side);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		button.setLayoutParams(lp);
		addView(button);
		return button;
	}

	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}

	public void setOnBackListener(View.OnClickListener listener) {
		mBackButton.setOnClickListener(listener);
	}

	public void setOnRightButtonListener(View.OnClickListener listener) {
		mRightButton.setOnClickListener(listener);
	}

	/**
	 * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
	 */
	public void setRightButtonVisible(int visibility) {
		// The title stays where it is for any value, since its rule refers to the parent and not
		// to this button.
		mRightButton.setVisibility(visibility);
	}
}
