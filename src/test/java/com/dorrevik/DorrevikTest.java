/*
 * Robolectric tests of the SDK's floating icon and menu, and of the payment and member-centre
 * dialogs when nobody is logged in. A test logs in by saving a UserTO before the game is launched
 * or resumed, because the icon is decided at resume time. It drives the icon with raw touch events
 * and advances the main looper's clock. Every test that launches the game reaches the SDK through
 * dorrevik(), which needs the running activity. The SDK instance is destroyed after each such
 * test.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrevik.floating.FloatingButton;
import com.dorrevik.floating.FloatingButtonGroup;
import com.dorrevik.floating.MyFloatView;
import com.dorrevik.floating.MyMenuView;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.Util;
import com.dorrevik.widget.pay.ReChargeDialog;
import com.tortatix.mini.Views;
import com.tortatix.mini.chuhan.dorrevik.chuhan;
import com.tortatix.mini.host.AndroidHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DorrevikTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This stays null until a test launches the game, and destroySdk checks it before touching the
	 * SDK.
	 */
	private ActivityController<chuhan> game;

	@After
	public void destroySdk() {
		// Without a launched game, dorrevik() would fail on game.get(), so nothing is destroyed.
		if (game != null) {
			dorrevik().destroy();
		}
	}

	@Test
	public void iconShowsOnResumeOnlyWithUserAndGoesOnPause() throws Exception {
		game = AndroidHost.launch();
		// No user has been saved yet, so the launch adds no icon window.
		assertTrue(Views.windows(MyFloatView.class).isEmpty());
		game.pause();
		// The user is saved while the game is paused, so only the following resume can pick the
		// user up.
		logIn();
		game.resume();
		assertEquals(1, Views.windows(MyFloatView.class).size());
		dorrevik().showFloatingMenu();
		// A pause removes both the icon and the open menu.
		game.pause();
		assertTrue(Views.windows(MyFloatView.class).isEmpty());
		assertTrue(Views.windows(MyMenuView.class).isEmpty());
	}

	@Test
	public void confirmedSingleTapOpensMenuAndAnotherClosesIt() throws Exception {
		launchLoggedIn();
		MyFloatView icon = Views.windows(MyFloatView.class).get(0);
		tap(icon);
		// A single tap is confirmed only once the double-tap timeout has passed without a second
		// tap, so the menu cannot be open yet.
		assertTrue("opened before the tap was confirmed", Views.windows(MyMenuView.class).isEmpty());
		idlePastDoubleTap();
		assertEquals(1, Views.windows(MyMenuView.class).size());
		tap(icon);
		idlePastDoubleTap();
		assertTrue(Views.windows(MyMenuView.class).isEmpty());
	}

	@Test
	public void menuRechargeButtonOpensReChargeDialog() throws Exception {
		FloatingButton recharge = openMenu().getLeftButton();
		// The left button of the menu is recharge and the right one is the personal centre.
		assertEquals("充值", caption(recharge));
		recharge.getButton().performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ReChargeDialog);
		assertTrue(Views.windows(MyMenuView.class).isEmpty());
		// its balance request ends here, so that no answer reaches a later test
		assertTrue(AndroidHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
	}

	@Test
	public void menuCentreButtonOpensMemberCentreOfTheUser() throws Exception {
		FloatingButton centre = openMenu().getRightButton();
		assertEquals("个人中心", caption(centre));
		centre.getButton().performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String url = shadowOf(Views.all(dialog.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
		// m42 is the mid saved by logIn, so the page belongs to that user.
		assertTrue(url, url.contains("/open/member/?mid=m42&"));
		assertTrue(Views.windows(MyMenuView.class).isEmpty());
	}

	@Test
	public void openDialogsWithNobodyLoggedInReportOnError() throws Exception {
		game = AndroidHost.launch();
		final List<String> errors = new ArrayList<String>();
		CallbackListener listener = new CallbackListener() {
			@Override
			public void onError(Error error) {
				errors.add(error.getMessage());
			}
		};
		// No user has been saved, so both calls report through onError instead of opening a
		// dialog.
		dorrevik().openPaymentDialog(game.get(), 6f, "乐豆", "1#o1", listener);
		dorrevik().openMemberCenterDialog(game.get(), listener);
		// Idling the main looper first lets any error posted there reach the list before the
		// count.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, errors.size());
		assertNull(ShadowDialog.getLatestDialog());
	}

	private Dorrevik dorrevik() {
		// Each call passes the running activity and the same fixed arguments.
		return Dorrevik.getInstance(game.get(), "mer", "app", "20", "key");
	}

	private void logIn() {
		UserTO user = new UserTO();
		user.mid = "m42";
		user.userName = "liubang";
		user.nickName = "刘邦";
		user.token = "t0k";
		// Util.saveUserTO stores the user that the tests treat as logged in.
		Util.saveUserTO(app, user);
	}

	private void launchLoggedIn() throws Exception {
		logIn();
		game = AndroidHost.launch();
	}

	private FloatingButtonGroup openMenu() throws Exception {
		launchLoggedIn();
		dorrevik().showFloatingMenu();
		return Views.all(Views.windows(MyMenuView.class).get(0), FloatingButtonGroup.class).get(0);
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// The down event is at t and the up event at t + 50 ms, both at (10, 10), which makes a
		// short tap inside the view with no modifier keys.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		// Both events go back to MotionEvent's pool once they have been dispatched.
		down.recycle();
		up.recycle();
	}

	private static void idlePastDoubleTap() {
		// With Android's default double-tap timeout of 300 ms this idles 400 ms, so the pending
		// single-tap confirmation has run by the time the method returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	/** The text under a menu button (its Button is a TextView too, so the caption is the second). */
	private static String caption(FloatingButton button) {
		return Views.all(button, TextView.class).get(1).getText().toString();
	}
}
