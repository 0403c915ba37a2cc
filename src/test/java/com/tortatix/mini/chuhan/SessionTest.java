/*
 * Tests of login, session data, logout and the platform centre, called the way the native game
 * calls them through JniProxy, against PlatformServer. startGame starts the server and launches
 * the game. It then runs the UpdateEngineActivity the game started until it finishes and returns
 * its result to the game, so the game activity ends up in front. Native callbacks are counted from
 * messages under the "libgame" log tag. PayTest reuses startGame, logIn and nativeCalls.
 */
package com.tortatix.mini.chuhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.dorrevik.Dorrevik;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.data.ResModel;
import com.dorrevik.data.UriHelper;
import com.dorrevik.to.OrderTO;
import com.dorrevik.to.ResTO;
import com.tortatix.mini.Views;
import com.tortatix.mini.chuhan.dorrevik.chuhan;
import com.tortatix.mini.host.AndroidHost;
import com.tortatix.mini.server.PlatformServer;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Login, session and logout as the native game calls them through JniProxy, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private ActivityController<chuhan> game;

	@Before
	public void setUp() throws Exception {
		game = startGame();
	}

	/** Starts the server and the whole start, and brings the game to the front. */
	static ActivityController<chuhan> startGame() throws Exception {
		PlatformServer.start();
		ActivityController<chuhan> game = AndroidHost.launch();
		ActivityController<UpdateEngineActivity> update = AndroidHost.openStarted(game);
		// The update screen must finish before its result can go back to the game.
		assertTrue(AndroidHost.idleUntilFinished(update.get(), null));
		// GameApp.onActivityResult handles this result, and on result 1 it makes JniProxy work on
		// the game activity again.
		AndroidHost.returnResult(game, update);
		return game;
	}

	@After
	public void release() throws Exception {
		PlatformServer.start(); // again, after the test that stops it
		JniProxy.release();
	}

	@Test
	public void loginReportsOnlineThenOneAutoLoginAndShowsTheIcon() throws Exception {
		logIn("liubang", "hanwang206");
		// 256 is ONLINE (0x100) OR-ed with the success status 0.
		assertTrue(AndroidHost.idleUntil(() -> nativeCalls("nativeOnLogined(256)") == 1));
		assertTrue(JniProxy.isLogined());
		assertEquals("刘邦", JniProxy.getUserName());
		assertEquals("m1001", JniProxy.getUserID());
		JniProxy.autoLogin();
		JniProxy.autoLogin();
		// 768 is ONLINE | AUTOLOGIN (0x100 | 0x200). Two autoLogin calls still produce it only
		// once.
		assertEquals(1, nativeCalls("nativeOnLogined(768)"));
		assertTrue(Dorrevik.getInstance(game.get(), null, null, null, null).isShowingFloatingButton());
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndTheGameCanLogInAgain() throws Exception {
		logIn("liubang", "wrong");
		// A wrong password titles the alert "登录失败" and reports the failure status 2 once.
		assertTrue(AndroidHost.idleUntil(() -> alertTitle().equals("登录失败")));
		assertEquals(1, nativeCalls("nativeOnLogined(2)"));
		assertFalse(JniProxy.isLogined());
		// The same panel flow then logs in, so the failed attempt left nothing in the way.
		logIn("liubang", "hanwang206");
		assertTrue(AndroidHost.idleUntil(() -> nativeCalls("nativeOnLogined(256)") == 1));
	}

	@Test
	public void noServerAnsweringShowsLoginException() throws Exception {
		PlatformServer.stop();
		logIn("liubang", "hanwang206");
		// With no server answering, the alert title is "登录异常" instead, and the status is still 2.
		assertTrue(AndroidHost.idleUntil(() -> alertTitle().equals("登录异常")));
		assertEquals(1, nativeCalls("nativeOnLogined(2)"));
	}

	@Test
	public void logoutForgetsTheSessionAndTheServerRefusesItsToken() throws Exception {
		logIn("liubang", "hanwang206");
		assertTrue(AndroidHost.idleUntil(() -> nativeCalls("nativeOnLogined(256)") == 1));
		String mid = JniProxy.getUserID(), token = JniProxy.getSessionId();
		// The token is checked against the server first, which answers with the balance of 500.
		assertEquals(500, ((OrderTO) wallet(mid, token)).walletMoney);
		JniProxy.logoutPlatform();
		assertFalse(JniProxy.isLogined());
		// All three getters return empty strings after logout.
		assertEquals("||", JniProxy.getSessionId() + "|" + JniProxy.getUserName() + "|" + JniProxy.getUserID());
		// The test waits for the logout to finish before it asks the server about the old token.
		assertTrue(AndroidHost.idleUntil(() -> ShadowLog.getLogsForTag("ChannelSDK").stream().anyMatch(l -> l.msg.equals("logout success!!"))));
		// The server now refuses that token with errorCode 1002.
		assertEquals(1002, wallet(mid, token).errorCode);
	}

	@Test
	public void platformCentreOpensTheMemberPageOfTheUser() throws Exception {
		logIn("liubang", "hanwang206");
		assertTrue(AndroidHost.idleUntil(() -> nativeCalls("nativeOnLogined(256)") == 1));
		JniProxy.enterPlatformCenter();
		View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String url = shadowOf(Views.all(page, WebView.class).get(0)).getLastLoadedUrl();
		// The URL carries the session's mid and token.
		assertTrue(url, url.contains("/open/member/?mid=m1001&token=" + JniProxy.getSessionId() + "&"));
	}

	/** Asks for the login panel as the game does, fills it in and presses its button. */
	static void logIn(String account, String password) {
		JniProxy.login();
		// The idle lets the login panel show before its views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		List<EditText> fields = Views.all(panel, EditText.class);
		// The first EditText is the account, the second is the password, and the first Button
		// submits them.
		fields.get(0).setText(account);
		fields.get(1).setText(password);
		Views.all(panel, Button.class).get(0).performClick();
	}

	static long nativeCalls(String call) {
		// The tests count native calls by the "libgame" log messages that equal the call text.
		return ShadowLog.getLogsForTag("libgame").stream().filter(l -> l.msg.equals(call)).count();
	}

	private static String alertTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This returns "" while there is no alert, so the equals checks inside idleUntil never see
		// null.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** The server's answer to a wallet request, through the SDK's own ResModel. */
	private static ResTO wallet(String mid, String token) throws InterruptedException {
		// The answer goes in a one-element array, so that the anonymous callback can set it.
		final ResTO[] answer = {null};
		new ResModel(UriHelper.getWallerMoneyUri(mid, token), false, new DataCallback<ResTO>() {
			@Override
			public void onSuccess(ResTO result) {
				answer[0] = result;
			}

			@Override
			public void onFailure(Throwable e) {
			}
		}).load();
		assertTrue(AndroidHost.idleUntil(() -> answer[0] != null));
		return answer[0];
	}
}
