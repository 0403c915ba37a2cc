/*
 * Shows a full-screen recharge dialog that stacks a title bar, an account and balance header, a
 * WebView running the recharge page, and a hidden expandable help list in one vertical
 * LinearLayout, switching between charge and help modes through mPosition. The WebViewClient
 * inspects each URL passed to shouldOverrideUrlLoading: it records which help section applies,
 * closes the dialog on a result URL, and turns quick-pay URLs into a parameter request whose
 * response goes to the Alipay secure-pay client. When that client is not detected, the parameters
 * wait in mAliPayParameters until the package-added receiver, registered in onCreate and
 * unregistered on dismiss, sees the client installed. Payment results arrive in mHandler, which
 * checks the signature and status code before closing the dialog as a success.
 */
package com.dorrevik.widget.pay;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.DorrevikError;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.data.ResModel;
import com.dorrevik.data.UriHelper;
import com.dorrevik.help.FirstLevelHelpBean;
import com.dorrevik.help.HelpAdapter;
import com.dorrevik.help.HelpUtil;
import com.dorrevik.help.SdkDetailTitleWithButton;
import com.dorrevik.reference.ali.BaseHelper;
import com.dorrevik.reference.ali.MobileSecurePayHelper;
import com.dorrevik.reference.ali.MobileSecurePayer;
import com.dorrevik.reference.ali.ResultChecker;
import com.dorrevik.to.OrderTO;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.LogUtil;
import com.dorrevik.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 充值界面的对话框
 * 
 * 动态接收广播进行支付宝支付
 */
public class ReChargeDialog extends Dialog {
	/**
	 * doCloseCallback reports a cancelled payment to the listener only when moduleName equals this
	 * value.
	 */
	public static final String PAYMENT_MODULE_NAME = "PAYMENT_MODULE_NAME";

	private static final String TAG = ReChargeDialog.class.getSimpleName();

	private WebView webView;
	private Context mContext;
	private WebViewClient webViewClient;
	private LinearLayout mContent;

	/**
	 * Order string handed to listener.onPaymentSuccess when dealPaymentCallback intercepts a
	 * result.
	 */
	private String mOrder;
	private TextView mUserTextView, mBalanceTextView;
	private UserTO mUser;
	private RelativeLayout mInfoRL;
	private SdkDetailTitleWithButton mTitle;

	private String url;
	private CallbackListener listener;

	private RelativeLayout mHelpView;
	private ArrayList<FirstLevelHelpBean> mChapterList;
	private HelpAdapter mHelpAdapter;
	private ExpandableListView mExpandableListView;
	/**
	 * Holds POSITION_CHARGE or POSITION_HELP; the back key, the title back button and the right
	 * button all branch on it.
	 */
	private int mPosition;
	/**
	 * Set from the latest URL seen by shouldOverrideUrlLoading; for example, a URL containing
	 * alipaywap_feed.do gives HELP_TYPE_ALIBABA, and showHelpView then expands group 2.
	 */
	private int mHelpType;

	private String moduleName;

	private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	private static final int POSITION_CHARGE = 1;
	private static final int POSITION_HELP = 2;
	/**
	 * showHelpView maps these to help groups: ALIBABA to 2, TECENT to 3, CARD to 4, MO9 to 5; ALL
	 * and any other value open group 0.
	 */
	private static final int HELP_TYPE_ALL = 7;
	private static final int HELP_TYPE_ALIBABA = 4;
	private static final int HELP_TYPE_CARD = 3;
	private static final int HELP_TYPE_MO9 = 6;
	private static final int HELP_TYPE_TECENT = 5;
	// url中的文件名
	private static final String URL_GET_QUICK_PAY_ALIPAY = "http://api.example/open/pay-async/";
	/**
	 * Matched with contains() in the order ALIBABA, CARD, MO9, TECENT, so a URL holding two of
	 * these names takes the first match.
	 */
	private static final String URL_ALIBABA = "alipaywap_feed.do";
	private static final String URL_TECENT = "tenpaywap_feed.do";
	private static final String URL_CARD = "shenzhoufuwap2_feed.do";
	private static final String URL_MO9 = "mo9wap2_feed.do";
	// 支付宝快速支付, 从URL中解析传来的参数
	private static final String ALIPAY_PREFIX = "http://quickpay_alipay:";

	// 是否正在获取支付宝参数
	private boolean isGetingAlipayParameters = false;
	/**
	 * The "正在支付" progress dialog shown after pay() starts; closeProgress dismisses it and clears
	 * the field.
	 */
	private ProgressDialog mProgress = null;
	// 快速支付宝支付需要，如果在网页上安装了支付宝，则缓存参数，供安装完成立即进行快速支付
	private String mAliPayParameters;
	

	/**
	 * Only stores state: views are built later in onCreate. mUser must be non-null, because
	 * setUpInfo and loadBalance read its fields without checks.
	 */
	public ReChargeDialog(final Context context, String url,
			CallbackListener listener) {
		super(context);
		mContext = context;
		this.url = url;
		this.listener = listener;
		webViewClient = new DJWebViewClient();
		mUser = Util.getUserTO(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any content is added, since window features cannot be requested once the
		// window has content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// 整个充值界面（页）
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);

		// The call order fixes the child order in mContent: title, info header, WebView, then the
		// help view, which starts GONE.
		setUpTitle();
		setUpInfo();
		// webView
		setUpWebView();
		mPosition = POSITION_CHARGE;
		// expandableList
		setUpHelp();

		this.getContext().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		addContentView(mContent, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		//支付宝安装完成的广播
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED intents carry a package: URI, and a filter with no data scheme
		// would not match them.
		filter.addDataScheme("package");
		// Registered on mContext, and the dismiss listener below unregisters it from the same
		// context, so the two calls stay paired.
		mContext.registerReceiver(mPackageInstallationListener, filter);
		
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mContext.unregisterReceiver(mPackageInstallationListener);
				//充值界面关闭后，通知更新钱包页面内容
				mContext.sendBroadcast(new Intent("com.dorrevik.recharge.finished"));
			}
		});

		// Runs last because its callback writes to mBalanceTextView, which setUpInfo creates.
		loadBalance();
	}

	/**
	 * 加载余额
	 */
	private void loadBalance() {
		// Requests wallet money with the user's mid and token; the result arrives in the callback
		// below.
		Uri uri = UriHelper.getWallerMoneyUri(mUser.mid, mUser.token);
		ResModel model = new ResModel(uri, false, new DataCallback<ResTO>() {

			@Override
			public void onSuccess(ResTO result) {
				// Success means a null errorMsg and an errorCode of zero or less. The result is
				// then cast to OrderTO, so walletMoney 120 is shown as "120个乐豆".
				if (result.errorMsg == null && result.errorCode <= 0) {
					final OrderTO mOrder = (OrderTO) result;
					mBalanceTextView.setText(mOrder.walletMoney + "个乐豆");
				} else {
					// A non-empty server message is shown in place of the generic retry text.
					if (!TextUtils.isEmpty(result.errorMsg)) {
						Util.showToast(mContext, result.errorMsg);
					} else {
						Util.showToast(mContext, "余额加载失败，请重试...");
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Util.showToast(mContext, "余额加载失败，请重试...");
			}
		});
		model.load();
	}

	/**
	 * 上半信息部分
	 */
	private void setUpInfo() {
		// Margins and text size are derived through Util helpers from the values 35, 25, 25 and
		// 22.
		int marginLeft = Util.getInt(mContext, 35);
		int marginTop = Util.getInt(mContext, 25);
		int marginBottom = Util.getInt(mContext, 25);
		int textSize = Util.getTextSize(mContext, 22);

		// 容器
		mInfoRL = new RelativeLayout(mContext);
		// 当前账户文字
		TextView mBeforeUserTextView = new TextView(mContext);
		mBeforeUserTextView.setTextSize(textSize);
		mBeforeUserTextView.setTextColor(Util.getColor(mContext,
				"dcn_charge_info_text"));
		// IDs 1001 and 1002 anchor the RelativeLayout rules: the nickname sits to the right of
		// 1001, the balance to the right of 1002, and label 1002 sits below label 1001.
		mBeforeUserTextView.setId(1001);
		mBeforeUserTextView.setText("当前账户: ");
		RelativeLayout.LayoutParams lp_1b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_1b.leftMargin = marginLeft;
		lp_1b.topMargin = marginTop;
		mBeforeUserTextView.setLayoutParams(lp_1b);
		mInfoRL.addView(mBeforeUserTextView);

		// 用户昵称提示
		mUserTextView = new TextView(mContext);
		mUserTextView.setTextSize(textSize);
		mUserTextView.setEllipsize(TextUtils.TruncateAt.END);
		mUserTextView.setSingleLine(true);
		mUserTextView.setTextColor(Util.getColor(mContext,
				"dcn_charge_info_text"));
		// For example, nickname "abc" with mid 42 is shown as "abc(42)", cut off with an ellipsis
		// at the end of a single line.
		mUserTextView.setText(mUser.nickName + "(" + mUser.mid + ")");
		RelativeLayout.LayoutParams lp_2b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_2b.addRule(RelativeLayout.ALIGN_TOP, 1001);
		lp_2b.addRule(RelativeLayout.RIGHT_OF, 1001);
		mUserTextView.setLayoutParams(lp_2b);
		mInfoRL.addView(mUserTextView);

		// 账户余额文字
		TextView mBeforeBalanceTextView = new TextView(mContext);
		mBeforeBalanceTextView.setTextSize(textSize);
		mBeforeBalanceTextView.setTextColor(Util.getColor(mContext,
				"dcn_charge_info_text"));
		mBeforeBalanceTextView.setId(1002);
		mBeforeBalanceTextView.setText("账户余额: ");
		RelativeLayout.LayoutParams lp_3b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_3b.addRule(RelativeLayout.BELOW, 1001);
		lp_3b.leftMargin = marginLeft;
		mBeforeBalanceTextView.setLayoutParams(lp_3b);
		mInfoRL.addView(mBeforeBalanceTextView);

		// 余额
		mBalanceTextView = new TextView(mContext);
		mBalanceTextView.setTextSize(textSize);
		mBalanceTextView.setTextColor(Util.getColor(mContext,
				"dcn_charge_info_text"));
		// Stays empty until loadBalance succeeds.
		mBalanceTextView.setText("");//加载余额
		RelativeLayout.LayoutParams lp_4b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_4b.addRule(RelativeLayout.ALIGN_TOP, 1002);
		lp_4b.addRule(RelativeLayout.RIGHT_OF, 1002);
		mBalanceTextView.setLayoutParams(lp_4b);
		mInfoRL.addView(mBalanceTextView);

		RelativeLayout.LayoutParams info_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mInfoRL.setPadding(0, 0, 0, marginBottom);
		mInfoRL.setLayoutParams(info_lp);

		mContent.addView(mInfoRL);
	}

	/**
	 * 帮助页面
	 */
	private void setUpHelp() {
		// Built once, hidden, with group 0 expanded, so the list needs at least one chapter;
		// showHelpView rebuilds the adapter on each visit.
		mChapterList = HelpUtil.getAllChapterList();
		mHelpAdapter = new HelpAdapter(mContext, mChapterList);
		mHelpView = new RelativeLayout(mContext);
		mHelpView.setVisibility(View.GONE);
		mExpandableListView = new ExpandableListView(mContext);
		mExpandableListView.setCacheColorHint(Color.TRANSPARENT);
		mExpandableListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		mExpandableListView.setVerticalFadingEdgeEnabled(false);
		mExpandableListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mExpandableListView.setGroupIndicator(null);
		mExpandableListView.setAdapter(mHelpAdapter);
		mExpandableListView.expandGroup(0);
		RelativeLayout.LayoutParams list_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mExpandableListView.setLayoutParams(list_lp);

		mHelpView.addView(mExpandableListView);
		LinearLayout.LayoutParams help_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mHelpView.setLayoutParams(help_lp);

		mContent.addView(mHelpView);
	}

	/**
	 * 充值界面
	 */
	private void showChargeView() {
		// Reverses showHelpView: it shows the header and WebView, hides help, and restores the
		// right button and the charge title.
		mPosition = POSITION_CHARGE;
		mInfoRL.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
		mHelpView.setVisibility(View.GONE);
		mTitle.setRightButtonVisible(View.VISIBLE);
		mTitle.setTitle("选择充值方式");
	}

	/**
	 * 帮助页面
	 */
	private void showHelpView() {
		// The chapter list and adapter are rebuilt, and then one group is expanded according to
		// mHelpType.
		LogUtil.e(TAG, "showHelpView()");
		mPosition = POSITION_HELP;
		// 提示
		mChapterList = HelpUtil.getAllChapterList();
		mHelpAdapter = new HelpAdapter(mContext, mChapterList);
		mExpandableListView.setAdapter(mHelpAdapter);
		mHelpAdapter.notifyDataSetChanged();
		// For example, after a URL containing tenpaywap_feed.do, mHelpType is HELP_TYPE_TECENT and
		// group 3 opens; HELP_TYPE_ALL reaches the default case and opens group 0.
		switch (mHelpType) {
		case HELP_TYPE_ALIBABA:
			mExpandableListView.expandGroup(2);
			break;
		case HELP_TYPE_TECENT:
			mExpandableListView.expandGroup(3);
			break;
		case HELP_TYPE_CARD:
			mExpandableListView.expandGroup(4);
			break;
		case HELP_TYPE_MO9:
			mExpandableListView.expandGroup(5);
			break;
		default:
			mExpandableListView.expandGroup(0);
			break;
		}
		mInfoRL.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		mHelpView.setVisibility(View.VISIBLE);
		// Hiding the right button in help mode means its listener only acts in charge mode.
		mTitle.setRightButtonVisible(View.GONE);
		mTitle.setTitle("充值帮助");
	}

	/**
	 * 初始化WebView
	 */
	private void setUpWebView() {
		webView = new WebView(getContext());
		webView.setBackgroundColor(Color.WHITE);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setLayoutParams(FILL);
		webView.setVisibility(View.VISIBLE);
		// 不保存密码
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.setWebChromeClient(new WebChromeClient() {
			// Confirms each alert at once and returns true, so no alert dialog appears and the
			// page script goes on.
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return true;
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The page title replaces the dialog title; mTitle exists here because setUpTitle
				// runs before setUpWebView.
				if(mTitle != null) mTitle.setTitle(title);
			}
			
		});
		webView.setWebViewClient(webViewClient);
		webView.requestFocus();
		// Exposes AndroidBridge to page scripts under the name "android".
		webView.addJavascriptInterface(new AndroidBridge(), "android");
		webView.loadUrl(url);
		WebSettings ws = webView.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(false);
		ws.setDomStorageEnabled(true);
		// Added third, below the title and the info header.
		mContent.addView(webView);
	}

	/**
	 * 充值页面有上面的toolbar
	 */
	private void setUpTitle() {
		// title
		mTitle = new SdkDetailTitleWithButton(getContext());
		// In charge mode it closes the dialog, tears down the WebView and reports a cancellation
		// through doCloseCallback; in help mode it only returns to the charge view.
		mTitle.setOnBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPosition == POSITION_CHARGE) {
					dismiss();
					webView.clearCache(true);
					webView.destroy();
					doCloseCallback(v.getContext());
					try {
						finalize();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else {
					showChargeView();
				}
			}
		});
		mTitle.setOnRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check keeps a click from opening help again while help is already shown.
				if (mPosition == POSITION_CHARGE) {
					showHelpView();
				} 
			}
		});
		mTitle.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mContent.addView(mTitle);
		mContent.setBackgroundColor(Color.WHITE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (mPosition == POSITION_CHARGE) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				dismiss();
				webView.destroy();
				doCloseCallback(getContext());
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			showChargeView();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 关闭充值框回调
	 * @param context
	 */
	public void doCloseCallback(Context context) {
		// 判断是否为游戏内部充值的
		if (PAYMENT_MODULE_NAME.equals(moduleName)) {
			// 充值类界面返回错误码103
			DorrevikError error = new DorrevikError(103, "用户取消支付");
			// 传入相应的订单号
			String orderNo = Util
					.getFromSharedPreferences("orderNo", context);
			// Reports error code 103 with the order number stored under the orderNo preference
			// key; nothing is reported when moduleName differs.
			listener.onPaymentError(error, orderNo);
		}
	}

	/**
	 * Shows one loading dialog from page start to page finish and routes the URLs that the page
	 * navigates to.
	 */
	private class DJWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;

		public DJWebViewClient() {
			// Created in the constructor, so the dialog exists before the first onPageStarted.
			progressDialog = new ProgressDialog(getContext());
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("加载中...");
		}

		/**
		 * Returning true stops the WebView from loading the URL itself. Because ret starts as
		 * true, a URL that matches no branch and is not on the same site as the start URL is not
		 * loaded, while a same-site URL is loaded explicitly.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			LogUtil.e(TAG, "ReChargeDialog, url = "+url);
			// Updated on each intercepted URL, so the help view follows the latest payment page.
			if (url.contains(URL_ALIBABA)) {
				mHelpType = HELP_TYPE_ALIBABA;
			} else if (url.contains(URL_CARD)) {
				mHelpType = HELP_TYPE_CARD;
			} else if (url.contains(URL_MO9)) {
				mHelpType = HELP_TYPE_MO9;
			} else if (url.contains(URL_TECENT)) {
				mHelpType = HELP_TYPE_TECENT;
			} else {
				mHelpType = HELP_TYPE_ALL;
			}

			boolean ret = true;
			Context context = view.getContext();
			// The result marker is matched both plain and with "://" percent-encoded as %3A%2F%2F.
			if (url.contains("djmembercenter://result")
					|| url.contains("djmembercenter%3A%2F%2Fresult")) {
				ret = dealPaymentCallback(context, url);
			} else if(url.contains(ALIPAY_PREFIX)){
				// Detection runs first; executeAliParameters then fetches the parameters and
				// returns true, so the quick-pay URL itself is never loaded.
				checkAliInstalled();
				ret = executeAliParameters(context, view, url);
			}else if(Util.isSameSite(url, ReChargeDialog.this.url)){
				view.loadUrl(url);
			}
			return ret;
		}

		/**
		 * Ignores url; it dismisses the dialog and the loader, destroys the WebView and reports
		 * success. mHandler also calls it, with an empty url, after status 9000.
		 */
		private boolean dealPaymentCallback(Context context, String url) {
			// 拦击获取充值结果，关闭充值框
			dismiss();
			progressDialog.dismiss();
			webView.destroy();
			// 充值成功，通知回调
			if (listener != null)
				listener.onPaymentSuccess(mOrder);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			final String message = "[description:" + description + "] "
					+ "[errorCode:" + errorCode + "] " + "[failingUrl:"
					+ failingUrl + "]";
			// Any load error closes the dialog and forwards one message joining the description,
			// the error code and the failing URL in brackets.
			dismiss();
			listener.onError(new Error(message));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Paired with the dismiss in onPageFinished; each page start shows the same dialog
			// instance.
			progressDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressDialog.dismiss();
			// 同步cookie
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * 供页面通过JavaScript调用的接口；页面在后台线程调用，界面操作都转到主线程执行
	 */
	public class AndroidBridge {

		/**
		 * Holds the tip dialog from showTip with type 1; hideTip dismisses and clears it, whatever
		 * type it is passed.
		 */
		private ProgressDialog progressDialog;

		/**
		 * 显示提示
		 * @param message 显示的文字
		 * @param type 为1时显示进度框
		 */
		@JavascriptInterface
		public void showTip(final String message, final int type) {
			webView.post(new Runnable() {
				public void run() {
					// Only type 1 shows anything; other types do nothing.
					if (type == 1) {
						progressDialog = new ProgressDialog(webView.getContext());
						progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setMessage(message);
						progressDialog.show();
					}
				}
			});
		}

		/**
		 * 关闭提示
		 * @param type 提示类型
		 */
		@JavascriptInterface
		public void hideTip(int type) {
			webView.post(new Runnable() {
				public void run() {
					// The null check makes hideTip do nothing when no tip is showing.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}

		/**
		 * 关闭对话框， 支付完成后，调用它来结束充值界面
		 */
		@JavascriptInterface
		public void closeDialog() {
			webView.post(new Runnable() {
				public void run() {
					// Closes without calling doCloseCallback or onPaymentSuccess, unlike the back
					// paths and dealPaymentCallback.
					dismiss();
					webView.destroy();
				}
			});
		}

		/**
		 * 返回上一界面
		 */
		@JavascriptInterface
		public void goBack() {
			webView.post(new Runnable() {
				public void run() {
					// Steps back through the WebView's own history, not the dialog's charge and
					// help modes.
					webView.goBack();
				}
			});
		}
	}

	/**
	 * Turns a cancel of the dialog it is set on into a back key press on the given Activity,
	 * passing a null KeyEvent, so that Activity's onKeyDown must accept null.
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
	
	/**
	 * 执行支付宝快速支付
	 */
	private void performPay(String parameters) {
		// 成功获取后开始支付
		if (!TextUtils.isEmpty(parameters)) {
			// Empty parameters do nothing. If the secure-pay service is not detected, the
			// parameters are cached for the install receiver; otherwise pay() starts with mHandler
			// and message code 1, which mHandler handles.
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(mContext);
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if(!isMobile_spExist){
				mAliPayParameters = parameters;
			}else{
				String orderInfo = parameters;
				try {
					LogUtil.e(TAG, "performPay, orderInfo = "+orderInfo);
					// start the pay.
					MobileSecurePayer msp = new MobileSecurePayer();
					// mContext must be an Activity; a failed cast or a failed pay call lands in
					// the catch and shows a toast.
					boolean bRet = msp.pay(orderInfo, mHandler,
							1, (Activity) mContext);
					if (bRet) {
						// 显示"正在支付"
						closeProgress();
						// The progress dialog is shown only if pay() reports that it started; any
						// older one is closed first.
						mProgress = BaseHelper.showProgress(mContext, null, "正在支付",
								false, true);
					}
				} catch (Exception ex) {
					Toast.makeText(mContext, "Failure calling remote service", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				LogUtil.e(TAG, strRet);
				switch (msg.what) {
				case 1: {
					closeProgress();
					try {
						// 获取交易状态码，具体状态代码请参见文档
						String tradeStatus = "resultStatus={";
						// For strRet "resultStatus={9000};memo={...}", the start is the index of
						// "resultStatus=" plus 14 (the length of "resultStatus={"), the end is the
						// index of "};memo=", and the substring is "9000". Missing markers throw,
						// and the catch below shows the raw strRet.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);
						// 先验签通知
						ResultChecker resultChecker = new ResultChecker(strRet);
						// A checkSign value of 1 is handled as a tampered order; any other value
						// goes on to the status check.
						int retVal = resultChecker.checkSign();
						// 验签失败
						if (retVal == 1) {
							BaseHelper.showDialog((Activity) mContext, "提示",
									"您的订单信息已被非法篡改。",
									android.R.drawable.ic_dialog_alert);
						} else {
							// 验签成功。验签成功后再判断交易状态码
							if (tradeStatus.equals("9000")) {// 判断交易状态码，只有9000表示交易成功
								// Only "9000" is treated as success; it shows a dialog and then
								// closes the recharge dialog through dealPaymentCallback.
								BaseHelper
										.showDialog(
												(Activity) mContext,
												"提示",
												"支付成功。交易状态码：" + tradeStatus,
												Util.getDrawableId(mContext,
														"infoicon"));
								// 如果此次支付成功，此页面则调用关闭方法
								((DJWebViewClient) webViewClient)
										.dealPaymentCallback(mContext, "");
							} else {
								BaseHelper.showDialog((Activity) mContext, "提示",
										"支付失败。交易状态码:" + tradeStatus,
										Util.getDrawableId(mContext, "infoicon"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog((Activity) mContext, "提示",
								strRet, Util.getDrawableId(mContext, "infoicon"));
					}
				}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Clearing mProgress makes repeated calls do nothing, and exceptions from dismiss are caught
	 * and printed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 安装完成，支付宝安装完成的广播广播
	 */
	private BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only for the "package:com.alipay.android.app" data string, when no parameter
			// request is running and cached parameters exist, and then pays with them.
			if (TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app") 
					&& !isGetingAlipayParameters && !TextUtils.isEmpty(mAliPayParameters)) {
				performPay(mAliPayParameters);
			}
		}
	};
	
	/**
	 * @return 是否已安装支付宝客户端
	 */
	public boolean isMobile_spExist() {
		// Scans every installed package and compares names without regard to case, stopping at the
		// first match.
		boolean res = false;
		PackageManager manager = mContext.getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if (pI.packageName.equalsIgnoreCase("com.alipay.android.app")) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * 检测支付宝安全支付服务是否安装
	 */
	private void checkAliInstalled(){
		// The return value is not used here; performPay runs the detection again before paying.
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(mContext);
		mspHelper.detectMobile_sp();
	}


	/*****************************************************************
	 * 支付宝快速支付
	 ****************************************************************/
	/**
	 * 执行支付宝快速支付参数的获取，获取后如已安装支付宝则直接支付
	 * 
	 * @param context
	 */
	private boolean executeAliParameters(final Context context, WebView view, String url) {
		String parameters = url.replace(ALIPAY_PREFIX, "");
		try {
			parameters = new String(parameters.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// 判断是否正在获取
		if (!isGetingAlipayParameters) {
			// 网络验证
			if (Util.checkNet(context)) {
				// The flag blocks a second request and the install receiver until onSuccess,
				// onFailure or onFinish clears it.
				isGetingAlipayParameters = true;
				// 根据参数提交请求
				StringBuilder sb = new StringBuilder();
				// The URL is built as the base URL, then "?act=getquickpay_alipay&", then the
				// decoded parameters, then UriHelper.getParameters(); the parameters are appended
				// without re-encoding.
				sb.append(URL_GET_QUICK_PAY_ALIPAY)
						.append("?act=getquickpay_alipay&")
						.append(parameters)
						.append(UriHelper.getParameters());
				String finalUrl = sb.toString();
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(finalUrl, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtil.e(TAG, "success");
						isGetingAlipayParameters = false;
						// A non-empty response is cached. Payment starts now only if the client
						// package is installed; otherwise the install receiver uses the cached
						// value later.
						if (!TextUtils.isEmpty(response)) {
							mAliPayParameters = response;
							if(isMobile_spExist()){
								performPay(mAliPayParameters);
							}
						} 
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						LogUtil.e(TAG, "fail");
						isGetingAlipayParameters = false;
					}

					@Override
					public void onFinish() {
						super.onFinish();
						LogUtil.e(TAG, "finish");
						isGetingAlipayParameters = false;
					}

				});
			}
		}
		// Returns true even when offline or when a request is already running, so the WebView
		// never loads the quick-pay URL.
		return true;
	}
	
	/**
	 * @return the webView
	 */
	public WebView getWebView() {
		// Null until onCreate has run setUpWebView.
		return webView;
	}
}
