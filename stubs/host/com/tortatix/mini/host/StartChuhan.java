/*
 * The start: starts the server stand-in (PlatformServer), runs the launcher activity chuhan in
 * Robolectric as Android would (see AndroidHost) and prints what the screens show. Run it with the
 * README's start command.
 */
package com.tortatix.mini.host;

import static org.robolectric.Shadows.shadowOf;

import com.tortatix.mini.chuhan.dorrevik.chuhan;
import com.tortatix.mini.server.PlatformServer;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartChuhan {
	@Test
	public void start() throws Exception {
		PlatformServer.start();
		System.out.println("server: the SDK and update server stand-in answers on 127.0.0.1:80");
		ActivityController<chuhan> game = AndroidHost.launch();
		System.out.println("launcher: " + game.get().getClass().getName() + " started the update screen");
		ActivityController<UpdateEngineActivity> update = AndroidHost.openStarted(game);
		boolean finished = AndroidHost.idleUntilFinished(update.get(), line -> System.out.println(line));
		if (!finished) {
			System.out.println("update screen: still open after " + AndroidHost.TIMEOUT_MS + " ms");
		} else {
			System.out.println("update screen: finished with result " + shadowOf(update.get()).getResultCode());
			AndroidHost.returnResult(game, update);
			System.out.println("game activity: in front, " + game.get().getClass().getSimpleName());
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libgame")) {
			System.out.println("libgame: " + item.msg);
		}
	}
}
