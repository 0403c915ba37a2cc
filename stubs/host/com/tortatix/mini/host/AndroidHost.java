/*
 * Stand-in for the Android host (the system that installs and launches the app), which is not
 * rebuilt here: under Robolectric it does the host's part and no more. It puts libgame.so where
 * Android installs an APK's native libraries, starts the launcher activity, follows the activity
 * that it starts for a result, idles the main looper while the update thread works, hands the
 * result back to the game activity and runs a service that the app starts.
 */
package com.tortatix.mini.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tortatix.mini.Views;
import com.tortatix.mini.chuhan.dorrevik.chuhan;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class AndroidHost {
	public static final long TIMEOUT_MS = 20000;

	/** The app's private folder, as UpdateEngineActivity.getAppPrivateDir names it. */
	public static File appDir() {
		return new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Installs libgame.so into the app's native library folder and starts the launcher activity. */
	public static ActivityController<chuhan> launch() throws Exception {
		File lib = new File(appDir(), "lib/libgame.so");
		lib.getParentFile().mkdirs();
		Files.copy(new File(System.getProperty("chuhan.libgame")).toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return Robolectric.buildActivity(chuhan.class).setup();
	}

	/** Opens the activity that the game started for a result: the update screen. */
	public static ActivityController<UpdateEngineActivity> openStarted(ActivityController<chuhan> game) {
		ShadowActivity.IntentForResult started = shadowOf(game.get()).peekNextStartedActivityForResult();
		game.pause();
		return Robolectric.buildActivity(UpdateEngineActivity.class, started.intent).setup();
	}

	/** Runs the service that the app asked to start next (Robolectric's startService only records it). */
	public static ServiceController<? extends Service> startService() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		return Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/** Idles the main looper until the condition holds or the time is up; true if it holds. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Idles the main looper until the activity finishes or the time is up; true if it finished. */
	public static boolean idleUntilFinished(final Activity activity, final Printer printer) throws InterruptedException {
		final String[] shown = {null};
		return idleUntil(() -> {
			String now = String.join(" | ", texts(activity.getWindow().getDecorView()));
			if (printer != null && !now.equals(shown[0])) {
				printer.print("update screen: " + now);
			}
			shown[0] = now;
			return activity.isFinishing();
		});
	}

	/** Hands the finished activity's result back to the game activity, which comes to the front. */
	public static void returnResult(ActivityController<chuhan> game, ActivityController<? extends Activity> screen) {
		ShadowActivity shadow = shadowOf(screen.get());
		ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
		shadowOf(game.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		screen.pause().stop().destroy();
		game.resume();
	}

	/** The texts of the visible TextViews under a view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		for (TextView text : Views.all(view, TextView.class)) {
			if (text.getVisibility() == View.VISIBLE) {
				out.add(text.getText().toString());
			}
		}
		return out;
	}

	public interface Printer {
		void print(String line);
	}
}
