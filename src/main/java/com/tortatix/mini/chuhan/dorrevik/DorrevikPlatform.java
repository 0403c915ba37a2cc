/*
 * Bridges the game's channel-platform calls to the Dorrevik SDK. The constructor creates the SDK
 * instance, and login opens the SDK's login dialog, whose success callback fills the user fields
 * and reports to the native side through JniProxy.onLogined. The user getters read those fields
 * only while a token is held, and return empty strings otherwise. Payment, member center and
 * logout also open SDK dialogs; their callbacks only log. Build the object with a non-null
 * activity before any SDK-backed method runs, and call release last, since it destroys the SDK
 * instance.
 */
package com.tortatix.mini.chuhan.dorrevik;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.DorrevikError;
import com.tortatix.mini.chuhan.AbstractChannelPlatform;
import com.tortatix.mini.chuhan.GameApp;
import com.tortatix.mini.chuhan.JniProxy;
import com.tortatix.mini.chuhan.SystemUIUtil;

/**
 * Adapter from the game's channel-platform interface to the Dorrevik SDK. Session state lives in
 * the four user fields, and a non-null token is the only test of being logged in.
 */
public class DorrevikPlatform extends AbstractChannelPlatform {
	private static final String LogChannel = "ChannelSDK";
	private static final String appId = "YOUR_APP_ID";
	private static final String appKey = "YOUR_APP_KEY";
	private static final String serverSeqNum = "20";
	private static final String merchantId = "YOUR_MERCHANT_ID";
	private String memberId;
	/**
	 * Set on login and cleared on logout, but only the login log line reads it; getUserName
	 * returns nickName instead.
	 */
	private String userName;
	private String nickName;
	private String token;

	private Activity gameActivity = null;
	private Dorrevik dorrevik;

	public Dorrevik getDorrevik() {
		return dorrevik;
	}

	/**
	 * With a null activity the SDK is never created and dorrevik stays null, so every later SDK
	 * call here would throw.
	 */
	public DorrevikPlatform(Activity act) {
		gameActivity = act;
		if (act != null) {
			initialize();
		} else {
			Log.d(LogChannel, "game activity is null!!");
		}
	}

	/**
	 * getInstance takes the values in this order: merchant id, app id, server sequence number, app
	 * key.
	 */
	private void initialize() {
		// 游戏启动时，调用如下方法
		dorrevik = Dorrevik.getInstance(gameActivity, merchantId, appId, serverSeqNum, appKey);
	}

	@Override
	public void setActivity(Activity act) {
		if (act != null) {
			gameActivity = act;
		}
	}

	@Override
	public boolean isLogined() {
		if (token != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isGuest() {
		return false;
	}

	@Override
	public void login() {
		// 拉起登入面板：
		dorrevik.openLoginDialog(gameActivity, new CallbackListener() {
			// Releases the native side before finishing the app and ending the process. It is used
			// only after the dialog itself failed to open.
			DialogInterface.OnClickListener listenerExit = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					JniProxy.release();
					GameApp.getApp().finish();
					System.exit(0);
				}
			};

			// Does nothing, so the failure dialog just closes and the player can try to log in
			// again.
			DialogInterface.OnClickListener listenerNon = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};

			/**
			 * 登录成功，保存用户信息并通知游戏
			 */
			@Override
			public void onLoginSuccess(Bundle bundle) {
				// Bundle.getString gives null for a missing key. If dj_token is absent, the
				// session stays logged out even though success is still reported below.
				memberId = bundle.getString("dj_mid");
				userName = bundle.getString("dj_username");
				nickName = bundle.getString("dj_nickname");
				token = bundle.getString("dj_token");
				Log.d(LogChannel, "openLoginDialog onLoginSuccess: mid:" + memberId + "\nusername:" + userName + "\nnickname:" + nickName);
				// 0 reports success; both failure paths below report 2.
				JniProxy.onLogined(0);
			}

			/**
			 * 登录失败
			 */
			@Override
			public void onLoginError(DorrevikError error) {
				int errorCode = error.getMErrorCode();
				String errorMsg = error.getMErrorMessage();
				Log.d(LogChannel, "openLoginDialog onLoginError:" + errorCode + "|" + errorMsg);
				JniProxy.onLogined(2);
				SystemUIUtil.showDialog("登录失败", "登录失败, 请检查网络后重试", "确定", listenerNon, "", listenerNon, false);
			}

			/* 拉起登陆面板的动作失败 */
			@Override
			public void onError(Error error) {
				String errorMessage = error.getMessage();
				Log.d(LogChannel, "openLoginDialog onError:" + errorMessage);
				JniProxy.onLogined(2);
				SystemUIUtil.showDialog("登录异常", "登录异常, 请退出后重试", "确定", listenerExit, "", listenerExit, false);
			}
		});
	}

	@Override
	public void changeAccount() {
		// The old fields are not cleared first, so the previous session stays active until a new
		// login success overwrites it.
		login();
	}

	@Override
	public String getSessionId() {
		if (isLogined()) {
			return token;
		}
		return "";
	}

	@Override
	public void guestRegister() {
	}

	@Override
	public String getUserName() {
		if (isLogined()) {
			return nickName;
		}
		return "";
	}

	@Override
	public String getUserID() {
		if (isLogined()) {
			return memberId;
		}
		return "";
	}

	@Override
	public int purchase(String orderNo, int itemId, String itemName, int itemNum, float price, int serviceID, String payType, String roleName, String roleID, String rate) {
		// 拉起充值面板：
		String extinfo = serviceID + "#" + orderNo;
		dorrevik.openPaymentDialog(gameActivity, price, itemName, extinfo, new CallbackListener() {
			/**
			 * 支付成功，参数为支付成功的订单号
			 */
			@Override
			public void onPaymentSuccess(String dyOrderNo) {
				Log.d(LogChannel, "openPaymentDialog payment success! \n orderNo:" + dyOrderNo);
			}

			/**
			 * 支付失败
			 */
			@Override
			public void onPaymentError(DorrevikError error, String dyOrderNo) {
				int errorCode = error.getMErrorCode();
				String errorMsg = error.getMErrorMessage();
				Log.d(LogChannel, "openPaymentDialog onPaymentError:" + errorCode + "|" + errorMsg + "\n orderNo:" + dyOrderNo);
			}

			/* 拉起充值面板的动作失败 */
			@Override
			public void onError(Error error) {
				Log.d(LogChannel, "openPaymentDialog onError:" + error.getMessage());
			}
		});
		// Returns 0 as soon as the dialog is requested; the payment outcome arrives later, and the
		// callbacks only log it.
		return 0;
	}

	@Override
	public void enterService(String serviceName, String roleID, String roleName) {
	}

	@Override
	public String getPlatformID() {
		return "djoy";
	}

	@Override
	public String getChannelID() {
		return GameApp.getApp().getChannelId();
	}

	@Override
	public void enterPlatformCenter() {
		// 拉起member center:
		dorrevik.openMemberCenterDialog(gameActivity, new CallbackListener() {

			/* 拉起用户中心的动作失败 */
			@Override
			public void onError(Error error) {
				String errorMessage = error.getMessage();
				Log.d(LogChannel, "enterPlatformCenter onError:" + errorMessage);
			}
		});
	}

	@Override
	public void enterPlatformForum() {
	}

	@Override
	public boolean hasPlatformCenter() {
		// Matches enterPlatformCenter, which opens the SDK member-center dialog.
		return true;
	}

	@Override
	public boolean hasPlatformForum() {
		return false;
	}

	@Override
	public String getPlatformCenterName() {
		return "进入用户中心";
	}

	@Override
	public String getPlatformForumName() {
		return "";
	}

	@Override
	public void enterPlatformFeedback() {
	}

	@Override
	public boolean hasFeedback() {
		return false;
	}

	@Override
	public String getPlatformFeedbackName() {
		return "";
	}

	@Override
	public void release() {
		// 清理SDK：
		dorrevik.destroy();
	}

	@Override
	public void setValues(String jsonContent) {
	}

	@Override
	public void logoutPlatform() {
		// The fields are cleared before the SDK call, so isLogined turns false at once, whatever
		// the logout callback later reports.
		memberId = null;
		userName = null;
		nickName = null;
		token = null;
		dorrevik.logout(gameActivity, new CallbackListener() {
			@Override
			public void onLogoutSuccess() {
				Log.d(LogChannel, "logout success!!");
			}

			@Override
			public void onLogoutError(DorrevikError error) {
				int errorCode = error.getMErrorCode();
				Log.d(LogChannel, "logout error code is : " + errorCode);
			}

			@Override
			public void onError(Error error) {
				Log.d(LogChannel, "error : " + error.getMessage());
			}
		});
	}

	@Override
	public void loginGameCallback() {
		// Clears the same session fields as logoutPlatform but makes no SDK call.
		memberId = null;
		userName = null;
		nickName = null;
		token = null;

	}

	@Override
	public int getPlatformName() {
		return 4;
	}

	@Override
	public void showPauseScreen() {

	}

	@Override
	public boolean showExitScreen() {
		return true;
	}
}
