package com.dorrevik.floating;

import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Application class of the channel build; it holds the one LayoutParams of the floating icon's
 * window, so the icon keeps its position while the game runs.
 */
public class MyApplication extends Application {

    /**
     * One shared object: MyFloatView moves the icon by changing x and y here, and Dorrevik reuses
     * its type for the menu.
     */
    private static WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

    static {
        // A window of its own above the game (SYSTEM_ALERT_WINDOW), added through the application
        // context, which has no window token for an application window.
        wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // x and y count from the top-left corner of the screen.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Starts at the top-left; later positions last only as long as the process, since nothing
        // saves them.
        wmParams.x = 0;
        wmParams.y = 0;
        // The icon never takes key focus away from the game.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // RGBA_8888 lets the icon's transparent parts show the game beneath.
        wmParams.format = PixelFormat.RGBA_8888;
    }

    public static WindowManager.LayoutParams getMywmParams() {
        return wmParams;
    }
}
