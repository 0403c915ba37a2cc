package com.tortatix.mini.chuhan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tortatix.mini.updateengine.UpdateEngineActivity;

/**
 * The game activity: it sets up the channel SDK, then runs the update screen, which loads the
 * game library and hands result 1 back when the game may start.
 */
public abstract class GameApp extends Activity {
	private static final String TAG = "GameApp";
	private static final int REQUEST_UPDATE_ENGINE = 1;
	/** The result UpdateEngineActivity.enterGame sets once the game library is loaded. */
	private static final int RESULT_GAME_LOADED = 1;

	private static GameApp app;

	public static GameApp getApp() {
		return app;
	}

	protected abstract GameAppInitType initializeSDK();

	/** The R class whose names the update screen looks up; a channel build gives its own. */
	protected Class<?> getUpdateResourceClass() {
		return com.tortatix.mini.chuhan.common.R.class;
	}

	/**
	 * "R.string.update_url" -> the int field update_url of the nested class string of
	 * getUpdateResourceClass(); 0 where there is none.
	 */
	public int getUpdateResourceId(String name) {
		// Expects the form R.type.name; a name with fewer than three dot-separated parts throws at
		// parts[1] or parts[2].
		String[] parts = name.split("\\.");
		for (Class<?> type : getUpdateResourceClass().getClasses()) {
			if (type.getSimpleName().equals(parts[1])) {
				try {
					return type.getField(parts[2]).getInt(null);
				} catch (Exception e) {
					// A matching class without that field, or a field that isn't a static int,
					// ends the search and gives 0.
					break;
				}
			}
		}
		Log.e(TAG, "no resource " + name);
		return 0;
	}

	public String getChannelId() {
		// getString(0) throws Resources.NotFoundException, so the channel id string has to exist
		// in the resource class.
		return getString(getUpdateResourceId("R.string.chuhan_channel_id"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initializeSDK runs, so anything it reaches can already use getApp().
		app = this;
		// Any other init type, or a disabled update engine, leaves the update screen unopened
		// here.
		if (initializeSDK() == GameAppInitType.INIT_DIRECTLY && UpdateEngineActivity.UPDATEENGINE_ENABLED) {
			startActivityForResult(new Intent(this, UpdateEngineActivity.class), REQUEST_UPDATE_ENGINE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result leaves JniProxy on whatever activity it had.
		if (requestCode == REQUEST_UPDATE_ENGINE && resultCode == RESULT_GAME_LOADED) {
			// The update screen is finished: platform calls run on the game activity again.
			JniProxy.setActivity(this);
			Log.d(TAG, "game library loaded, the game runs");
		}
	}
}
