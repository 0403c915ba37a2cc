/*
 * Shows a full-screen dialog that hosts a payment web page in a WebView, under a title bar and a
 * collapsible summary of account, balance and amount due, with a help list that can take the
 * page's place. DJWebViewClient inspects each navigation. It records which help chapter fits the
 * current page, closes the dialog on a payment-finish link, and on an ali-prefixed link fetches
 * payment parameters over HTTP and hands them to MobileSecurePayer. The payer's answer arrives in
 * mHandler, which checks the signature and status code and reports success through the same path
 * as the finish link. A package-install receiver, registered in onCreate and removed on dismiss,
 * retries the payment when the ali app is installed after parameters were fetched, while mPosition
 * tells the back handlers whether to close the dialog or return from help.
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
import com.dorrevik.data.UriHelper;
import com.dorrevik.help.FirstLevelHelpBean;
import com.dorrevik.help.HelpAdapter;
import com.dorrevik.help.HelpUtil;
import com.dorrevik.help.SdkDetailTitleWithButton;
import com.dorrevik.reference.ali.BaseHelper;
import com.dorrevik.reference.ali.MobileSecurePayHelper;
import com.dorrevik.reference.ali.MobileSecurePayer;
import com.dorrevik.reference.ali.ResultChecker;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.LogUtil;
import com.dorrevik.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: 提供支付接口的dialog
 */
public class ChargeDialog extends Dialog
{
    /**
     * Tag passed to LogUtil for every log line in this dialog.
     */
    private static final String TAG = ChargeDialog.class.getSimpleName();
    /**
     * Shared layout params that make the web view fill its parent in both directions.
     */
    private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);

    /**
     * doCloseCallback reports a user cancel only when moduleName equals this value.
     */
    public static final String PAYMENT_MODULE_NAME = "PAYMENT_MODULE_NAME"; // 支付模块名字

    /**
     * 当前是在充值界面
     */
    private static final int POSITION_CHARGE = 1;

    /**
     * 当前是在帮助界面
     */
    private static final int POSITION_HELP = 2;

    /**
     * URL代表的充值帮助类型
     */
    private static final int HELP_TYPE_CARD = 3;
    /**
     * Each help type selects the group that showHelpView expands: card 4, ALIBABA 2, TECENT 3, MO9
     * 5, and ALL or any other value 0.
     */
    private static final int HELP_TYPE_ALIBABA = 4;
    private static final int HELP_TYPE_TECENT = 5;
    private static final int HELP_TYPE_MO9 = 6;
    private static final int HELP_TYPE_ALL = 7;

    /**
     * 路径代表的支付类型
     */
    private static final String URL_CARD = "shenzhoufuwap2_feed.do";
    /**
     * shouldOverrideUrlLoading tests these with contains, in the order ALIBABA, CARD, MO9, TECENT,
     * so a URL holding more than one fragment takes the first match in that order.
     */
    private static final String URL_ALIBABA = "alipaywap_feed.do";
    private static final String URL_TECENT = "tenpaywap_feed.do";
    private static final String URL_MO9 = "mo9wap2_feed.do";

    /**
     * 扩展是否展开
     */
    private boolean isExpanded;

    /**
     * 当前位置
     */
    private int mPosition;

    /**
     * Cast to Activity in mHandler and performPay, so it must be an Activity whenever the ali
     * payment path runs.
     */
    private Context mContext;
    /**
     * First page loaded into the web view, and the site that intercepted links are compared
     * against with Util.isSameSite.
     */
    private String url;
    private String moduleName;
    private CallbackListener listener;

    private WebView webView;

    /**
     * 顶部栏
     */
    private SdkDetailTitleWithButton mTitle;

    /**
     * 帮助 界面
     */
    private RelativeLayout mHelpView;
    private ExpandableListView mExpandableListView;
    private ArrayList<FirstLevelHelpBean> mChapterList;
    private HelpAdapter mHelpAdapter;
    /**
     * Written on every intercepted navigation; it stays 0 before the first one, which showHelpView
     * treats like ALL and expands group 0.
     */
    private int mHelpType;
    
    /**
     * 信息页面
     */
    private RelativeLayout mInfoRL;
    private TextView mUserTextView;
    private TextView mBalanceTextView;
    private TextView mStillNeedToConsumeTextView;
    private TextView mMerchandiseTextView;
    /**
     * Read once in the constructor; setUpInfo shows its nickName and mid.
     */
    private UserTO mUser;
    /**
     * Multiplied by 100 wherever it is shown, to express the price in 乐豆 at the on-screen rate of
     * 1元=100乐豆.
     */
    private float mMoney;//购买的游戏币
    //支付款项
    private TextView mPaymentOnAccount;
    //原有游戏币
    private int balance;
    private String productName;
    /**
     * Handed back to the listener by onPaymentSuccess when payment finishes.
     */
    private String mOrder;//支付订单

    /**
     * contentLayout
     */
    private LinearLayout mContent;

    /**
     * ali
     */
    private String mAliPayParameters;
    /**
     * Links starting with this are never loaded; executeAliParameters strips it and sends the
     * remainder as query parameters.
     */
    private static final String ALIPAY_PREFIX = "http://quickpay_alipay:";
    /**
     * Base address of the request that returns the parameters for the ali payer.
     */
    private static final String URL_GET_QUICK_PAY_ALIPAY = "http://connect.platform.example/open/pay-async/";
    /**
     * Set while a parameter request is in flight, so a second ali link does nothing; onSuccess,
     * onFailure and onFinish each clear it.
     */
    private boolean isGetingAlipayParameters = false;
    /**
     * Progress shown while the ali payer runs; closeProgress closes it once the result message
     * arrives.
     */
    private ProgressDialog mProgress = null;

    /**
     * Stores the order data for the info bar and the callbacks; all views are built later, in
     * onCreate.
     */
    public ChargeDialog(Context context, String url, String moduleName, String order, float money, int balance, String productName, CallbackListener listener)
    {
        super(context);
        mContext = context;
        this.url = url;
        this.moduleName = moduleName;
        this.listener = listener;
        this.mMoney = money;
        this.balance = balance;
        this.productName = productName;
        this.mOrder = order;
        // Built here so that setUpWebView and mHandler share this one instance, including its
        // loading progress dialog.
        webViewClient = new DJWebViewClient();
        // setUpInfo reads nickName and mid from this, so it must be set before onCreate runs.
        mUser = Util.getUserTO(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* requestWindowFeature就必须放到setContextView()之前: */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Translucent pixel format for the dialog window.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Vertical container that each setUp method appends to.
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);

        // Each setUp call appends to mContent, so the call order is the on-screen order from top
        // to bottom: title, info bar, web view, then the hidden help view.
        setUpTitle();
        
        // 充值信息栏
        setUpInfo();
        
        setUpWebView();

        // Charge is the starting position, which the back handlers read to decide whether to close
        // the dialog.
        mPosition = POSITION_CHARGE;	
        
        setUpHelp();
        getContext().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        addContentView(mContent, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        // regist package installation listener
        IntentFilter intent = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: URI, and a filter needs a matching data
        // scheme to receive intents that have data.
        intent.addDataScheme("package");
        // Stays registered for the dialog's life so an app installed while the dialog is open can
        // trigger performPay; the dismiss listener below unregisters it.
        mContext.registerReceiver(mPackageInstallationListener, intent);

        // unregist package installation listener
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mContext.unregisterReceiver(mPackageInstallationListener);
            }
        });
    }

    /**
     * Builds the help view hidden, with one adapter over the chapter list; showHelpView replaces
     * the adapter each time help opens.
     */
    private void setUpHelp() {
    	mChapterList = HelpUtil.getAllChapterList();
    	
    	mHelpAdapter = new HelpAdapter(mContext, mChapterList);
        
    	mHelpView = new RelativeLayout(mContext);
    	mHelpView.setVisibility(View.GONE);
    	
    	
        mExpandableListView = new ExpandableListView(mContext);
        // Transparent cache hint, divider and selector, with no group indicator, so the rows draw
        // only what HelpAdapter supplies.
        mExpandableListView.setCacheColorHint(Color.TRANSPARENT);
        mExpandableListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        mExpandableListView.setVerticalFadingEdgeEnabled(false);
        mExpandableListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setAdapter(mHelpAdapter);
        // The first chapter starts expanded.
        mExpandableListView.expandGroup(0);
    	RelativeLayout.LayoutParams list_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	mExpandableListView.setLayoutParams(list_lp);
    	mHelpView.addView(mExpandableListView);
    	LinearLayout.LayoutParams help_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    	mHelpView.setLayoutParams(help_lp);
    	mContent.addView(mHelpView);
	}

	/**
     * 信息栏
     */
    private void setUpInfo()
    {
    	// Lays out label and value rows in a RelativeLayout. The fixed ids 1001 to 1006 are
    	// anchors: each label sits BELOW the previous label, and each value sits RIGHT_OF and
    	// ALIGN_TOP its own label.
    	mInfoRL = new RelativeLayout(mContext);
    	
    	// Base size 22 scaled by Util.getTextSize and used for every text in the bar.
    	int textSize = Util.getTextSize(mContext, 22);
    	
    	TextView mBeforeUserTextView = new TextView(mContext);
    	mBeforeUserTextView.setTextSize(textSize);
    	mBeforeUserTextView.setTextColor(Util.getColor(mContext,
 			   "dcn_charge_info_text"));
    	// Anchors the user value and the expand icon, and the balance label sits below it.
    	mBeforeUserTextView.setId(1001);
    	mBeforeUserTextView.setText("当前账户：");
    	RelativeLayout.LayoutParams lp_1b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	int marginLeft = Util.getInt(mContext, 35);
		int marginTop = Util.getInt(mContext, 25);
		int marginBottom = Util.getInt(mContext, 10);
		int marginRight = Util.getInt(mContext, 25);
		lp_1b.leftMargin = marginLeft;
		lp_1b.topMargin = marginTop;
		mBeforeUserTextView.setLayoutParams(lp_1b);
    	mInfoRL.addView(mBeforeUserTextView);
    	
    	mUserTextView = new TextView(mContext);
    	mUserTextView.setTextSize(textSize);
    	mUserTextView.setEms(20);
    	mUserTextView.setEllipsize(TextUtils.TruncateAt.END);
    	mUserTextView.setSingleLine(true);
    	mUserTextView.setTextColor(Util.getColor(mContext,
 			   "dcn_charge_info_text"));
    	// Shows, for example, "name(123)" for nickName name and mid 123.
    	mUserTextView.setText(mUser.nickName + "(" + mUser.mid + ")");
    	RelativeLayout.LayoutParams lp_2b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	lp_2b.addRule(RelativeLayout.ALIGN_TOP, 1001);
		lp_2b.addRule(RelativeLayout.RIGHT_OF, 1001);
		mUserTextView.setLayoutParams(lp_2b);
		mInfoRL.addView(mUserTextView);
		
		TextView mBeforeBalanceTextView = new TextView(mContext);
		mBeforeBalanceTextView.setTextSize(textSize);
		mBeforeBalanceTextView.setTextColor(Util.getColor(mContext,
  			   "dcn_charge_info_text"));
		mBeforeBalanceTextView.setId(1002);
		mBeforeBalanceTextView.setText("账户余额：");
		RelativeLayout.LayoutParams lp_3b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_3b.addRule(RelativeLayout.BELOW, 1001);
		lp_3b.leftMargin = marginLeft;
		mBeforeBalanceTextView.setLayoutParams(lp_3b);
		mInfoRL.addView(mBeforeBalanceTextView);
		
		mBalanceTextView = new TextView(mContext);
		mBalanceTextView.setTextSize(textSize);
		// Given an id so the rate hint can sit right of the balance value.
		mBalanceTextView.setId(1006);
		mBalanceTextView.setTextColor(Util.getColor(mContext,
   			   "dcn_charge_info_text"));
		// Balance is shown as a plain count of 乐豆.
		mBalanceTextView.setText(balance + "个乐豆");
		RelativeLayout.LayoutParams lp_4b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_4b.addRule(RelativeLayout.ALIGN_TOP, 1002);
		lp_4b.addRule(RelativeLayout.RIGHT_OF, 1002);
		mBalanceTextView.setLayoutParams(lp_4b);
		mInfoRL.addView(mBalanceTextView);
		
		TextView mAfterBalanceTextView = new TextView(mContext);
		mAfterBalanceTextView.setTextSize(textSize);
		mAfterBalanceTextView.setText(" （1元=100乐豆）");   
		mAfterBalanceTextView.setTextColor(Util.getColor(mContext,
    			   "dcn_info_hint_text"));
		RelativeLayout.LayoutParams lp_4c = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_4c.addRule(RelativeLayout.ALIGN_TOP, 1006);
		lp_4c.addRule(RelativeLayout.RIGHT_OF, 1006);
		mAfterBalanceTextView.setLayoutParams(lp_4c);
		mInfoRL.addView(mAfterBalanceTextView);
		
		final TextView mBeforeMerchandiseTextView = new TextView(mContext);
		mBeforeMerchandiseTextView.setTextSize(textSize);
		mBeforeMerchandiseTextView.setTextColor(Util.getColor(mContext,
  			   "dcn_charge_info_text"));
		mBeforeMerchandiseTextView.setId(1003);
		mBeforeMerchandiseTextView.setText("购买商品：");
		RelativeLayout.LayoutParams lp_5b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_5b.addRule(RelativeLayout.BELOW, 1002);
		lp_5b.leftMargin = marginLeft;
		mBeforeMerchandiseTextView.setLayoutParams(lp_5b);
		mInfoRL.addView(mBeforeMerchandiseTextView);
		
		mMerchandiseTextView = new TextView(mContext);
		mMerchandiseTextView.setTextSize(textSize);
		mMerchandiseTextView.setSingleLine(true);
		mMerchandiseTextView.setEllipsize(TextUtils.TruncateAt.END);
		mMerchandiseTextView.setTextColor(Util.getColor(mContext,
   			   "dcn_charge_info_text"));
		// Price in 乐豆 is mMoney times 100 cast to int, for example mMoney 2.0 gives "价值200乐豆".
		mMerchandiseTextView.setText(productName + " " + "价值" + (int)(mMoney * 100) + "乐豆");
		RelativeLayout.LayoutParams lp_6b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_6b.addRule(RelativeLayout.ALIGN_TOP, 1003);
		lp_6b.addRule(RelativeLayout.RIGHT_OF, 1003);
		lp_6b.rightMargin = Util.getInt(mContext, 12);
		mMerchandiseTextView.setLayoutParams(lp_6b);
		mInfoRL.addView(mMerchandiseTextView);
		
		final TextView mBeforeStillNeedToConsumeTextView = new TextView(mContext);
		mBeforeStillNeedToConsumeTextView.setTextSize(textSize);
		mBeforeStillNeedToConsumeTextView.setTextColor(Util.getColor(mContext,
  			   "dcn_charge_info_text"));
		mBeforeStillNeedToConsumeTextView.setId(1004);
		mBeforeStillNeedToConsumeTextView.setText("还需消费：");
		RelativeLayout.LayoutParams lp_7b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_7b.addRule(RelativeLayout.BELOW, 1003);
		lp_7b.leftMargin = marginLeft;
		mBeforeStillNeedToConsumeTextView.setLayoutParams(lp_7b);
		mInfoRL.addView(mBeforeStillNeedToConsumeTextView);
		
		mStillNeedToConsumeTextView = new TextView(mContext);
		mStillNeedToConsumeTextView.setTextSize(textSize);
		mStillNeedToConsumeTextView.setTextColor(Util.getColor(mContext,
   			   "dcn_charge_info_text"));
		// Still needed is the price in 乐豆 minus the balance, for example 200 minus a balance of
		// 100 gives "100乐豆"; a balance above the price gives a negative figure.
		mStillNeedToConsumeTextView.setText((int)(mMoney * 100 - balance) + "乐豆");
		RelativeLayout.LayoutParams lp_8b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_8b.addRule(RelativeLayout.ALIGN_TOP, 1004);
		lp_8b.addRule(RelativeLayout.RIGHT_OF, 1004);
		mStillNeedToConsumeTextView.setLayoutParams(lp_8b);
		mInfoRL.addView(mStillNeedToConsumeTextView);
		
		TextView mBeforePaymentOnAccount = new TextView(mContext);
		mBeforePaymentOnAccount.setTextSize(textSize);
		mBeforePaymentOnAccount.setTextColor(Util.getColor(mContext,
  			   "dcn_charge_info_text"));
		mBeforePaymentOnAccount.setId(1005);
		mBeforePaymentOnAccount.setText("应付金额：");
		RelativeLayout.LayoutParams lp_9b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_9b.addRule(RelativeLayout.BELOW, 1004);
		mBeforePaymentOnAccount.setLayoutParams(lp_9b);
		lp_9b.leftMargin = marginLeft;
		mInfoRL.addView(mBeforePaymentOnAccount);
		
		mPaymentOnAccount = new TextView(mContext);
		mPaymentOnAccount.setTextSize(textSize);
		mPaymentOnAccount.setTextColor(Util.getColor(mContext,
   			   "dcn_charge_info_text"));
		// The same 乐豆 difference times 0.01 gives yuan, for example 100 becomes 1.0 and the text
		// reads "1.0元".
		mPaymentOnAccount.setText(((int)(mMoney * 100 - balance)) * 0.01 + "元");
		RelativeLayout.LayoutParams lp_10b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_10b.addRule(RelativeLayout.ALIGN_TOP, 1005);
		lp_10b.addRule(RelativeLayout.RIGHT_OF, 1005);
		mPaymentOnAccount.setLayoutParams(lp_10b);
		mInfoRL.addView(mPaymentOnAccount);
		
		// A RelativeLayout used only as an icon; its background switches between dcn_expand and
		// dcn_retract to show the bar's state.
		final RelativeLayout mExpandButton = new RelativeLayout(mContext);
		mExpandButton.setBackgroundResource(Util.getDrawableId(mContext, "dcn_retract"));
		RelativeLayout.LayoutParams exp_lp = new RelativeLayout.LayoutParams(Util.getInt(mContext, 20), Util.getInt(mContext, 10));
		exp_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		exp_lp.addRule(RelativeLayout.ALIGN_TOP, 1001);
		exp_lp.rightMargin = marginRight; 
		exp_lp.topMargin = Util.getInt(mContext, 8);
		mExpandButton.setLayoutParams(exp_lp);
		mInfoRL.addView(mExpandButton);
		
		RelativeLayout.LayoutParams info_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		info_lp.bottomMargin = marginBottom;
		// The right and bottom padding keep the rows clear of the expand icon and the web view
		// below.
		mInfoRL.setPadding(0, 0, marginRight, marginBottom);
		mInfoRL.setLayoutParams(info_lp);
		
		mContent.addView(mInfoRL);
        
		// The merchandise and still-need rows start hidden with the expand icon, matching
		// isExpanded starting false.
		mBeforeMerchandiseTextView.setVisibility(View.GONE);
		mMerchandiseTextView.setVisibility(View.GONE);

		mBeforeStillNeedToConsumeTextView.setVisibility(View.GONE);
		mStillNeedToConsumeTextView.setVisibility(View.GONE);
		mExpandButton.setBackgroundResource(Util.getDrawableId(mContext, "dcn_expand"));
		
		// A tap anywhere on the bar toggles the two hidden rows and the icon.
		mInfoRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isExpanded) {
					mBeforeMerchandiseTextView.setVisibility(View.GONE);
					mMerchandiseTextView.setVisibility(View.GONE);

					mBeforeStillNeedToConsumeTextView.setVisibility(View.GONE);
					mStillNeedToConsumeTextView.setVisibility(View.GONE);
					mExpandButton.setBackgroundResource(Util.getDrawableId(mContext, "dcn_expand"));
				} else {
					mBeforeMerchandiseTextView.setVisibility(View.VISIBLE);
					mMerchandiseTextView.setVisibility(View.VISIBLE);
					
					mBeforeStillNeedToConsumeTextView.setVisibility(View.VISIBLE);
					mStillNeedToConsumeTextView.setVisibility(View.VISIBLE);
					mExpandButton.setBackgroundResource(Util.getDrawableId(mContext, "dcn_retract"));
				}
				// Flips the flag after the views change, so the next tap takes the other branch.
				isExpanded = !isExpanded ? true : false;
			}
		});
	}

	/**
	 * Counterpart of showHelpView: shows the info bar and web view and restores the help button;
	 * onReceivedTitle later replaces this fixed title with the page title.
	 */
	private void showChargeView() {
		mPosition = POSITION_CHARGE;
    	mInfoRL.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
		mHelpView.setVisibility(View.GONE);
		mTitle.setRightButtonVisible(View.VISIBLE);
		mTitle.setTitle("选择充值方式");
	}

	/**
	 * Rebuilds the adapter from a fresh chapter list, expands the group that matches the last
	 * payment page seen, then hides the charge views; the group indices depend on the order
	 * HelpUtil.getAllChapterList returns.
	 */
	private void showHelpView() {
		LogUtil.e(TAG, "showHelpView()");
		mPosition = POSITION_HELP;
		mChapterList = HelpUtil.getAllChapterList();
		mHelpAdapter = new HelpAdapter(mContext, mChapterList);
		mExpandableListView.setAdapter(mHelpAdapter);
		mHelpAdapter.notifyDataSetChanged();
		
		switch (mHelpType) {
		case HELP_TYPE_ALL:
			mExpandableListView.expandGroup(0);
			break;
			
		case HELP_TYPE_CARD:
			mExpandableListView.expandGroup(4);
			break;
			
		case HELP_TYPE_ALIBABA:
			mExpandableListView.expandGroup(2);
			break;
			
		case HELP_TYPE_MO9:
			mExpandableListView.expandGroup(5);
			break;
			
		case HELP_TYPE_TECENT:
			mExpandableListView.expandGroup(3);
			break;

		default:
			mExpandableListView.expandGroup(0);
			break;
		}
		mInfoRL.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		mHelpView.setVisibility(View.VISIBLE);
		// The help button is hidden while help shows, and its listener also checks mPosition.
		mTitle.setRightButtonVisible(View.GONE);
		mTitle.setTitle("充值帮助");
	}

	// 支付结果处理
    private Handler mHandler = new Handler()
    {
        // Receives the result string that MobileSecurePayer posts with what 1, the code performPay
        // passes; other codes reach only super.handleMessage.
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                String ret = (String) msg.obj;
                LogUtil.e(TAG, ret);
                switch (msg.what)
                {
                case 1:
                    closeProgress();
                    try
                    {
                        // Takes the text between "resultStatus={" and "};memo=", for example
                        // "resultStatus={9000};memo=..." yields "9000"; if "};memo=" is missing,
                        // substring throws and the catch shows the raw result.
                        String tradeStatus = "resultStatus={";
                        int imemoStart = ret.indexOf("resultStatus=");
                        imemoStart += tradeStatus.length();
                        int imemoEnd = ret.indexOf("};memo=");
                        tradeStatus = ret.substring(imemoStart, imemoEnd);
                        // 校验签名
                        ResultChecker resultChecker = new ResultChecker(ret);
                        // A checkSign result of 1 means the order was altered, and it is checked
                        // before the status code.
                        int retVal = resultChecker.checkSign();
                        if (retVal == 1)
                        {
                            BaseHelper.showDialog((Activity)mContext, "提示",
                                "您的订单信息已被非法篡改。",
                                android.R.drawable.ic_dialog_alert);
                        }
                        else if (tradeStatus.equals("9000"))
                        {
	                           BaseHelper.showDialog((Activity)mContext, "提示",
	                                    "支付成功。交易状态码：" + tradeStatus,
	                                    Util.getDrawableId(mContext, "infoicon"));
	                           ((DJWebViewClient)webViewClient).dealPaymentCallback(mContext, "");

                        }
                        else
                        { 
                            
                            BaseHelper.showDialog((Activity)mContext, "提示", "支付失败。交易状态码:"
                                + tradeStatus, Util.getDrawableId(mContext,
                                "infoicon"));
                        }
                    }
                    catch (Exception e)
                    {

                        e.printStackTrace();
                        // When parsing fails, the raw result text is shown instead.
                        BaseHelper.showDialog((Activity)mContext, "提示", ret,
                            Util.getDrawableId(mContext, "infoicon"));
                    }
                    break;

                }
                super.handleMessage(msg);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    private void setUpWebView()
    {
        webView = new WebView(getContext());
        // White background with no scroll bars, and the page fills the width below the info bar.
        webView.setBackgroundColor(Color.WHITE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLayoutParams(FILL);
        webView.setVisibility(View.VISIBLE);
        // The web view keeps neither passwords nor form data.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        webView.setWebChromeClient(new WebChromeClient()
        {

             @Override
             public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
              // Confirms alerts at once without showing them, so page scripts keep running.
              result.confirm();
              return true;
            }
            
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
            	// Guards against a title arriving before mTitle exists; otherwise the page title
            	// replaces the bar title.
            	if (mTitle != null) {
            		mTitle.setTitle(title);
            	}
            }
        });

        // Shares the constructor's client, which mHandler also reaches through the same field.
        webView.setWebViewClient(webViewClient);
        webView.requestFocus();
        webView
            .addJavascriptInterface(new AndroidBridge(), "android");
        webView.loadUrl(url);

        WebSettings ws = webView.getSettings();
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(false);
        ws.setDomStorageEnabled(true);
        // Added after the info bar and before the help view, which fixes its vertical place.
        mContent.addView(webView);
    }

    /**
     * Builds the title bar. Back closes the dialog from the charge view and returns to charge from
     * help, and the right button opens help.
     */
    private void setUpTitle()
    {
    	mTitle = new SdkDetailTitleWithButton(getContext());
    	mTitle.setOnBackListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPosition == POSITION_CHARGE) {
					// Closing from the charge view dismisses the dialog, clears the cache,
					// destroys the web view and then reports a user cancel through
					// doCloseCallback.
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
					// From help, back returns to the payment page instead of closing the dialog.
					showChargeView();
				}
				
			}
		});
    	mTitle.setOnRightButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPosition == POSITION_CHARGE) {
					// Help opens only from the charge view.
					showHelpView();
				}
			}
		});
    	mTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT));
		mContent.addView(mTitle);
		// White background behind all sections.
		mContent.setBackgroundColor(Color.WHITE);
    }

    /**
     * 供页面通过JavaScript调用的接口；页面在后台线程调用，界面操作都转到主线程执行
     */
    public class AndroidBridge
    {
        /**
         * Shared by showTip and hideTip, so hideTip closes only the last dialog that showTip
         * opened.
         */
        private ProgressDialog progressDialog;

        @JavascriptInterface
        public void showTip(final String message, final int type)
        {
            // Only type 1 opens a progress dialog with the page's message; other types do nothing.
            webView.post(new Runnable() {
                public void run()
                {
                    if (type == 1)
                    {
                        progressDialog = new ProgressDialog(webView
                            .getContext());
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage(message);
                        progressDialog.show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void hideTip(int type)
        {
            // Closes whatever tip is open and ignores type.
            webView.post(new Runnable() {
                public void run()
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeDialog()
        {
            // Closes the dialog and destroys the web view without calling the listener.
            webView.post(new Runnable() {
                public void run()
                {
                    ChargeDialog.this.dismiss();
                    ChargeDialog.this.webView.destroy();
                }
            });
        }

        /**
         * 网页内“返回”
         */
        @JavascriptInterface
        public void goBack()
        {
            // Runs the web view's own history back, not the dialog's back handling.
            webView.post(new Runnable() {
                public void run()
                {
                    ChargeDialog.this.webView.goBack();
                }
            });
        }
    }

    /**
     * Set in the constructor; the ChargeDialog constructor is the only place shown that assigns
     * it.
     */
    private WebViewClient webViewClient;

    /**
     * Routes intercepted links by URL and shows one loading dialog from page start to page finish.
     */
    private class DJWebViewClient extends WebViewClient
    {
        private ProgressDialog progressDialog;
        
        
        /**
         * The loading dialog is built once and reused for every page.
         */
        public DJWebViewClient() 
        {
        	progressDialog = new ProgressDialog(getContext());
        	progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("加载中...");
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // The base result is ignored; this method decides the return value itself.
            super.shouldOverrideUrlLoading(view, url);
            LogUtil.e(TAG, "ChargeDialog, url = " + url);
            // The help type is recorded for every intercepted URL before any routing, so help
            // matches the last link followed.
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
            Context context = view.getContext();
            // Returning true keeps the WebView from loading the link itself. A finish link ends
            // payment, an ali-prefixed link starts the parameter fetch, a same-site link is loaded
            // by hand, and any other link is dropped.
            boolean result = true;
            if (url.startsWith("djconnect://payment_finish"))
            {
            	result = dealPaymentCallback(context, url);
            } else if (url.startsWith(ALIPAY_PREFIX)) {
            	// Probes for the ali app before fetching; executeAliParameters decides on its own
            	// when to pay.
            	checkAliInstalled();
            	result = executeAliParameters(context, view, url);
            } else if (Util.isSameSite(url, ChargeDialog.this.url))
            {
                view.loadUrl(url);
            }
            return result;
        }

        /**
         * Ignores url. It dismisses the dialog and the loading dialog, destroys the web view, then
         * reports mOrder as paid if a listener is set, and returns true so the caller blocks the
         * load.
         */
        private boolean dealPaymentCallback(Context context, String url)
        {
        	dismiss();
        	progressDialog.dismiss();
        	
        	webView.destroy();
            
			if (listener != null) {
				listener.onPaymentSuccess(mOrder);
			}
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Builds a message such as "[description:x] [errorCode:-2] [failingUrl:y]", then
            // closes the dialog and passes it to listener.onError.
            String message = "[description:" + description + "] [errorCode:"
                + errorCode + "] [failingUrl:" + failingUrl + "]";
            dismiss();
            listener.onError(new Error(message));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Shows loading for each page start, including the first loadUrl.
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            progressDialog.dismiss();
            // Syncs cookies after each page so the payment site's session is written out.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * On the charge view, a first back press closes like the title back button, without clearing
     * the cache; in help, any back press returns to charge; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result = true;
    	if (mPosition == POSITION_CHARGE) {
    		// A repeat count of 0 ignores the auto-repeats of a held back key.
    		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                dismiss();
                webView.destroy();
				doCloseCallback(getContext());
            }
    		else
                result = super.onKeyDown(keyCode, event);
    	} else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		showChargeView();
    	} else {
    		result = super.onKeyDown(keyCode, event);
    	}
        
        
        return result;
    }

	/**
	 * Reports error 103, user cancelled, only for the payment module; the order number comes from
	 * the shared preference "orderNo", not from mOrder.
	 */
	public void doCloseCallback(Context context)
    {
        if (PAYMENT_MODULE_NAME.equals(moduleName))
        {
            DorrevikError error = new DorrevikError(
                103, "用户取消支付");
            String orderNo = Util.getFromSharedPreferences("orderNo",
                context);
            listener.onPaymentError(error, orderNo);
        } 
    }

    public WebView getWebView()
    {
        return webView;
    }

    void closeProgress()
    {
        try
        {
            // Calling it again is harmless, because the reference is cleared after dismiss.
            if (mProgress != null)
            {
                mProgress.dismiss();
                mProgress = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scans all installed packages for com.alipay.android.app, ignoring case; returns false when
     * none matches.
     */
    public boolean isMobile_spExist()
    {
        PackageManager manager = mContext.getPackageManager();
        List<PackageInfo> pkgList = manager.getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++)
        {
            PackageInfo pI = pkgList.get(i);
            if (pI.packageName.equalsIgnoreCase("com.alipay.android.app"))
                return true;
        }
        return false;
    }

    /**
     * Empty parameters do nothing. When the helper finds no ali app, the parameters are kept so
     * the install receiver can retry; otherwise the payer starts and posts its result to mHandler
     * with what 1.
     */
    private void performPay(String alixPayParameters){
    	if (!TextUtils.isEmpty(alixPayParameters)) {
    		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(mContext);
    		boolean isMobile_spExist = mspHelper.detectMobile_sp();
    		if (!isMobile_spExist) {
    		    mAliPayParameters = alixPayParameters;
    		} else {
    			// if it is exist, start alipay
	    		String orderInfo = alixPayParameters;
				try {
					LogUtil.e(TAG, "performPay, orderInfo = " + orderInfo);
					// start the pay.
					MobileSecurePayer msp = new MobileSecurePayer();
					boolean bRet = msp.pay(orderInfo, mHandler,
							1, (Activity) mContext);
					// A true result means the payer accepted the order; any old progress is closed
					// first so only one is held.
					if (bRet) {
						closeProgress();
						mProgress = BaseHelper.showProgress(mContext, null,
								"正在支付", false, true);
					}
				} catch (Exception ex) {
					// Any exception while starting the payer shows a short toast and does not
					// close the dialog.
					Toast.makeText(mContext, "Failure calling remote service",
							Toast.LENGTH_SHORT).show();
				}
    		}
    	}
    }

    /**
     * On cancel, sends a back key with a null event to the given activity.
     */
    public static class AlixOnCancelListener implements
        DialogInterface.OnCancelListener
    {
        Activity mcontext;

        public AlixOnCancelListener(Activity context)
        {
            mcontext = context;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    /**
     * 检测ali是否已安装
     */
    private void checkAliInstalled()
    {
        // The boolean that detectMobile_sp returns is discarded here.
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
            mContext);

        mspHelper.detectMobile_sp();
    }

    /**
     * 
     * @param context
     * @param view
     * @param url
     * @return 始终返回true
     */
    private boolean executeAliParameters(Context context, WebView view,
            String url) {
		String parameters = url.replace(ALIPAY_PREFIX, "");
		try {
			// Treats each char as an ISO-8859-1 byte and decodes those bytes as UTF-8, rebuilding
			// multi-byte characters that arrived split into single chars; on failure the stripped
			// text is kept.
			parameters = new String(parameters.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// Skips the request while one is in flight, and skips it with no network, so the link does
		// nothing then.
		if (!isGetingAlipayParameters) {
			if (Util.checkNet(context)) {
				isGetingAlipayParameters = true;
				StringBuilder sb = new StringBuilder();
				// With parameters "a=1" the request is the base address, then
				// "?act=getquickpay_alipay&a=1", then whatever UriHelper.getParameters appends.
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
						// A non-empty response is saved; payment starts now only if the ali app is
						// installed, and otherwise the install receiver uses the saved value.
						if (!TextUtils.isEmpty(response)) {
							mAliPayParameters = response;
							if (isMobile_spExist()) {
								performPay(mAliPayParameters);
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						LogUtil.e(TAG, "fail");
						// Failure only clears the flag, so the user can follow the link again.
						isGetingAlipayParameters = false;
					}

					@Override
					public void onFinish() {
						super.onFinish();
						LogUtil.e(TAG, "finish");
						// onFinish also clears the flag after success or failure.
						isGetingAlipayParameters = false;
					}
				});
			}
		}
		
		// Always true, so the WebView never loads the prefixed link.
		return true;
	}

	/**
	 * Reacts only to installs of the ali package. It returns while a request is in flight, since
	 * onSuccess will pay, and otherwise pays with saved parameters if any exist.
	 */
	private BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getDataString(),
					"package:com.alipay.android.app")) {
				if (isGetingAlipayParameters) {
					return;
				}
				if (!TextUtils.isEmpty(mAliPayParameters)) {
					performPay(mAliPayParameters);
				}
			}
		}
	};
}
