/*
 * Runs the start-up update flow: it checks for a newer app package, copies bundled game assets to
 * a working folder, starts a native resource update, then loads the game library and finishes.
 * onCreate registers a broadcast receiver, binds the views and builds a main-thread Handler before
 * StartUpdate launches a worker thread. The worker thread reports progress only through the static
 * Notify helpers, which post Messages to that Handler so every view change and dialog runs on the
 * UI thread. The package name and the Handler are static and set in onCreate, so the static path
 * and notify helpers depend on onCreate having run first.
 */
package com.tortatix.mini.updateengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortatix.mini.chuhan.GameApp;
import com.tortatix.mini.chuhan.JniProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UpdateEngineActivity extends Activity {

	public static final boolean UPDATEENGINE_ENABLED = true;

	/**
	 * Message codes read by the handler in onCreate: MSG, START, LOCALVERSION, LATESTVERSION,
	 * DOWNLOADSIZE and DOWNLOADTOOLARGE carry text in obj, STEP carries a percent in arg1, and
	 * END, DOWNLOADEND and FAIL carry no data.
	 */
	public static final int UPDATE_ENGINE_NOTIFY_MSG = 1;
	public static final int UPDATE_ENGINE_NOTIFY_START = 2;
	public static final int UPDATE_ENGINE_NOTIFY_END = 3;
	public static final int UPDATE_ENGINE_NOTIFY_STEP = 4;
	public static final int UPDATE_ENGINE_NOTIFY_LOCALVERSION = 5;
	public static final int UPDATE_ENGINE_NOTIFY_LATESTVERSION = 6;
	public static final int UPDATE_ENGINE_NOTIFY_DOWNLOADSIZE = 7;
	public static final int UPDATE_ENGINE_NOTIFY_DOWNLOADEND = 8;
	public static final int UPDATE_ENGINE_NOTIFY_DOWNLOADTOOLARGE = 9;
	public static final int UPDATE_ENGINE_NOTIFY_FAIL = 10;

	/**
	 * Progress state for one asset copy pass: m_FilesCount is the denominator from
	 * CountAssetsWithoutVersion, m_CopyCount counts copied files, and m_CopyFailed decides whether
	 * version files and the version code are written afterwards.
	 */
	private int m_FilesCount = 0;
	private int m_CopyCount = 0;
	private boolean m_CopyFailed = false;
	/**
	 * Static so the static Notify helpers can post to it. It is created on the main thread in
	 * onCreate, so any notify call made before then has no handler to post to.
	 */
	private static Handler m_UpdateHandler;
	/**
	 * Set in onCreate. getAssetsOutDir and getAppPrivateDir build every path from it.
	 */
	private static String m_PackageName;
	public static final String TAG = "UpdateEngine";
	private TextView m_UpdateInfo;
	private TextView m_Percent;
	private TextView m_DownloadSize;
	private TextView m_CurVer;
	private TextView m_NewVer;
	private TextView m_CopyTip;
	private LinearLayout containerCurrent;
	private LinearLayout containerNew;
	private LinearLayout containerProgress;

	private Thread m_UpdateThread;

	/**
	 * The result is compared with the asset's version in needToCopyNewRes, where a -1 on both
	 * sides also forces a copy.
	 */
	private static native int getDocResVersion(String path);

	/**
	 * nativeStartResourceUpdate runs on the worker thread after the asset copy.
	 * nativeContinueResourceUpdate runs when the user accepts the large-download dialog.
	 */
	public static native void nativeStartResourceUpdate();

	public static native void nativeContinueResourceUpdate();

	/**
	 * Runs on the UI thread when the END message arrives. It refreshes the private copy of the
	 * game library, loads the minilib copy if one exists and otherwise the one under lib, then
	 * hands control back and closes this activity.
	 */
	private void enterGame() {
		String libPath = UpdateEngineActivity.getAppPrivateDir()
				+ "/minilib/libgame.so";

		// Runs before the existence check so that a library extracted in this run is the one
		// loaded.
		copyGameSo();
		File f = new File(libPath);
		if (f.exists()) {
			// System.load throws UnsatisfiedLinkError if the file cannot be loaded, and enterGame
			// does not catch it.
			System.load(libPath);
		} else {
			System.load(UpdateEngineActivity.getAppPrivateDir()
					+ "/lib/libgame.so");
		}

		Intent intent = new Intent(this, GameApp.class);
		// The result code 1 with an intent naming GameApp only reaches a caller that started this
		// activity for a result.
		this.setResult(1, intent);
		this.finish();
	}

	/**
	 * INVISIBLE rather than GONE keeps the hidden views' layout space, so the screen does not
	 * shift when the panels swap. The copy tip text is reloaded from resources on every call.
	 */
	protected void showOrHideCopyTip(boolean showCopyTip, boolean showOthers) {
		m_CopyTip.setVisibility(showCopyTip ? View.VISIBLE
				: View.INVISIBLE);
		m_CopyTip
				.setText(getString(GameApp.getApp().getUpdateResourceId("R.string.copytip")));
		int othersVisibility = showOthers ? View.VISIBLE
				: View.INVISIBLE;
		containerCurrent.setVisibility(othersVisibility);
		containerNew.setVisibility(othersVisibility);
		containerProgress.setVisibility(othersVisibility);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JniProxy.setActivity(this);
		// Keeps the screen on during what can be a long copy and download.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(GameApp.getApp().getUpdateResourceId("R.layout.updateengine"));
		UpdateEngineActivity.m_PackageName = this.getPackageName();
		m_Receiver = new UpdateProgressReciever();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.UPDATE_RECEIVER");
		// Only senders holding this package's UPDATE_RECEIVER permission can deliver the
		// update-progress broadcasts to the receiver.
		registerReceiver(m_Receiver, filter, getPackageName() + ".permission.UPDATE_RECEIVER", null);

		m_UpdateInfo = (TextView) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.textViewInfo"));
		m_Percent = (TextView) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.textViewPercent"));
		m_DownloadSize = (TextView) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.textViewDownSize"));
		m_CurVer = (TextView) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.textViewCurVer"));
		m_NewVer = (TextView) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.textViewNewVer"));
		m_CopyTip = (TextView) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.textViewCopyTip"));
		containerCurrent = (LinearLayout) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.containerCurrent"));
		containerNew = (LinearLayout) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.containerNew"));
		containerProgress = (LinearLayout) findViewById(GameApp.getApp()
				.getUpdateResourceId("R.id.containerProgress"));
		m_Percent.setText("0%");
		m_DownloadSize.setText("");
		m_CurVer.setText("");
		m_NewVer.setText("");
		// Shows only the copy tip until unzipAndCopyAssetsTo ends, which then swaps to the version
		// and progress panels.
		showOrHideCopyTip(true, false);

		// A Handler built with no Looper argument binds to the thread that creates it. That is the
		// main thread here, so every case below may touch views and show dialogs.
		m_UpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_ENGINE_NOTIFY_MSG:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_MSG" + msg.obj);
					break;
				case UPDATE_ENGINE_NOTIFY_START:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_START");
					m_Percent.setText("0%");
					break;
				case UPDATE_ENGINE_NOTIFY_END:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_END");
					m_Percent.setText("100%");
					// This is the only exit from the handler into the game. It loads the library
					// and finishes the activity.
					enterGame();
					break;
				case UPDATE_ENGINE_NOTIFY_STEP:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_STEP");
					m_Percent.setText(msg.arg1 + "%");
					break;
				case UPDATE_ENGINE_NOTIFY_LOCALVERSION:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_LOCALVERSION");
					m_CurVer.setText((CharSequence) msg.obj);
					break;
				case UPDATE_ENGINE_NOTIFY_LATESTVERSION:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_LATESTVERSION");
					m_NewVer.setText((CharSequence) msg.obj);
					break;
				case UPDATE_ENGINE_NOTIFY_DOWNLOADSIZE:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_DOWNLOADSIZE");
					m_DownloadSize.setText((CharSequence) msg.obj);
					break;
				case UPDATE_ENGINE_NOTIFY_DOWNLOADEND:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_DOWNLOADEND");
					m_DownloadSize.setVisibility(View.VISIBLE);
					break;
				// obj carries the total size, shown in megabytes. The positive button resumes the
				// native update and the negative one releases JniProxy, finishes the app object
				// and ends the process.
				case UPDATE_ENGINE_NOTIFY_DOWNLOADTOOLARGE: {
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_DOWNLOADTOOLARGE");
					AlertDialog.Builder alert = new AlertDialog.Builder(
							UpdateEngineActivity.this);
					alert.setTitle("");
					alert.setMessage("此次更新较大,共计" + msg.obj
							+ "MB,建议在wifi环境下载，是否继续？");
					alert.setPositiveButton("继续",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									UpdateEngineActivity
											.nativeContinueResourceUpdate();
								}
							});
					alert.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									JniProxy.release();
									GameApp.getApp().finish();
									System.exit(0);
								}
							});
					// A non-cancelable dialog blocks the back key, so the user must choose either
					// to continue or to exit.
					alert.setCancelable(false);
					alert.create().show();
					break;
				}
				case UPDATE_ENGINE_NOTIFY_FAIL:
					Log.d(TAG, "UPDATE_ENGINE_NOTIFY_FAIL");
					m_Percent.setText("100%");
					AlertDialog.Builder alert = new AlertDialog.Builder(
							UpdateEngineActivity.this);
					alert.setTitle("更新失败");
					alert.setMessage("请确保网络畅通后，重试！");
					alert.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Retry starts a fresh worker thread, which repeats the app
									// version check, the asset copy decision and the native
									// resource update.
									UpdateEngineActivity.this.StartUpdate();
								}
							});
					alert.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									JniProxy.release();
									GameApp.getApp().finish();
									System.exit(0);
								}
							});
					alert.setCancelable(false);
					alert.create().show();
					break;
				default:
					Log.d(TAG, "msg " + msg.what + " not defined!");
					break;
				}
			}
		};

		// Starts the update last, after the handler exists, because the worker thread posts to it
		// immediately.
		StartUpdate();
	}

	/**
	 * The worker thread does all the blocking work: the version check, the file copying and the
	 * native call. It replaces m_UpdateThread on each call, including retries.
	 */
	private void StartUpdate() {
		m_UpdateThread = new Thread(new Runnable() {
			public void run() {
				boolean needUpdateApk = checkVersion();
				// When a new app package is found, the copy and the resource update are skipped
				// entirely. Further progress then comes from the update service's broadcasts to
				// the receiver.
				if (!needUpdateApk) {
					unzipAndCopyAssetsTo();
					UpdateEngineActivity.nativeStartResourceUpdate();
				}
			}
		});
		m_UpdateThread.start();
	}

	private UpdateProgressReciever m_Receiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate. Without it the registration would outlive the
		// activity.
		unregisterReceiver(m_Receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Adds up the direct entries of six fixed asset folders without recursion, so subfolder names
	 * and version files count too. An IOException stops the counting at the folder that failed,
	 * leaving the partial sum.
	 */
	private void CountAssetsWithoutVersion(final String assetDir) {
		AssetManager assetManager = getResources().getAssets();
		String[] files = null;
		try {
			files = assetManager.list(assetDir);
			m_FilesCount += files.length;
			files = assetManager.list(assetDir + "/artres");
			m_FilesCount += files.length;
			files = assetManager.list(assetDir + "/artres/cfg");
			m_FilesCount += files.length;
			files = assetManager.list(assetDir + "/artres/cfg/movie");
			m_FilesCount += files.length;
			files = assetManager.list(assetDir + "/artres/lib");
			m_FilesCount += files.length;
			files = assetManager.list(assetDir + "/fonts");
			m_FilesCount += files.length;
		} catch (IOException e) {
		}
	}

	/**
	 * Recursively mirrors the asset tree under assetDir into dir, skipping version files. Any
	 * asset whose list() is non-empty is treated as a folder and recursed into, and everything
	 * else is copied as a file. A failed file sets m_CopyFailed, but the loop goes on with the
	 * next entry.
	 */
	private void CopyAssetsWithoutVersion(final String assetDir, String dir) {
		String[] files;
		try {
			files = getResources().getAssets().list(assetDir);
		} catch (IOException e1) {
			return;
		}
		File mWorkingPath = new File(dir);
		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()) {
			mWorkingPath.mkdirs();
		}

		for (int i = 0; i < files.length; i++) {
			InputStream in = null;
			OutputStream out = null;
			try {
				String fileName = files[i];
				// Version files are left for CopyAssetsVersion, which runs only after a fully
				// successful copy.
				if (fileName.contains(".version.meta"))
					continue;
				String[] subfiles = null;
				// At the asset root the entry name is already the full asset path, so no separator
				// is prepended.
				if (assetDir.length() == 0) {
					subfiles = getResources().getAssets().list(fileName);
					if (subfiles.length != 0) {
						CopyAssetsWithoutVersion(fileName, dir + fileName + "/");
						continue;
					}
				} else {
					subfiles = getResources()
							.getAssets()
							.list(assetDir + "/"
									+ fileName);
					if (subfiles.length != 0) {
						CopyAssetsWithoutVersion(assetDir + "/"
								+ fileName, dir + fileName + "/");
						continue;
					}
				}

				String outfileName = fileName;
				// The name is cut at its first dot and the suffix re-added: "data.pfs.1" becomes
				// "data.pfs" and "libgame.so.x" becomes "libgame.so". A name like "a.b.pfs"
				// becomes "a.pfs".
				if (fileName.contains(".pfs")) {
					outfileName = fileName.substring(0, fileName.indexOf(".")) + ".pfs";
				}
				if (fileName.contains(".so")) {
					outfileName = fileName.substring(0, fileName.indexOf(".")) + ".so";
				}
				File outFile = new File(mWorkingPath, outfileName);
				// The output stream opens in append mode, so the old file is deleted first,
				// otherwise its bytes would stay in front of the new copy.
				if (outFile.exists()) {
					outFile.delete();
				}

				if (assetDir.length() != 0) {
					in = getAssets().open(assetDir + "/" + fileName);
				} else {
					in = getAssets().open(fileName);
				}
				Log.d(TAG, "copy file " + fileName);
				out = new FileOutputStream(outFile, true);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				++m_CopyCount;
				// File copies fill 0–85% of the bar. With 17 of 34 counted files copied: 17/34 =
				// 0.5, times 85 is 42.5, cast to 42, shown as "42%".
				NotifyStep((int) ((m_CopyCount / (float) m_FilesCount) * 85));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				m_CopyFailed = true;
			} catch (IOException e) {
				e.printStackTrace();
				m_CopyFailed = true;
			} finally {
				closeStreams(in, out);
			}
		}
	}

	/**
	 * Walks the same tree as CopyAssetsWithoutVersion but copies only the version files. These
	 * mark the copied resources as current for needToCopyNewRes on the next start. Failures here
	 * are only printed and do not set m_CopyFailed.
	 */
	private void CopyAssetsVersion(final String assetDir, String dir) {
		String[] files;
		try {
			files = getResources().getAssets().list(assetDir);
		} catch (IOException e1) {
			return;
		}
		File mWorkingPath = new File(dir);
		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()) {
			mWorkingPath.mkdirs();
		}

		for (int i = 0; i < files.length; i++) {
			InputStream in = null;
			OutputStream out = null;
			try {
				String fileName = files[i];
				String[] subfiles = null;
				if (assetDir.length() == 0) {
					subfiles = getResources().getAssets().list(fileName);
					if (subfiles.length != 0) {
						CopyAssetsVersion(fileName, dir + fileName + "/");
						continue;
					}
				} else {
					subfiles = getResources()
							.getAssets()
							.list(assetDir + "/"
									+ fileName);
					if (subfiles.length != 0) {
						CopyAssetsVersion(assetDir + "/" + fileName, dir
								+ fileName + "/");
						continue;
					}
				}

				if (fileName.contains(".version.meta")) {
					String outfileName = fileName;
					File outFile = new File(mWorkingPath, outfileName);
					if (outFile.exists()) {
						outFile.delete();
					}

					if (assetDir.length() != 0) {
						in = getAssets().open(assetDir + "/" + fileName);
					} else {
						in = getAssets().open(fileName);
					}
					Log.d(TAG, "copy file " + fileName);
					out = new FileOutputStream(outFile, true);

					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} else {
					continue;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeStreams(in, out);
			}
		}
	}

	/**
	 * Called from finally blocks, so streams opened before an exception still get closed. Null
	 * marks a stream that was never opened.
	 */
	private static void closeStreams(InputStream in, OutputStream out) {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies one file by absolute path, creating the destination's parent folders. It returns
	 * quietly if the source is missing and only prints I/O errors.
	 */
	public static void copyLib(final String src, final String dst) {
		InputStream inStream = null;
		OutputStream outStream = null;

		try {
			File srcfile = new File(src);
			if (!srcfile.exists()) {
				return;
			}

			// For "/data/data/pkg/minilib/libgame.so" the split gives "", "data", "data", "pkg",
			// "minilib", "libgame.so". Joining all but the last with "/" yields
			// "/data/data/pkg/minilib/".
			String[] dirArray = dst.split("/");
			String dirString = "";
			for (int j = 0; j < dirArray.length - 1; j++) {
				dirString += dirArray[j] + "/";
			}
			File dstDir = new File(dirString);
			if (!dstDir.exists()) {
				dstDir.mkdirs();
			}

			File dstfile = new File(dst);
			int len = 0;
			byte[] buf = new byte[1024];

			inStream = new FileInputStream(srcfile);
			outStream = new FileOutputStream(dstfile);
			while ((len = inStream.read(buf)) > 0) {
				outStream.write(buf, 0, len);
			}
			inStream.close();
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStreams(inStream, outStream);
		}
	}

	/**
	 * Copies the game library extracted under getAssetsOutDir into the minilib folder, where
	 * enterGame looks first.
	 */
	public static void copyGameSo() {
		String src = UpdateEngineActivity.getAssetsOutDir() + "/artres/lib/libgame.so";
		// only a library in the app's private folder is loaded: any app may write external storage
		if (src.startsWith(UpdateEngineActivity.getAppPrivateDir() + "/")) {
			UpdateEngineActivity.copyLib(src, UpdateEngineActivity
					.getAppPrivateDir() + "/minilib/libgame.so");
		}
	}

	/**
	 * Returns the external storage root plus the package name while storage is mounted, and
	 * otherwise an assets folder inside the app's private data folder.
	 */
	public static String getAssetsOutDir() {
		String outDir = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& Environment.MEDIA_MOUNTED.endsWith(Environment
						.getExternalStorageState())) {
			String SDPath = Environment.getExternalStorageDirectory() + "/";
			outDir = SDPath + UpdateEngineActivity.m_PackageName;
		} else {
			outDir = "/data/data/" + UpdateEngineActivity.m_PackageName
					+ "/assets";
		}
		return outDir;
	}

	public static String getAppPrivateDir() {
		return "/data/data/" + UpdateEngineActivity.m_PackageName;
	}

	/**
	 * Decides on the worker thread whether the bundled assets must be copied out, and copies them
	 * if so. It always ends by swapping the copy tip for the version and progress panels.
	 */
	public void unzipAndCopyAssetsTo() {
		String outDir = getAssetsOutDir();
		File outfile = new File(outDir);
		boolean bNeedCopy = false;
		// A copy is needed when the output folder is missing, when the bundled resource version is
		// newer than the copied one, or when the installed app's version code is higher than the
		// one last recorded.
		if (!outfile.exists()) {
			bNeedCopy = true;
		} else {
			if (this.needToCopyNewRes("sdxl_assets/artres/.version.meta",
					outDir + "/artres")) {
				bNeedCopy = true;
			} else if (this.firstRunAfterInstall()) {
				bNeedCopy = true;
			}
		}
		if (bNeedCopy) {
			NotifyStart(getString(GameApp.getApp().getUpdateResourceId("R.string.copytip")));
			// Clears old resources first so that files dropped from the package do not linger.
			RemoveDir(outDir + "/artres");
			CountAssetsWithoutVersion("sdxl_assets");
			m_CopyFailed = false;
			CopyAssetsWithoutVersion("sdxl_assets", outDir + "/");
			// Fixed milestones follow the 0–85% file progress: 90 after the files, 95 after the
			// library copy, and 99 at the end.
			NotifyStep(90);
			copyGameSo();
			NotifyStep(95);
			// an incomplete copy writes no versions, so the next start copies again
			if (!m_CopyFailed) {
				CopyAssetsVersion("sdxl_assets", outDir + "/");
				writeVerCodeAfterFirstRun();
			}
			NotifyStep(99);
			NotifyMsg(getString(GameApp.getApp().getUpdateResourceId("R.string.copyfinishtip")));
		}
		// Posted to the UI thread because this method runs on the worker thread and the views may
		// only be changed on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showOrHideCopyTip(false, true);
			}
		});
	}

	/**
	 * Reads the root element's "version" attribute from an XML asset. It returns -1 when the asset
	 * cannot be opened or parsed.
	 */
	private int getAppResVersion(String path) {
		int version = 0;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		InputStream inputstream = null;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			inputstream = getResources().getAssets().open(path);
			org.w3c.dom.Document doc = builder.parse(inputstream);
			version = Integer.parseInt(doc.getDocumentElement().getAttribute(
					"version"));
			return version;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			if (inputstream != null)
				try {
					inputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return -1;
	}

	/**
	 * Copy when the bundled version is higher, or when both sides report -1. For example, bundled
	 * 3 vs copied 2 gives true, 3 vs 3 gives false, -1 vs -1 gives true, and -1 vs 5 gives false.
	 */
	private boolean needToCopyNewRes(String src, String dst) {
		int appversion = getAppResVersion(src);
		int docversion = getDocResVersion(dst);
		return ((appversion == docversion && docversion == -1) || (appversion > docversion));
	}

	/**
	 * Each helper below fills one Message with its code and payload and posts it to
	 * m_UpdateHandler. Callers on any thread thus reach the UI thread, but only after onCreate has
	 * created the handler.
	 */
	private static void NotifyMsg(String msg) {
		Message smsg = new Message();
		smsg.obj = msg;
		smsg.what = UPDATE_ENGINE_NOTIFY_MSG;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyStart(String msg) {
		Message smsg = new Message();
		smsg.obj = msg;
		smsg.what = UPDATE_ENGINE_NOTIFY_START;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyEnd() {
		Message smsg = new Message();
		smsg.what = UPDATE_ENGINE_NOTIFY_END;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyFail() {
		Message smsg = new Message();
		smsg.what = UPDATE_ENGINE_NOTIFY_FAIL;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyStep(int step) {
		Message smsg = new Message();
		smsg.arg1 = step;
		smsg.what = UPDATE_ENGINE_NOTIFY_STEP;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyLocalVersion(String localversion) {
		Message smsg = new Message();
		smsg.obj = localversion;
		smsg.what = UPDATE_ENGINE_NOTIFY_LOCALVERSION;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyLatestVersion(String newversion) {
		Message smsg = new Message();
		smsg.obj = newversion;
		smsg.what = UPDATE_ENGINE_NOTIFY_LATESTVERSION;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyDownLoadSize(String sizeString) {
		Message smsg = new Message();
		smsg.obj = sizeString;
		smsg.what = UPDATE_ENGINE_NOTIFY_DOWNLOADSIZE;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyDownloadEnd() {
		Message smsg = new Message();
		smsg.what = UPDATE_ENGINE_NOTIFY_DOWNLOADEND;
		m_UpdateHandler.sendMessage(smsg);
	}

	private static void NotifyDownLoadSizeTooLarge(String total) {
		Message smsg = new Message();
		smsg.obj = total;
		smsg.what = UPDATE_ENGINE_NOTIFY_DOWNLOADTOOLARGE;
		m_UpdateHandler.sendMessage(smsg);
	}

	public static boolean IsDirectoryExisting(String dir) {
		File file = new File(dir);
		return file.exists();
	}

	public static void CreateDir(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Does nothing if the path does not exist. Otherwise it deletes files and folders depth-first.
	 */
	public static void RemoveDir(String dir) {
		File file = new File(dir);
		if (file.exists()) {
			DeleteRecuresive(file);
		}
	}

	/**
	 * Children are removed before their folder because File.delete fails on a non-empty directory.
	 */
	private static void DeleteRecuresive(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String i : children) {
				File temp = new File(dir, i);
				if (temp.isDirectory()) {
					DeleteRecuresive(temp);
				} else {
					temp.delete();
				}
			}
			dir.delete();
		} else {
			dir.delete();
		}
	}

	/**
	 * Returns true when a newer app package exists. It does not wait for the user, so the dialog
	 * it posts decides what happens next. Otherwise it deletes a leftover downloaded package and
	 * returns false.
	 */
	public boolean checkVersion() {
		File updateFile = null;
		boolean isUpdate = false;
		if (AppUpdateManager.hasNewVersion(this)) {
			isUpdate = true;

			// Runs on the UI thread because checkVersion is called from the worker thread. The
			// only button starts AppUpdateService, whose progress arrives at
			// UpdateProgressReciever.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							UpdateEngineActivity.this);
					alert.setTitle("软件升级");
					alert.setMessage("发现新版本，立即更新");
					alert.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent updateIntent = new Intent(
											UpdateEngineActivity.this,
											AppUpdateService.class);
									startService(updateIntent);
								}
							});
					alert.setCancelable(false);
					try {
					    alert.create().show();
					} catch (Exception e) {
				        e.printStackTrace();
				    } 
				}
			});

		} else {
			// The leftover package sits under the download folder on external storage when that is
			// mounted, and otherwise under the same folder name taken as a relative path.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File updateDir = new File(
						Environment.getExternalStorageDirectory(),
						AppUpdateManager.m_DownloadDir);
				updateFile = new File(updateDir.getPath(), "condor.apk");
			} else {
				File updateDir = new File(AppUpdateManager.m_DownloadDir);
				updateFile = new File(updateDir.getPath(), "condor.apk");
			}
			if (updateFile.exists()) {
				updateFile.delete();
			}
			isUpdate = false;
		}
		return isUpdate;
	}

	/**
	 * Handles broadcasts from the update service. It keeps one progress dialog that is created on
	 * the first DOWNLOADING broadcast, updated on later ones and dismissed on failure or
	 * completion.
	 */
	private class UpdateProgressReciever extends BroadcastReceiver {
		private ProgressDialog m_ProDialog;

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// getInt returns 0 when "flag" is absent, which falls to the default case unless one
			// of the service's codes is 0.
			int flag = bundle.getInt("flag");
			switch (flag) {
			case AppUpdateService.updateRunnable.DOWNLOAD_FAIL: {
				if (m_ProDialog != null) {
					m_ProDialog.dismiss();
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(
						UpdateEngineActivity.this);
				alert.setTitle("下载失败");
				alert.setMessage("请确认网络连通后，开启客户端重试！");
				alert.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								JniProxy.release();
								GameApp.getApp().finish();
								System.exit(0);
							}
						});
				alert.setCancelable(false);
				alert.create().show();
				break;
			}
			// The same dialog is reused, so repeated progress broadcasts only change its message.
			case AppUpdateService.updateRunnable.DOWNLOADING: {
				String progress = bundle.getString("progress");
				if (m_ProDialog != null) {
					m_ProDialog.setMessage("正在更新，进度：" + progress);
				} else {
					m_ProDialog = ProgressDialog.show(UpdateEngineActivity.this,
							"", "正在更新，进度：" + progress, true);
				}
				break;
			}
			case AppUpdateService.updateRunnable.DOWNLOAD_COMPLETE: {
				if (m_ProDialog != null) {
					m_ProDialog.dismiss();
				}
				// The install screen opens at once with the downloaded package's uri. The dialog's
				// button can open it again if the user leaves the installer.
				Uri uri = (Uri) bundle.get("urifile");
				final Intent intent1 = new Intent("android.intent.action.VIEW");
				intent1.setDataAndType(uri,
						"application/vnd.android.package-archive");
				startActivity(intent1);
				AlertDialog.Builder alert = new AlertDialog.Builder(
						UpdateEngineActivity.this);
				alert.setTitle("楚汉传奇");
				alert.setMessage("下载成功，点击确定安装！");
				alert.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								startActivity(intent1);
								// keep the dialog open after the button is pressed
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, false);
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}
							}
						});
				alert.setCancelable(false);
				alert.create().show();
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The exit dialog appears only when JniProxy.showExitScreen returns true.
		// super.onBackPressed is never called, so the back key never closes this activity by
		// itself.
		if (JniProxy.showExitScreen()) {

			AlertDialog.Builder exitGame = new AlertDialog.Builder(this);
			String l_title = GameApp.getApp().getString(
					GameApp.getApp().getUpdateResourceId("R.string.exit_title"));
			String l_confirmText = GameApp.getApp().getString(
					GameApp.getApp().getUpdateResourceId("R.string.exit_confirm"));
			String l_cancelText = GameApp.getApp().getString(
					GameApp.getApp().getUpdateResourceId("R.string.exit_cancel"));
			exitGame.setMessage(l_title);
			exitGame.setPositiveButton(l_confirmText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							JniProxy.release();
							GameApp.getApp().finish();
							System.exit(0);
						}
					});
			exitGame.setNegativeButton(l_cancelText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			exitGame.setCancelable(false);
			exitGame.create().show();

		}
	}

	static {
		// Loads the updateengine native library when the class is first initialized, before any of
		// its native methods can be called.
		System.loadLibrary("updateengine");
	}

	/**
	 * Stored in getAssetsOutDir, next to the copied assets, so removing that folder also forces a
	 * fresh copy.
	 */
	public static String vercodefilename = "AppVersionCode.ini";

	/**
	 * Compares the installed version code with the one recorded after the last successful copy.
	 * With 12 installed and "11" on file, the result is true; with "12" on file, it is false.
	 */
	public boolean firstRunAfterInstall() {
		boolean running = false;
		try {
			int vercode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;

			File verfile = new File(getAssetsOutDir() + "/" + vercodefilename);
			int installedvercode = 0;
			if (verfile.exists()) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(verfile));
					String str = reader.readLine();
					// A missing file, an empty line or unreadable text leaves the recorded code at
					// 0. Any installed code above 0 then counts as a first run.
					if (str != null && !str.equals("")) {
						installedvercode = Integer.valueOf(str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			}
			// Any exception, including a failed package lookup, leaves running false.
			if (vercode > installedvercode) {
				running = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return running;
	}

	/**
	 * Records the current version code as the file's only line. It is called only after a copy
	 * with no failures.
	 */
	public void writeVerCodeAfterFirstRun() {
		try {
			int vercode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;

			File verfile = new File(getAssetsOutDir() + "/" + vercodefilename);
			if (verfile.exists()) {
				verfile.delete();
			}
			// If createNewFile fails, nothing is written, and the next start sees
			// firstRunAfterInstall return true and copies again.
			if (verfile.createNewFile()) {
				BufferedWriter writer = null;
				try {
					writer = new BufferedWriter(new FileWriter(verfile));
					writer.write(String.valueOf(vercode));
					writer.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (writer != null) {
						writer.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
