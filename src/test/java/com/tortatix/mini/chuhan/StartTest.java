package com.tortatix.mini.chuhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.tortatix.mini.chuhan.dorrevik.R;
import com.tortatix.mini.chuhan.dorrevik.chuhan;
import com.tortatix.mini.host.AndroidHost;
import com.tortatix.mini.server.PlatformServer;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ActivityController<chuhan> game;
	private ActivityController<UpdateEngineActivity> update;

	@Before
	public void launch() throws Exception {
		PlatformServer.start(); // its ver.json names the app's own version: no update
		UpdateEngineActivity.RemoveDir(AndroidHost.appDir().getPath());
		game = AndroidHost.launch();
		update = AndroidHost.openStarted(game);
	}

	@After
	public void release() throws Exception {
		AndroidHost.idleUntilFinished(update.get(), null); // the update thread ends within its test
		JniProxy.release(); // the SDK instance lives on in the sandbox otherwise
	}

	@Test
	public void startCopiesAssetsLoadsGameAndReturnsToTheGame() throws Exception {
		assertTrue(AndroidHost.idleUntilFinished(update.get(), null));
		List<String> shown = AndroidHost.texts(update.get().getWindow().getDecorView());
		assertEquals("[1, 1, 100%, , ]", shown.toString());
		File assets = new File(AndroidHost.appDir(), "assets");
		assertTrue(new File(assets, "artres/.version.meta").exists());
		assertEquals("1", new String(Files.readAllBytes(new File(assets, "AppVersionCode.ini").toPath())));
		assertEquals(1, shadowOf(update.get()).getResultCode());

		AndroidHost.returnResult(game, update);
		JniProxy.onLogout(); // reaches the game library that the update screen loaded
		List<ShadowLog.LogItem> native_ = ShadowLog.getLogsForTag("libgame");
		assertEquals("nativeOnLogout()", native_.get(native_.size() - 1).msg);
		Field application = JniProxy.class.getDeclaredField("application");
		application.setAccessible(true);
		assertSame(game.get(), application.get(null));
	}

	@Test
	public void backAsksBeforeExitAndCancelKeepsTheScreen() throws Exception {
		update.get().onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(update.get().getString(R.string.exit_title), shadowOf(exit).getMessage());
		assertEquals(update.get().getString(R.string.exit_confirm), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertTrue(AndroidHost.idleUntilFinished(update.get(), null));
	}

	@Test
	public void resourceNamesMapToTheChannelR() {
		assertEquals(R.string.update_url, game.get().getUpdateResourceId("R.string.update_url"));
		assertEquals(R.id.textViewDownSize, game.get().getUpdateResourceId("R.id.textViewDownSize"));
		assertEquals(0, game.get().getUpdateResourceId("R.string.no_such_name"));
		assertEquals("dorrevik", game.get().getChannelId());
	}
}
