/*
 * Robolectric tests of ChargeDialog's help panel and back button, and of ReChargeDialog closing on
 * a member-centre result. setUp launches the host activity and saves a logged-in user, and each
 * test then drives a dialog's WebView by feeding URLs to its WebViewClient. Listener records what
 * the dialogs report, and the assertions read those fields. After each test, JniProxy.release
 * clears the SDK instance.
 */
package com.dorrevik.widget.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.dorrevik.CallbackListener;
import com.dorrevik.DorrevikError;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.Util;
import com.tortatix.mini.Views;
import com.tortatix.mini.chuhan.JniProxy;
import com.tortatix.mini.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChargeDialogTest {
	private Activity activity;
	private final Listener listener = new Listener();

	/**
	 * error keeps the last DorrevikError passed to onPaymentError, and succeeded turns true on
	 * onPaymentSuccess.
	 */
	static class Listener extends CallbackListener {
		DorrevikError error;
		boolean succeeded;

		@Override
		public void onPaymentError(DorrevikError e, String orderNo) {
			error = e;
		}

		@Override
		public void onPaymentSuccess(String orderNo) {
			succeeded = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		activity = AndroidHost.launch().get();
		UserTO user = new UserTO();
		user.mid = "m7";
		user.nickName = "阿飞";
		user.token = "tk";
		Util.saveUserTO(activity, user);
	}

	@After
	public void release() {
		JniProxy.release(); // the SDK instance lives on in the sandbox otherwise
	}

	private ChargeDialog show(String module) {
		// The dialog loads about:blank, with order "O1", price 6.0 and item "元宝", and reports to
		// the shared listener.
		ChargeDialog dialog = new ChargeDialog(activity, "about:blank", module, "O1", 6.0f, 100, "元宝", listener);
		dialog.show();
		idle();
		return dialog;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Dialog d, String text) {
		Views.withText(d.getWindow().getDecorView(), text).performClick();
		idle();
	}

	private static void open(WebView web, String url) {
		// This calls the client as the WebView would for a navigation, then idles the main looper
		// so that whatever the dialog posts in answer runs.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		idle();
	}

	@Test
	public void helpFollowsLastPage() {
		ChargeDialog dialog = show(ChargeDialog.PAYMENT_MODULE_NAME);
		WebView web = dialog.getWebView();
		ExpandableListView help = Views.all(dialog.getWindow().getDecorView(), ExpandableListView.class).get(0);

		// After an alipaywap_feed page, help opens on group 2 alone and hides the web view.
		open(web, "http://connect.platform.example/x/alipaywap_feed.do");
		click(dialog, "帮助");
		assertTrue(help.isShown());
		assertTrue(help.isGroupExpanded(2));
		assertFalse(help.isGroupExpanded(0));
		assertEquals(View.GONE, web.getVisibility());

		// Back from the help panel returns to the page and leaves the dialog open.
		click(dialog, "返回");
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertFalse(help.isShown());

		// After a list.do page, help opens on group 0 instead, so the group follows the last URL.
		open(web, "http://connect.platform.example/x/list.do");
		click(dialog, "帮助");
		assertTrue(help.isShown());
		assertTrue(help.isGroupExpanded(0));
		assertFalse(help.isGroupExpanded(2));
	}

	@Test
	public void backOutsideThePaymentModuleReportsNoCancel() {
		ChargeDialog other = show("OTHER_MODULE");
		// Outside PAYMENT_MODULE_NAME, back only closes the dialog, and the listener gets no
		// error.
		click(other, "返回");
		assertFalse(other.isShowing());
		assertNull(listener.error);
	}

	@Test
	public void reChargeClosesOnMemberCenterResult() throws Exception {
		ReChargeDialog dialog = new ReChargeDialog(activity, "about:blank", listener);
		dialog.show();
		idle();
		// A djmembercenter result URL closes the recharge dialog and reports success.
		open(dialog.getWebView(), "djmembercenter://result?ok=1");
		assertFalse(dialog.isShowing());
		assertTrue(listener.succeeded);
		assertTrue(AndroidHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null)); // the balance request has ended
	}
}
