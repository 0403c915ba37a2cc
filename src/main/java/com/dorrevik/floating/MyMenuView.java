/*
 * Builds the floating menu as a FrameLayout that holds a centred vertical LinearLayout with a
 * background and one FloatingButtonGroup. The left button is labelled for recharge and the right
 * one for the personal centre. A click on the frame itself, not one taken by a button, hides the
 * menu through Dorrevik. Callers attach handlers to the buttons through the setters.
 */
package com.dorrevik.floating;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorrevik.Dorrevik;
import com.dorrevik.util.Util;

public class MyMenuView extends FrameLayout {
	private Context mContext;
	private FloatingButtonGroup group;
	private Dorrevik mDorrevik;

	public MyMenuView(Context context, Dorrevik dorreVik) {
		super(context);
		this.mContext = context;
		mDorrevik = dorreVik;
		addViews();

		// close menu
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDorrevik.hideFloatingMenu();
			}
		});

	}

	/**
	 * This targets the same right button as setHideButtonClickListener. A View keeps one click
	 * listener, so whichever setter runs last wins.
	 */
	public void setCenterButtonClickListener(OnClickListener onClickListener) {
		group.getRightButton().getButton()
				.setOnClickListener(onClickListener);
	}

	public void setRechargeButtonClickListener(OnClickListener onClickListener) {
		group.getLeftButton().getButton().setOnClickListener(onClickListener);
	}

	public void setHideButtonClickListener(OnClickListener onClickListener) {
		group.getRightButton().getButton()
				.setOnClickListener(onClickListener);
	}

	private void addViews() {
		LinearLayout menu = new LinearLayout(getContext());
		menu.setBackgroundResource(Util.getDrawableId(mContext,
				"dcn_floating_menu_bg"));
		FrameLayout.LayoutParams menu_lp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menu_lp.gravity = Gravity.CENTER;
		menu.setLayoutParams(menu_lp);
		menu.setOrientation(LinearLayout.VERTICAL);

		group = new FloatingButtonGroup(mContext);
		group.getLeftButton().setImageResources(
				Util.getDrawableId(mContext,
						"dcn_floating_menu_recharge_selector"));

		group.getLeftButton().setText("充值");
		group.getRightButton().setImageResources(
				Util.getDrawableId(mContext,
						"dcn_floating_menu_center_selector"));
		group.getRightButton().setText("个人中心");
		LinearLayout.LayoutParams group_lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		group_lp.gravity = Gravity.CENTER_VERTICAL;
		group.setLayoutParams(group_lp);
		// The group is the menu's only child, so the background wraps just the two buttons, and
		// menu_lp centres that block in this frame.
		menu.addView(group);

		addView(menu);
	}
}
