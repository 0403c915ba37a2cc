/*
 * Downloads the APK at AppUpdateManager.m_APKURL in the background and hands it to the system
 * installer. onStartCommand picks the target file, posts a progress notification and starts a
 * worker thread running updateRunnable. The worker writes the file and rejects it unless it
 * carries this app's package name and signing certificates. It then sends one message to
 * updateHandler. The handler turns the result into a final notification and a broadcast with
 * action android.intent.action.UPDATE_RECEIVER, then stops the service; progress uses the same
 * notification id 0 and action while bytes arrive.
 */
package com.tortatix.mini.updateengine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tortatix.mini.chuhan.GameApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class AppUpdateService extends Service {

    /**
     * Set in onStartCommand before the worker starts; the worker and the handler both read them.
     */
    private File updateDir = null;
    private File updateFile = null;

    public static String gamename = "楚汉传奇";
    /* 更新进度条 */
    private NotificationManager updateNotificationManager = null;
    /**
     * One notification object is reused for start, progress and result; each notify with id 0
     * replaces the one shown before.
     */
    private Notification updateNotification = null;
    /* 通知栏跳转Intent */
    private Intent updateIntent = null;
    /**
     * Tapping the notification opens the app's own class until a download completes; after that it
     * opens the installer.
     */
    private PendingIntent updatePendingIntent = null;

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    /**
     * Reads the archive's package name and signatures without installing it. It accepts the file
     * only when the name equals this app's and both signature arrays match element by element in
     * the same order. An unparsable file or a missing installed package gives false.
     */
    private boolean isSignedByThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * One instance serves one download; the constants double as Message.what codes and as the flag
     * extra of the broadcasts.
     */
    public class updateRunnable implements Runnable {

        /**
         * Obtained when the runnable is constructed, which needs updateHandler already set, and
         * sent once from run.
         */
        Message message = updateHandler.obtainMessage();
        public static final int DOWNLOAD_COMPLETE = 0;	//下载完毕
        public static final int DOWNLOAD_FAIL = 1;		//下载失败
        public static final int DOWNLOADING = 2;		//下载中。。。

        /**
         * 下载软件更新包  返回下载量
         */
        public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
            int downloadCount = 0;
            int currentSize = 0;
            long totalSize = 0;
            int updateTotalSize = 0;

            HttpURLConnection httpConnection = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url = new URL(downloadUrl);
                httpConnection = (HttpURLConnection)url.openConnection();
                httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
                if (currentSize > 0) {
                    //设置range的目的是 找到上次停止的位置，方便断点续传
                    httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
                }
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(20000);
                // getContentLength is -1 when the server sends no length, which turns off every
                // progress update below.
                updateTotalSize = httpConnection.getContentLength();
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new Exception("fail!");
                }
                //获取到网络流，下面将网络流保存到文件中
                is = httpConnection.getInputStream();
                fos = new FileOutputStream(saveFile, false);
                byte[] buffer = new byte[1024*4];
                int readsize = 0;
                while ((readsize = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, readsize);
                    totalSize += readsize;

                    //长度已知时：如果downloadCount为0（这是第一次）或者totalSize*100/updateTotalSize - 3 > downloadCount
                    if (updateTotalSize > 0 && (downloadCount == 0	|| (int) (totalSize*100 / updateTotalSize) - 3 > downloadCount)) {
                        downloadCount += 3;
                        //已经下载的百分比
                        String progress=totalSize * 100 / updateTotalSize + "%";

                        // These progress updates run on the worker thread directly, not through
                        // updateHandler.
                        updateNotification.setLatestEventInfo(AppUpdateService.this, "正在下载", progress,updatePendingIntent);
                        updateNotificationManager.notify(0, updateNotification);

                        Intent intent = new Intent();
                        // Progress broadcasts carry flag DOWNLOADING and the percent text in the
                        // progress extra.
                        intent.setAction("android.intent.action.UPDATE_RECEIVER");
                        intent.putExtra("flag", DOWNLOADING);
                        intent.putExtra("progress", progress);
                        sendBroadcast(intent);
                    }
                }
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            return totalSize;
        }

        public void run() {
            // Preset to success; the catch switches it to DOWNLOAD_FAIL before sending, so the
            // handler gets a single outcome.
            message.what = DOWNLOAD_COMPLETE;
            try {
                // Creates the directory and an empty file first so the FileOutputStream can open
                // the path.
                if (!updateDir.exists())
                    updateDir.mkdirs();
                if (!updateFile.exists())
                    updateFile.createNewFile();

                // A zero-byte response counts as failure. A file that fails the signature check is
                // deleted before the failure is reported, so only a checked file reaches the
                // install step.
                if (downloadUpdateFile(AppUpdateManager.m_APKURL, updateFile) > 0) {
                    if (!isSignedByThisApp(updateFile)) {
                        updateFile.delete();
                        throw new Exception("fail!");
                    }
                    updateHandler.sendMessage(message);
                } else {
                    throw new Exception("fail!"); //没有下载到内容
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                message.what = DOWNLOAD_FAIL;
                updateHandler.sendMessage(message);
            }
        }
    }

    /**
     * Built when the service object is constructed on the main thread, so handleMessage runs there
     * rather than on the worker.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case updateRunnable.DOWNLOAD_COMPLETE:
                    /* 更新完了去安装 */
                    Uri uri = Uri.fromFile(updateFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(
                            uri,
                            "application/vnd.android.package-archive");

                    updatePendingIntent = PendingIntent.getActivity(AppUpdateService.this,0, installIntent, 0);
                    updateNotification.defaults = Notification.DEFAULT_SOUND;//铃声提醒
                    updateNotification.setLatestEventInfo(AppUpdateService.this, gamename,"下载完成,点击安装。", updatePendingIntent);
                    updateNotificationManager.notify(0, updateNotification);

                    Intent intent1 = new Intent();
                    intent1.setAction("android.intent.action.UPDATE_RECEIVER");
                    intent1.putExtra("urifile", uri);
                    intent1.putExtra("flag", updateRunnable.DOWNLOAD_COMPLETE);
                    sendBroadcast(intent1);

                    stopSelf();
                    break;
                case updateRunnable.DOWNLOAD_FAIL:
                    // The failure case has no break and continues into default, which stops the
                    // service as well.
                    updateNotification.setLatestEventInfo(AppUpdateService.this, gamename,"下载失败，请重新开启客户端重试！", updatePendingIntent);
                    updateNotificationManager.notify(0, updateNotification);

                    Intent intent2 = new Intent();
                    intent2.setAction("android.intent.action.UPDATE_RECEIVER");
                    intent2.putExtra("flag", updateRunnable.DOWNLOAD_FAIL);
                    sendBroadcast(intent2);
                default:
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /* SD卡存在 放到SD卡 */
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            // External storage is used when mounted; otherwise the relative directory path is used
            // as it stands. The file name is fixed here and does not follow m_DownloadApkName.
            updateDir = new File(Environment.getExternalStorageDirectory(), AppUpdateManager.m_DownloadDir);
            updateFile = new File(updateDir.getPath(),"chuhan.apk");
        }else{/* SD卡不存在 放到内存 */
            updateDir = new File(AppUpdateManager.m_DownloadDir);
            updateFile = new File(updateDir.getPath(),"chuhan.apk");
        }

        /* 设置通知 的显示图标，标题，内容*/
        updateNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        updateNotification = new Notification();

		/* 点击通知时跳转的Intent */
        updateIntent = new Intent(this, GameApp.getApp().getClass());

        /**
         * 使用PendingIntent来包装我们的Intent对象,使其延迟执行
         */
        updatePendingIntent = PendingIntent.getActivity(this,0, updateIntent, 0);
        // The icon id comes from a resource name resolved through GameApp.
        updateNotification.icon =  GameApp.getApp().getUpdateResourceId("R.drawable.icon");
        updateNotification.tickerText = "开始下载";
        updateNotification.setLatestEventInfo(this, gamename, "0%",updatePendingIntent);


        /* 发出通知 */
        updateNotificationManager.notify(0, updateNotification);
        // Each start command creates a new notification and starts a new download thread.
        Thread thread = new Thread(new updateRunnable());
        thread.start();

        return super.onStartCommand(intent, flags, startId);
    }
}
