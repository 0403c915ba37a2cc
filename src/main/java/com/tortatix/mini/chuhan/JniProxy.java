/*
 * Forwards calls from native game code to a ChannelPlatformInterface implementation held in a
 * static field, and relays platform results back to native code through the native methods
 * declared here. Calls that open platform UI are posted to the stored activity's UI thread and
 * return at once. Queries and other calls run on the caller's thread. initialize must run first,
 * because every forwarding method dereferences the static fields. A static autoLogin flag is set
 * by a successful onLogined and consumed by autoLogin.
 */
package com.tortatix.mini.chuhan;

import android.app.Activity;
import android.util.Log;

public class JniProxy {

	/**
	 * Activity whose UI thread receives the posted calls; setActivity replaces it.
	 */
	private static Activity application;
	private static ChannelPlatformInterface channelPlatformInterface;
	/**
	 * One successful login allows at most one replayed auto-login notification, because autoLogin
	 * clears this flag.
	 */
	private static boolean autoLogin = false;
	
	/**
	 * Until this runs, both fields are null and every other call throws NullPointerException.
	 */
	public static void initialize(Activity app, ChannelPlatformInterface platformInterface) {
		application = app;	
		channelPlatformInterface = platformInterface;
	}
	
	/**
	 * Updates the proxy and the platform together so later UI posts and platform dialogs use the
	 * same current activity.
	 */
	public static void setActivity(Activity act) {
		application = act;
		channelPlatformInterface.setActivity(act);
	}

	public static void release() {
		channelPlatformInterface.release();
	}
	
	public static boolean isLogined() {
		return channelPlatformInterface.isLogined();
	}
	
	public static boolean isGuest() {
		return channelPlatformInterface.isGuest();
		
	}
	
	/**
	 * Only schedules the platform login on the UI thread; this method returns before the login
	 * runs, so no result is available here.
	 */
	public static void login() {
		application.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelPlatformInterface.login();

			}

		});
		
	}
	
	public static String getSessionId() {
		return channelPlatformInterface.getSessionId();
		
	}
	
	public static void guestRegister() {
		application.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelPlatformInterface.guestRegister();
			}

		});
		
	}
	
	public static String getUserName() {
		return channelPlatformInterface.getUserName();
	}
	
	public static String getUserID() {
		return channelPlatformInterface.getUserID();
	}
	
	public static String getPlatformID() {
		return channelPlatformInterface.getPlatformID();
	}
	
	public static String getChannelID() {
		return channelPlatformInterface.getChannelID();
	}
	
	public static void changeAccount() {
		application.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelPlatformInterface.changeAccount();
			}

		});
		
	}
	
	/**
	 * The parameters are final so the anonymous Runnable can capture them; the purchase starts
	 * later on the UI thread, after this method returns.
	 */
	public static void purchase(final String orderNo, final int itemId, final String itemName, final int itemNum, final float price, final int serviceID,
			final String payType, final String roleName, final String roleID, final String rate) {
		Log.d("91SDK", "Purchase: orderNo: " + orderNo + " itemId: " + itemId + " itemName: " + itemName + " itemNum: " + itemNum + " price: " + price + " serviceID: " + serviceID);	
		application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				channelPlatformInterface.purchase(orderNo, itemId, itemName, itemNum, price, serviceID, payType, roleName, roleID, rate);
			}

		});
		
	}
	
	public static void enterPlatformCenter() {
		application.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelPlatformInterface.enterPlatformCenter();
			}

		});
		
	}
	
	public static void enterPlatformForum() {
		application.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelPlatformInterface.enterPlatformForum();
			}

		});
		
	}
	public static void enterPlatformFeedback() {
		application.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelPlatformInterface.enterPlatformFeedback();
			}

		});
		
	}
	
	public static boolean hasPlatformCenter() {
		return channelPlatformInterface.hasPlatformCenter();
		
	}
	
	public static boolean hasPlatformForum() {
		return channelPlatformInterface.hasPlatformForum();
		
	}
	
	public static boolean hasFeedback() {
		return channelPlatformInterface.hasFeedback();
		
	}
	
	public static String getPlatformCenterName() {
		return channelPlatformInterface.getPlatformCenterName();
		
	}
	
	public static String getPlatformForumName() {
		return channelPlatformInterface.getPlatformForumName();
		
	}
	
	public static String getPlatformFeedbackName() {
		return channelPlatformInterface.getPlatformFeedbackName();
	}
	
	public static void logoutPlatform() {
		channelPlatformInterface.logoutPlatform();
		
	}
	
	public static void loginGameCallback() {
		channelPlatformInterface.loginGameCallback();
		
	}
	
	public static void setValues(String jsonContent) {
		channelPlatformInterface.setValues(jsonContent);
		
	}
	
	/**
	 * Status 0 counts as success: 0 becomes 0 | ONLINE and arms the autoLogin flag. Any other
	 * status, for example 3, is passed on unchanged and leaves the flag as it was.
	 */
	public static void onLogined(int status) {
		int loginCallbackStatus = status;
		if (status == 0) {
			Log.d("main", "============set autologin true=========");
			JniProxy.setAutoLogin(true);
			loginCallbackStatus = loginCallbackStatus | LoginCallbackStatus.ONLINE;
		}
		// The native callback runs on whichever thread called onLogined.
		JniProxy.nativeOnLogined(loginCallbackStatus);
	}
	
	private static native void nativeOnLogined(int status);
	
	public static native void nativeOnPurchaseSuccess(String billID, String packageName, String productID, String token);
	
	/**
	 * Hands the purchase details straight to native code without checking them.
	 */
	public static void onPurchaseSuccess(String billID, String packageName, String productID, String token) {
		JniProxy.nativeOnPurchaseSuccess(billID, packageName, productID, token);
	}
	
	public static native void nativeSetMAC(String mac);
	
	public static native void nativeSetPostWeiboSuccess();
	public static native void nativeSetScreenShotCompleted();
	/**
	 * Does nothing unless a successful onLogined armed the flag. When getPlatformName returns 2,
	 * the calling thread blocks for 1500 ms first, and any exception from the sleep is ignored.
	 */
	public static void autoLogin() {
		if(isAutoLogin()) {
			if(JniProxy.getPlatformName() == 2) {
				try {
					Thread.sleep(1500);
				} catch(Exception e) {
					
				}
				
			}
			// The flag is cleared before native code is notified, so a repeat call does nothing
			// until the next successful login.
			JniProxy.setAutoLogin(false);
			// Reports both bits, so native code can tell a replayed login from a fresh one, which
			// carries ONLINE alone.
			int loginCallbackStatus = LoginCallbackStatus.ONLINE | LoginCallbackStatus.AUTOLOGIN;
			Log.d("main", "============autologin=========");
			JniProxy.nativeOnLogined(loginCallbackStatus);
			
		}
	}
	
	private static native void nativeOnGuestRegistered(int status);
	
	public static void onGuestRegistered(int status) {
		JniProxy.nativeOnGuestRegistered(status);
	}
	
	private static native void nativeOnLogout();
	
	public static void onLogout() {
		JniProxy.nativeOnLogout();
	}
	
	public static void onBuyFinished(int status) {		
		
	}
	
	public static void setAutoLogin(boolean isauto) {
		autoLogin = isauto;
	}
	
	public static boolean isAutoLogin() {
		return autoLogin;
	}
	
	/**
	 * The returned code is compared with 2 in autoLogin to decide whether to delay.
	 */
	public static int getPlatformName() {
		return channelPlatformInterface.getPlatformName();
	}
	
	public static void showPauseScreen() {
		channelPlatformInterface.showPauseScreen();
	}
	
	/**
	 * Passes the platform's boolean back to the caller unchanged.
	 */
	public static boolean showExitScreen() {
		return channelPlatformInterface.showExitScreen();
	}
	
	public static void onReceiptSended(String productid) {
		channelPlatformInterface.onReceiptSended(productid);
	}
}
