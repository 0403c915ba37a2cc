/*
 * Checks whether a newer build of the app is published. It reads the installed versionCode from
 * PackageManager, then fetches a JSON array from a version file on the update server. It keeps the
 * first entry's verCode and the APK download address in static fields. hasNewVersion runs the
 * local lookup, then the server fetch, then compares the two numbers. The download service later
 * reads m_APKURL, so the check must run first for a download to use the server's address instead
 * of the default.
 */
package com.tortatix.mini.updateengine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tortatix.mini.chuhan.GameApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateManager {
    /**
     * Cached installed versionCode; it stays at its previous value when a lookup through
     * getLocalVersion fails, and is 0 until the first success.
     */
    private static int m_LocalVersion = 0;	//本地版本
    /**
     * Set from verCode, or -1 after a parse failure. It is left unchanged when the server can't be
     * reached, so an untouched 0 never beats an installed versionCode of 1 or more.
     */
    private static int m_ServerVersion = 0;//服务器版本
    /**
     * Default only: getServerVersion replaces UPDATE_URL and VER_NAME from string resources on
     * every call, and the version file is fetched from their concatenation.
     */
    public static String UPDATE_URL = "http://172.16.0.88/mini/home/android/173/app/";//默认，先将外网地址获取到才用

    /**
     * Address the download service fetches; it is replaced only when the server's entry gives a
     * non-empty apkname or apkurl.
     */
    public static String m_APKURL = "http://172.16.0.88/mini/home/android/173/app/chuhan.apk";//默认
    public static String VER_NAME = "ver.json";                     //服务器端版本文件名

    public static String m_DownloadDir = "app/download";		// 缓存目录
    public static String m_DownloadApkName = "chuhan.apk";		// app的缓存文件名

    /*
     * 获取服务器版本信息。格式如下(目前只支持Json)：
     * [{"verCode":"2","apkurl":"http://www.baidu.com/cc.apk","apkname":"bb.apk"}]
     * */
    /**
     * 获取服务器版本信息
     * @return: false表示版本信息解析失败；获取失败时也返回true（不代表有新版本）
     */
    private static boolean getServerVersion() {
        UPDATE_URL=GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.update_url"));
        VER_NAME=GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.verfile_name"));
        HttpURLConnection httpConnection = null;

        try {
            URL url = new URL(UPDATE_URL + VER_NAME);
            httpConnection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10 seconds, so an unreachable server ends the check with an
            // IOException after about that long, and the check reports no update.
            httpConnection.setConnectTimeout(1000 * 10);
            httpConnection.setReadTimeout(1000 * 10);

            // 服务器或者网络在中途出现问题导致无法访问服务器，会返回错误代码
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 lands in the generic catch below and the method still returns true. Other
                // error statuses make getInputStream throw an IOException, with the same result.
                throw new Exception("fail!");
            } else {
                InputStream is = httpConnection.getInputStream();
                // The body is decoded as GBK, one character at a time, and concatenated before
                // JSON parsing.
                InputStreamReader reader = new InputStreamReader(is, "gbk");
                String out = "";
                int data;
                while ((data = reader.read()) != -1) {
                    out += (char) data;
                }
                // JSON String解析
                JSONArray array = new JSONArray(out);
                // Only the first element is read; an empty array leaves every field unchanged and
                // returns true.
                if (array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);
                    // getString throws when a key is absent, so an entry missing verCode, apkname
                    // or apkurl ends in the -1/false branch; a non-numeric verCode does the same
                    // through parseInt.
                    try {
                        //更新最新的服务版本
                        m_ServerVersion = Integer.parseInt(obj.getString("verCode"));

                        //判断json文件中的apkname是否为空，如果不为空则和服务器url拼接从自动更新服务器上下载
                        //在判断json文件中的apkurl是否为空，如果不为空从新的url下载，没有办法只有根据自身的server（UPDATE_URL）更新
                        m_DownloadApkName = obj.getString("apkname");
                        //apkurl优于apkname
                        if(m_DownloadApkName!=null&& !m_DownloadApkName.equals(""))
                            m_APKURL = UPDATE_URL+m_DownloadApkName;
                        // Example: apkname "b.apk" first gives UPDATE_URL + "b.apk"; a non-empty
                        // apkurl then replaces that, so apkurl wins when both are set.
                        String apkurl = obj.getString("apkurl");
                        if (apkurl != null && !apkurl.equals(""))
                            m_APKURL = apkurl;
                    } catch (Exception e) {
                        e.printStackTrace();
                        //解析失败，不知道有没有新版，不更新
                        m_ServerVersion = -1;
                        return false;
                    }

                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            // A body that isn't a JSON array makes hasNewVersion return false.
            e.printStackTrace();
            //解析失败，不知道有没有新版，不更新
            m_ServerVersion = -1;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            // Runs on every path, including the early returns inside the try.
            if(httpConnection!=null)
                httpConnection.disconnect();
        }
        //获取失败，为了第一次通过，无法判断是否有新版，默认没有新版
        return true;
    }

    /**
     * 获取本地版本
     *
     * @return int 当前版本信息
     */
    public static int LocalVersion(Context context) {
        try {
            // Unlike getLocalVersion, this resets the cached value to 0 on failure and returns the
            // number itself.
            m_LocalVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            m_LocalVersion = 0;
            e.printStackTrace();
        }

        return m_LocalVersion;
    }

    /**
     * Always returns true, so within hasNewVersion it only refreshes m_LocalVersion; on failure
     * the previous value stays.
     */
    public static boolean getLocalVersion(Context context) {
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            m_LocalVersion = packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Example: local 3 and server verCode 4 give true. A failed fetch leaves the server value as
     * it was, so with 0 the result is false. This call performs blocking network I/O.
     */
    public static boolean hasNewVersion(Context context) {
        //获取服务器上该应用的最新版本号m_ServerVersion才有值
        //比较本地版本和服务器版本才有意义
        return getLocalVersion(context) && getServerVersion() && m_ServerVersion > m_LocalVersion;
    }
}
