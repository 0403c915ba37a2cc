/*
 * Tests the payment paths the native game opens through JniProxy, run against PlatformServer with
 * a logged-in user. Those paths are the purchase dialog, back as a cancel, quick pay through the
 * Alipay payer, and recharge from the floating menu. Outcomes are read from the "ChannelSDK" log
 * tag, the order number from the "orderNo" shared preference, and alerts, toasts and progress
 * dialogs from Robolectric's shadows. Page scripts are imitated by calling the JavaScript bridge
 * from another thread. After each test, the payer's canned answer is cleared, the server is
 * started again and JniProxy is released.
 */
package com.tortatix.mini.chuhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.dorrevik.Dorrevik;
import com.dorrevik.floating.FloatingButtonGroup;
import com.dorrevik.floating.MyMenuView;
import com.dorrevik.reference.ali.MobileSecurePayer;
import com.dorrevik.util.Util;
import com.dorrevik.widget.pay.ChargeDialog;
import com.dorrevik.widget.pay.ReChargeDialog;
import com.tortatix.mini.Views;
import com.tortatix.mini.host.AndroidHost;
import com.tortatix.mini.server.PlatformServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Purchase, recharge balance and quick pay as the game reaches them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	@Before
	public void logInToTheGame() throws Exception {
		SessionTest.startGame();
		SessionTest.logIn("liubang", "hanwang206");
		// 256 is LoginCallbackStatus.ONLINE (0x100) OR-ed with the success status 0.
		assertTrue(AndroidHost.idleUntil(() -> SessionTest.nativeCalls("nativeOnLogined(256)") == 1));
	}

	@After
	public void release() throws Exception {
		// This clears the canned result, so that a later test gets the payer's own answer.
		MobileSecurePayer.setAnswerForTest(null);
		PlatformServer.start(); // again, after the test that restarts it
		JniProxy.release();
	}

	@Test
	public void purchaseShowsTheOrderAndPaymentFinishReportsTheServersOrder() throws Exception {
		ChargeDialog dialog = purchase(8f);
		List<String> shown = texts(dialog);
		// At price 8 the expected texts show the user with mid m1001, a balance of 500 乐豆 and 3.0元
		// to pay.
		assertTrue(shown.toString(), shown.contains("刘邦(m1001)") && shown.contains("500个乐豆") && shown.contains("3.0元"));
		// The parent of the balance text is the clickable info row.
		View info = (View) Views.withText(dialog.getWindow().getDecorView(), "500个乐豆").getParent();
		info.performClick();
		shown = texts(dialog);
		// The first click expands the row to show that the item is worth 800 乐豆 and that 300 乐豆 is
		// the part beyond the balance of 500.
		assertTrue(shown.toString(), shown.contains("元宝 价值800乐豆") && shown.contains("300乐豆"));
		// A second click collapses the row again.
		info.performClick();
		assertFalse(texts(dialog).contains("300乐豆"));
		String page = shadowOf(dialog.getWebView()).getLastLoadedUrl();
		open(dialog.getWebView(), "http://elsewhere.example/"); // off the platform's site: not loaded
		assertEquals(page, shadowOf(dialog.getWebView()).getLastLoadedUrl());
		// The page's scripts reach the dialog through the bridge registered under the name
		// "android".
		ChargeDialog.AndroidBridge bridge = (ChargeDialog.AndroidBridge) shadowOf(dialog.getWebView()).getJavascriptInterface("android");
		script(() -> bridge.showTip("请稍候", 1));
		// showTip, called off the UI thread, ends in a showing ProgressDialog with that message.
		assertTrue(progressShows("请稍候"));

		// The payment_finish URL closes the dialog, and success is logged with the saved order
		// number.
		open(dialog.getWebView(), "djconnect://payment_finish?ok=1");
		assertFalse(dialog.isShowing());
		assertEquals("openPaymentDialog payment success! \n orderNo:" + savedOrder(), lastPlatformLog());
	}

	@Test
	public void backCancelsThePaymentWithTheSavedOrder() throws Exception {
		ChargeDialog dialog = purchase(8f);
		// This sends the key to the dialog itself, as a back press would.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertEquals("openPaymentDialog onPaymentError:103|用户取消支付\n orderNo:" + savedOrder(), lastPlatformLog());
		// The saved order is DJ followed by digits, not the game's "g1", so it comes from the
		// server.
		assertTrue(savedOrder().matches("DJ\\d+")); // the server's
	}

	@Test
	public void quickPayFetchesTheOrderStringAndPaysOnceThePaymentAppIsInstalled() throws Exception {
		ChargeDialog dialog = purchase(8f);
		open(dialog.getWebView(), "http://quickpay_alipay:order_no=" + savedOrder());
		assertTrue(AndroidHost.idleUntil(() -> logged("ChargeDialog", "finish")));
		// The payment app is not installed yet, so no alert has appeared.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.alipay.android.app";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		// Installing the package and sending the broadcast makes the pending quick pay run.
		installed();
		// With no canned answer, the payer returns status 6001, user cancelled, which the alert
		// reports.
		assertEquals("支付失败。交易状态码:6001", alertMessage());
		// The logged result carries the saved order, the item, total_fee 8.0 and the buyer m1001.
		assertTrue(logged("ChargeDialog", "resultStatus={6001};memo={用户取消};result={out_trade_no=\"" + savedOrder()
				+ "\"&subject=\"元宝\"&total_fee=\"8.0\"&buyer_id=\"m1001\"}"));

		// A 9000 answer whose sign is "x" is reported as tampered order data, so the dialog stays
		// open and no success is logged.
		MobileSecurePayer.setAnswerForTest("resultStatus={9000};memo={};result={out_trade_no=\"" + savedOrder() + "\"&sign=\"x\"}");
		installed();
		assertEquals("您的订单信息已被非法篡改。", alertMessage());
		assertTrue(dialog.isShowing());
		assertFalse(lastPlatformLog().startsWith("openPaymentDialog payment success!"));
	}

	@Test
	public void rechargeFromTheMenuShowsTheServersBalanceOrItsRefusal() throws Exception {
		ReChargeDialog dialog = (ReChargeDialog) recharge();
		// The balance arrives from the server asynchronously, so the test waits for the text.
		assertTrue(AndroidHost.idleUntil(() -> texts(dialog).contains("500个乐豆")));
		WebView web = dialog.getWebView();
		String page = "http://connect.platform.example/open/pay/alipaywap_feed.do";
		open(web, page);
		open(web, "http://elsewhere.example/");
		// A URL off the platform's site is not loaded, so the last loaded URL is still the
		// platform page.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		ReChargeDialog.AndroidBridge bridge = (ReChargeDialog.AndroidBridge) shadowOf(web).getJavascriptInterface("android");
		// Both calls run on one bridge thread, in the same order a page's script would use.
		script(() -> {
			bridge.showTip("请稍候", 1);
			bridge.closeDialog(); // at the end of a payment
		});
		assertTrue(progressShows("请稍候"));
		assertFalse(dialog.isShowing());
		PlatformServer.stop(); // a restarted server knows no session
		PlatformServer.start();
		recharge();
		assertTrue(AndroidHost.idleUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
	}

	private static ChargeDialog purchase(float price) throws InterruptedException {
		// The arguments are order "g1", item 7 "元宝", count 1, the price, service 20, pay type
		// "alipay", role "韩信" with id "r9", and rate "100".
		JniProxy.purchase("g1", 7, "元宝", 1, price, 20, "alipay", "韩信", "r9", "100");
		assertTrue(AndroidHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ChargeDialog));
		return (ChargeDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the floating menu and presses its recharge button; the dialog it opens. */
	private static Dialog recharge() {
		// Only nulls are passed, so this depends on the SDK instance that the game's start has
		// already made.
		Dorrevik.getInstance(null, null, null, null, null).showFloatingMenu();
		Views.all(Views.windows(MyMenuView.class).get(0), FloatingButtonGroup.class).get(0).getLeftButton().getButton().performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** The package-added broadcast that Android sends once the payment app is installed. */
	private static void installed() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alipay.android.app")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void open(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the page's bridge as its script does, on another thread (the WebView's bridge thread). */
	private static void script(Runnable calls) throws InterruptedException {
		Thread bridge = new Thread(calls);
		bridge.start();
		// join makes the bridge calls finish before the idle, so anything they posted to the main
		// thread then runs.
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean progressShows(String message) {
		// A shown ProgressDialog that has since been dismissed does not count.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()
				&& message.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())));
	}

	private static List<String> texts(Dialog dialog) {
		return AndroidHost.texts(dialog.getWindow().getDecorView());
	}

	private static String savedOrder() {
		return Util.getFromSharedPreferences("orderNo", RuntimeEnvironment.getApplication());
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This returns "" when no alert has been shown, so assertEquals reports a mismatch instead
		// of throwing.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
	}

	private static String lastPlatformLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ChannelSDK");
		// This is the most recent "ChannelSDK" message, and it throws if nothing has been logged
		// under that tag.
		return logs.get(logs.size() - 1).msg;
	}
}
