/*
 * Static helpers shared by the SDK. They scale sizes from a 960x640 landscape design to the
 * current screen, and look up colors and drawables by resource name in the host package. They also
 * store the logged-in user in the private preferences file, which serves as the SDK's login state:
 * getUserTO returns null unless a token is stored, saveUserTO(null) clears it, and Dorrevik reads
 * it before each request that needs mid and token. The file also holds single keys for other
 * callers, such as the order number.
 */
package com.dorrevik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.dorrevik.to.UserTO;

/**
 * Screen scaling, resources by name, the saved user and small preference helpers.
 */
public class Util {
    /**
     * 设计稿尺寸（横屏 960x640）
     */
    private static final float DESIGN_WIDTH = 960f;
    private static final float DESIGN_HEIGHT = 640f;

    /**
     * SharedPreferences 文件名
     */
    private static final String PREFERENCES_NAME = "dorrevik";

    private static final String KEY_MID = "mid";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_NICK_NAME = "nickName";
    private static final String KEY_TOKEN = "token";

    /**
     * 设计稿上的像素换算成当前屏幕的像素
     */
    public static int getInt(Context context, int designPx) {
        // For example, on a 1920x1080 screen the scale is 1.6875, so 15 design pixels become
        // round(25.3125) = 25 px.
        return Math.round(designPx * getScale(context));
    }

    /**
     * 设计稿上的字号（像素）换算成当前屏幕的 sp，供 TextView.setTextSize 使用
     */
    public static int getTextSize(Context context, int designPx) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dividing by scaledDensity gives sp, which setTextSize expects: 24 design pixels at scale
        // 1.6875 with scaledDensity 3 give 40.5 / 3 = 13.5, which rounds to 14.
        return Math.round(designPx * getScale(context) / dm.scaledDensity);
    }

    /**
     * Design is landscape, so the long side is held against 960 and the short one against 640;
     * the smaller ratio keeps the whole design on screen.
     */
    private static float getScale(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // On a 1920x1080 screen the ratios are 2.0 and 1.6875, so 1.6875 is used and the design's
        // 640 height exactly fills the 1080 side; on 1280x720 the result is 1.125.
        return Math.min(longSide / DESIGN_WIDTH, shortSide / DESIGN_HEIGHT);
    }

    public static int getColor(Context context, String name) {
        // getIdentifier returns 0 when the package has no color of that name.
        int id = context.getResources().getIdentifier(name, "color",
                context.getPackageName());
        return context.getResources().getColor(id);
    }

    /**
     * Returns 0 when no drawable of that name exists.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    /**
     * @return 当前登录的用户，没有登录时为 null
     */
    public static UserTO getUserTO(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String token = sp.getString(KEY_TOKEN, null);
        // Only the token decides whether a user exists; mid and the names may still be null.
        if (token == null) {
            return null;
        }
        UserTO user = new UserTO();
        user.mid = sp.getString(KEY_MID, null);
        user.userName = sp.getString(KEY_USER_NAME, null);
        user.nickName = sp.getString(KEY_NICK_NAME, null);
        user.token = token;
        return user;
    }

    /**
     * 保存登录的用户；传 null 时清除
     */
    public static void saveUserTO(Context context, UserTO user) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Only the four user keys are removed, so other keys in the file, such as "orderNo",
        // survive logout.
        if (user == null) {
            editor.remove(KEY_MID);
            editor.remove(KEY_USER_NAME);
            editor.remove(KEY_NICK_NAME);
            editor.remove(KEY_TOKEN);
        } else {
            editor.putString(KEY_MID, user.mid);
            editor.putString(KEY_USER_NAME, user.userName);
            editor.putString(KEY_NICK_NAME, user.nickName);
            editor.putString(KEY_TOKEN, user.token);
        }
        // commit writes to disk before returning; its boolean result is not checked.
        editor.commit();
    }

    public static String getFromSharedPreferences(String key, Context context) {
        return getSharedPreferences(context).getString(key, null);
    }

    public static void saveToSharedPreferences(String key, String value, Context context) {
        getSharedPreferences(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 当前是否有可用的网络连接
     */
    public static boolean checkNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * 支付、充值框只在自己的站点内跳转，其他网页拿不到android接口
     * @return url 是否是 siteUrl 所在站点（同一主机，http 或 https）的网页
     */
    public static boolean isSameSite(String url, String siteUrl) {
        Uri page = Uri.parse(url);
        String host = Uri.parse(siteUrl).getHost();
        return host != null && host.equals(page.getHost())
                && ("http".equals(page.getScheme()) || "https".equals(page.getScheme()));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
