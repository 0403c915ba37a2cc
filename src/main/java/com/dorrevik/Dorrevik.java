/*
 * Runs the SDK's account and payment flows from a game activity. Login, order, member center and
 * logout each build a server URI through UriHelper, send it through addRequest on the one
 * DorrevikData queue, and report through the caller's CallbackListener. The logged-in user is kept
 * in preferences through Util rather than in this object, so each call that needs mid and token
 * reads it again; login writes it and logout clears it. The floating icon and menu are views added
 * to the application WindowManager. resume, pause and destroy must be driven from the game's
 * lifecycle for the icon's guard conditions to hold.
 */
package com.dorrevik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.DorrevikData;
import com.dorrevik.android.base.data.extra.ApiRequest;
import com.dorrevik.data.UriHelper;
import com.dorrevik.floating.MyApplication;
import com.dorrevik.floating.MyFloatView;
import com.dorrevik.floating.MyMenuView;
import com.dorrevik.to.OrderTO;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.LogUtil;
import com.dorrevik.util.Util;
import com.dorrevik.widget.pay.ChargeDialog;
import com.dorrevik.widget.pay.ReChargeDialog;

/**
 * SDK入口：登录、支付、用户中心、注销，以及悬浮图标和悬浮菜单。
 * One instance per process; the floating icon shows while a user is logged in and the game is in
 * front (between resume and pause).
 */
public class Dorrevik {
    private static final String TAG = Dorrevik.class.getSimpleName();

    /**
     * Set by the first getInstance and cleared by destroy; getDorrevikData reads it, so it reports
     * null both before the first getInstance and after destroy.
     */
    private static Dorrevik sInstance;

    /**
     * Created once per instance and stopped only in destroy.
     */
    private DorrevikData mDorrevikData;

    private WindowManager mWindowManager;

    /**
     * 最近一次resume的Activity
     */
    private Activity mActivity;

    /**
     * 游戏是否在前台
     */
    private boolean isFront;

    /**
     * Non-null from the moment showFloatingButton adds it until hideFloatingButton removes it;
     * both methods use it as the "already shown" test.
     */
    private MyFloatView mFloatView;

    /**
     * Non-null between showFloatingMenu and hideFloatingMenu, so a second showFloatingMenu call
     * does nothing.
     */
    private MyMenuView mMenuView;

    private Dorrevik(Activity activity, String merchantId, String appId, String serverSeqNum) {
        mActivity = activity;
        // The game identifiers go into UriHelper's static fields before any URI is built, so every
        // request from this instance carries them.
        UriHelper.init(merchantId, appId, serverSeqNum);
        // Uses the application context so the queue is not tied to the activity that happened to
        // create the SDK.
        mDorrevikData = new DorrevikData(activity.getApplicationContext());
        // The icon and the menu live in the application context's WindowManager, as MyFloatView's
        // own position updates do.
        mWindowManager = (WindowManager) activity.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 游戏启动时调用；之后的调用返回同一个实例，参数不再生效。
     * appKey is accepted but no request uses it.
     */
    public static Dorrevik getInstance(Activity activity, String merchantId, String appId,
            String serverSeqNum, String appKey) {
        // Only the first call's arguments are used: a second call with another appId still returns
        // the instance whose URIs carry the first appId.
        if (sInstance == null) {
            LogUtil.d(TAG, "getInstance: merchantId = " + merchantId + ", appId = " + appId);
            sInstance = new Dorrevik(activity, merchantId, appId, serverSeqNum);
        }
        return sInstance;
    }

    /**
     * 请求队列；destroy之后为null
     */
    public static DorrevikData getDorrevikData() {
        return sInstance == null ? null : sInstance.mDorrevikData;
    }

    /**
     * 登录面板：账号、密码和“登录”按钮。面板在收到任何答复后关闭。
     */
    public void openLoginDialog(final Activity activity, final CallbackListener listener) {
        // The dialog belongs to the activity passed in, not to mActivity.
        final Dialog dialog = new Dialog(activity);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        final EditText account = new EditText(activity);
        account.setHint("账号");
        account.setSingleLine(true);
        content.addView(account);

        final EditText password = new EditText(activity);
        password.setHint("密码");
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(password);

        Button login = new Button(activity);
        login.setText("登录");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time; each tap sends a new request, and the dialog
                // stays open until an answer or failure arrives.
                Uri uri = UriHelper.getLoginUri(account.getText().toString(),
                        password.getText().toString());
                addRequest(uri, new DataCallback<ResTO>() {
                    @Override
                    public void onSuccess(ResTO result) {
                        // Dismissed before any listener call on every path, so the listener can
                        // open other UI without this dialog on top.
                        dialog.dismiss();
                        // Refusal is checked first, so an answer that carries a token together
                        // with an errorMsg still ends as a login error.
                        if (isRefused(result)) {
                            listener.onLoginError(new DorrevikError(result.errorCode, result.errorMsg));
                        } else if (!(result instanceof UserTO)) {
                            listener.onError(new Error("login answer without a user"));
                        } else {
                            UserTO user = (UserTO) result;
                            // Saved before showFloatingButton, because that method reads the user
                            // back from preferences and returns early when none is stored; the
                            // icon then appears only if resume has marked the game as in front.
                            Util.saveUserTO(activity, user);
                            Bundle bundle = new Bundle();
                            bundle.putString("dj_mid", user.mid);
                            bundle.putString("dj_username", user.userName);
                            bundle.putString("dj_nickname", user.nickName);
                            bundle.putString("dj_token", user.token);
                            listener.onLoginSuccess(bundle);
                            showFloatingButton();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtil.e(TAG, "login failed: " + e);
                        dialog.dismiss();
                        listener.onError(new Error(e.getMessage(), e));
                    }
                });
            }
        });
        content.addView(login);

        dialog.setContentView(content);
        dialog.show();
    }

    /**
     * 向服务器下单，成功后打开支付面板（ChargeDialog）。
     */
    public void openPaymentDialog(final Activity activity, final float price, final String productName,
            String extInfo, final CallbackListener listener) {
        // Read from preferences; when nobody is logged in, no request is sent.
        final UserTO user = Util.getUserTO(activity);
        if (user == null) {
            listener.onError(new Error("no user logged in"));
            return;
        }
        Uri uri = UriHelper.getOrderUri(user.mid, user.token, price, productName, extInfo);
        addRequest(uri, new DataCallback<ResTO>() {
            @Override
            public void onSuccess(ResTO result) {
                // Any refused or non-order answer becomes onError carrying the code and message;
                // an accepted plain ResTO gives "order refused: 0|null", since errorCode defaults
                // to 0 and a null errorMsg concatenates as "null".
                if (isRefused(result) || !(result instanceof OrderTO)) {
                    listener.onError(new Error("order refused: " + result.errorCode + "|" + result.errorMsg));
                    return;
                }
                OrderTO order = (OrderTO) result;
                // ChargeDialog reads "orderNo" back when the player cancels.
                Util.saveToSharedPreferences("orderNo", order.orderNo, activity);
                // The dialog gets the order number, the price as passed in and the walletMoney
                // from the answer; the page URL combines the order number with the saved token.
                new ChargeDialog(activity, UriHelper.getPaymentUrl(order.orderNo, user.token),
                        ChargeDialog.PAYMENT_MODULE_NAME, order.orderNo, price, order.walletMoney,
                        productName, listener).show();
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtil.e(TAG, "order failed: " + e);
                listener.onError(new Error(e.getMessage(), e));
            }
        });
    }

    /**
     * 用户中心：一个加载用户中心页面的WebView。
     */
    public void openMemberCenterDialog(Activity activity, CallbackListener listener) {
        UserTO user = Util.getUserTO(activity);
        if (user == null) {
            listener.onError(new Error("no user logged in"));
            return;
        }
        // Setting a plain WebViewClient makes links open inside this WebView instead of handing
        // them to a browser.
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(UriHelper.getMemberCenterUrl(user.mid, user.token));

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.show();
        // The window is stretched to full screen after show(), once the dialog's window exists.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 注销：本地先忘掉用户并收起悬浮图标和菜单，再通知服务器。
     */
    public void logout(Activity activity, final CallbackListener listener) {
        UserTO user = Util.getUserTO(activity);
        // The local user is cleared before the server answers, so the player is logged out locally
        // even if the request later fails or is refused; the listener hears only the server's
        // outcome.
        Util.saveUserTO(activity, null);
        hideFloatingButton();
        hideFloatingMenu();
        // The icon and menu are hidden before this check, so they are removed even when no user
        // was stored.
        if (user == null) {
            listener.onError(new Error("no user logged in"));
            return;
        }
        addRequest(UriHelper.getLogoutUri(user.mid, user.token), new DataCallback<ResTO>() {
            @Override
            public void onSuccess(ResTO result) {
                if (isRefused(result)) {
                    listener.onLogoutError(new DorrevikError(result.errorCode, result.errorMsg));
                } else {
                    listener.onLogoutSuccess();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtil.e(TAG, "logout failed: " + e);
                listener.onError(new Error(e.getMessage(), e));
            }
        });
    }

    /**
     * 清理SDK：收起悬浮图标和菜单，停止请求队列，丢弃实例。
     */
    public void destroy() {
        // Both hide methods do nothing when their view is absent, so destroy can follow pause or
        // logout.
        hideFloatingButton();
        hideFloatingMenu();
        mDorrevikData.stop();
        mActivity = null;
        // The check keeps a destroyed older instance from clearing a newer one created by a later
        // getInstance.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * 游戏回到前台（Activity.onResume）
     */
    public void resume(Activity activity) {
        // isFront is set before showFloatingButton because that method returns early while it is
        // false.
        isFront = true;
        mActivity = activity;
        // With no saved user, nothing is shown; after logout, a resume brings no icon back.
        showFloatingButton();
    }

    /**
     * 游戏离开前台（Activity.onPause）
     */
    public void pause() {
        isFront = false;
        // The menu goes too, since its click listeners hold the activity that is leaving the
        // front.
        hideFloatingButton();
        hideFloatingMenu();
    }

    public boolean isShowingFloatingButton() {
        return mFloatView != null;
    }

    /**
     * 悬浮菜单：充值按钮打开充值面板，个人中心按钮打开用户中心。
     */
    public void showFloatingMenu() {
        // Returns when the menu is already shown or after destroy has set mActivity to null.
        if (mMenuView != null || mActivity == null) {
            return;
        }
        // Captured so the buttons keep using the activity the menu was opened from, even if a
        // later resume replaces mActivity.
        final Activity activity = mActivity;
        mMenuView = new MyMenuView(activity, this);
        mMenuView.setRechargeButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu window is removed first so it does not cover the dialog that opens
                // next.
                hideFloatingMenu();
                UserTO user = Util.getUserTO(activity);
                if (user != null) {
                    // A fresh CallbackListener does nothing in every callback, so recharge
                    // outcomes reach no caller.
                    new ReChargeDialog(activity, UriHelper.getRechargeUrl(user.mid, user.token),
                            new CallbackListener()).show();
                }
            }
        });
        mMenuView.setCenterButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFloatingMenu();
                openMemberCenterDialog(activity, new CallbackListener());
            }
        });
        // Full screen, in the same window type as the icon; translucent so the game shows around
        // the centred menu.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                MyApplication.getMywmParams().type, 0, PixelFormat.TRANSLUCENT);
        // Flags are 0, unlike the icon's FLAG_NOT_FOCUSABLE, so the menu window can take focus.
        mWindowManager.addView(mMenuView, params);
    }

    public void hideFloatingMenu() {
        if (mMenuView != null) {
            // Removed before the field is nulled, so the reference to an attached view is never
            // dropped.
            mWindowManager.removeView(mMenuView);
            mMenuView = null;
        }
    }

    public boolean isShowingFloatingMenu() {
        return mMenuView != null;
    }

    /**
     * 有用户登录且游戏在前台时显示悬浮图标
     */
    private void showFloatingButton() {
        if (mFloatView != null || !isFront || mActivity == null || Util.getUserTO(mActivity) == null) {
            return;
        }
        // MyFloatView registers its configuration receiver itself.
        mFloatView = new MyFloatView(mActivity, this);
        // The shared LayoutParams object is passed in, so a re-added icon reappears at its last x
        // and y.
        mWindowManager.addView(mFloatView, MyApplication.getMywmParams());
    }

    private void hideFloatingButton() {
        if (mFloatView != null) {
            mWindowManager.removeView(mFloatView);
            // The view's configuration receiver is released along with the view.
            mFloatView.unregisterReceiver();
            mFloatView = null;
        }
    }

    /**
     * 答复中有错误码或错误信息即为拒绝
     */
    private static boolean isRefused(ResTO result) {
        // For example, errorCode 3 with a null errorMsg is a refusal, while errorCode 0, or any
        // negative code, with a null errorMsg is accepted.
        return result.errorCode > 0 || result.errorMsg != null;
    }

    private void addRequest(Uri uri, DataCallback<ResTO> callback) {
        // The same callback receives both the parsed answer and any Volley error.
        ApiRequest<ResTO> request = new ApiRequest<ResTO>(uri, callback);
        // Answers carry tokens, so none is kept in Volley's disk cache.
        request.setShouldCache(false);
        mDorrevikData.addRequest(request);
    }
}
