/*
 * Declares the calls the game makes on a channel's platform SDK. They cover the session (login,
 * guest register, account change, logout), purchases, the platform's centre, forum and feedback
 * pages, and the pause and exit screens. AbstractChannelPlatform gives onReceiptSended an empty
 * body, so a subclass of it need not write that method.
 */
package com.tortatix.mini.chuhan;

import android.app.Activity;

/**
 * A channel's platform SDK as the game sees it through JniProxy.
 */
public interface ChannelPlatformInterface {
	void setActivity(Activity act);

	void release();

	boolean isLogined();

	boolean isGuest();

	void login();

	String getSessionId();

	void guestRegister();

	String getUserName();

	String getUserID();

	String getPlatformID();

	String getChannelID();

	void changeAccount();

	int purchase(String orderNo, int itemId, String itemName, int itemNum, float price, int serviceID,
			String payType, String roleName, String roleID, String rate);

	void enterService(String serviceName, String roleID, String roleName);

	void enterPlatformCenter();

	void enterPlatformForum();

	void enterPlatformFeedback();

	boolean hasPlatformCenter();

	boolean hasPlatformForum();

	boolean hasFeedback();

	String getPlatformCenterName();

	String getPlatformForumName();

	String getPlatformFeedbackName();

	void logoutPlatform();

	void loginGameCallback();

	void setValues(String jsonContent);

	int getPlatformName();

	void showPauseScreen();

	boolean showExitScreen();

	/**
	 * This is the only method AbstractChannelPlatform implements, and there it does nothing.
	 */
	void onReceiptSended(String productid);
}
