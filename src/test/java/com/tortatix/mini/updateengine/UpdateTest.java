package com.tortatix.mini.updateengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.tortatix.mini.chuhan.JniProxy;
import com.tortatix.mini.chuhan.dorrevik.chuhan;
import com.tortatix.mini.host.AndroidHost;
import com.tortatix.mini.server.PlatformServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The update screen against the server stand-in's update folder: the app's self-update offered, downloaded and
 * checked, or not offered; the game library that it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private ActivityController<UpdateEngineActivity> update;
	// Robolectric's external storage is "removed": the service saves into app/download under the working folder
	private final File apk = new File(AppUpdateManager.m_DownloadDir, "chuhan.apk");

	private void launch(String verJson) throws Exception {
		Files.write(new File(served.getRoot(), "ver.json").toPath(), verJson.getBytes(StandardCharsets.UTF_8));
		Files.copy(new File(System.getProperty("chuhan.server"), "update/chuhan.apk").toPath(), new File(served.getRoot(), "new.apk").toPath());
		PlatformServer.setUpdateFolder(served.getRoot());
		PlatformServer.start();
		UpdateEngineActivity.RemoveDir(AndroidHost.appDir().getPath());
		ActivityController<chuhan> game = AndroidHost.launch();
		update = AndroidHost.openStarted(game);
	}

	@After
	public void release() throws Exception {
		Field thread = UpdateEngineActivity.class.getDeclaredField("m_UpdateThread");
		thread.setAccessible(true);
		((Thread) thread.get(update.get())).join(AndroidHost.TIMEOUT_MS); // it ends within its test
		PlatformServer.setUpdateFolder(null);
		JniProxy.release();
		apk.getParentFile().delete(); // the folders the service made, if empty
		apk.getParentFile().getParentFile().delete();
	}

	@Test
	public void newerVersionDownloadsWithProgressAndAnUnsignedApkFails() throws Exception {
		launch("[{\"verCode\":\"2\",\"apkurl\":\"\",\"apkname\":\"new.apk\"}]");
		assertTrue(AndroidHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件升级", shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notices = (NotificationManager) AndroidHost.startService().get().getSystemService(Context.NOTIFICATION_SERVICE);

		// the download thread's last progress stays in the notification until the main looper takes its end
		long end = System.currentTimeMillis() + AndroidHost.TIMEOUT_MS;
		while (!"100%".equals(notice(notices, Notification.EXTRA_TEXT)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("正在下载 100%", notice(notices, Notification.EXTRA_TITLE) + " " + notice(notices, Notification.EXTRA_TEXT));
		assertTrue(AndroidHost.idleUntil(() -> "下载失败".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals("正在更新，进度：100%", shadowOf((ProgressDialog) progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertEquals("下载失败，请重新开启客户端重试！", notice(notices, Notification.EXTRA_TEXT));
		assertFalse(apk.exists()); // the signature check failed
	}

	@Test
	public void verJsonWithoutApkurlOffersNoUpdateAndTheStartGoesOn() throws Exception {
		launch("[{\"verCode\":\"2\",\"apkname\":\"new.apk\"}]");
		assertTrue(AndroidHost.idleUntilFinished(update.get(), null));
		assertEquals(1, shadowOf(update.get()).getResultCode());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aGameLibraryInSharedStorageIsNotLoaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File shared = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName());
		new File(shared, "artres/lib").mkdirs();
		// resources already current there, so nothing is copied, and a library put beside them
		Files.copy(RuntimeEnvironment.getApplication().getAssets().open("sdxl_assets/artres/.version.meta"), new File(shared, "artres/.version.meta").toPath());
		Files.write(new File(shared, UpdateEngineActivity.vercodefilename).toPath(), "1".getBytes(StandardCharsets.UTF_8));
		Files.copy(new File(System.getProperty("chuhan.libgame")).toPath(), new File(shared, "artres/lib/libgame.so").toPath(), StandardCopyOption.REPLACE_EXISTING);

		launch("[{\"verCode\":\"1\",\"apkurl\":\"\",\"apkname\":\"new.apk\"}]");
		assertTrue(AndroidHost.idleUntilFinished(update.get(), null));
		assertEquals(1, shadowOf(update.get()).getResultCode());
		assertFalse(new File(AndroidHost.appDir(), "minilib/libgame.so").exists()); // the installed library is loaded
	}

	private static String notice(NotificationManager notices, String key) {
		return String.valueOf(shadowOf(notices).getNotification(0).extras.getCharSequence(key));
	}
}
