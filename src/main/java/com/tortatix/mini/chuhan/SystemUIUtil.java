package com.tortatix.mini.chuhan;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * System dialogs on the game activity.
 */
public class SystemUIUtil {

	/**
	 * Shows an AlertDialog on the game activity's UI thread, since SDK callbacks call it from any
	 * thread. An empty button text leaves that button out.
	 */
	public static void showDialog(final String title, final String message, final String positiveText,
			final DialogInterface.OnClickListener positiveListener, final String negativeText,
			final DialogInterface.OnClickListener negativeListener, final boolean cancelable) {
		// Null until a GameApp has been created, and then the next line throws a
		// NullPointerException.
		final GameApp app = GameApp.getApp();
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setTitle(title);
				builder.setMessage(message);
				if (positiveText != null && positiveText.length() > 0) {
					builder.setPositiveButton(positiveText, positiveListener);
				}
				if (negativeText != null && negativeText.length() > 0) {
					builder.setNegativeButton(negativeText, negativeListener);
				}
				// Not cancelable and both button texts empty leaves a dialog that nothing closes.
				builder.setCancelable(cancelable);
				builder.create().show();
			}
		});
	}
}
