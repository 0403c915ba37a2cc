/*
 * A draggable overlay icon is placed through the WindowManager. While dragging, touches become
 * window coordinates, and on release the icon snaps to the left or right screen edge. Each touch
 * goes first to mTouchListener, which returns false, so onTouchEvent also feeds it to a
 * GestureDetector whose listener swaps icons, marks the view active and toggles the floating menu.
 * After each snap, a delayed handler message fades the icon to partial transparency unless a new
 * touch has re-activated it. A configuration-change receiver re-runs the snap.
 */
package com.dorrevik.floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorrevik.Dorrevik;
import com.dorrevik.util.LogUtil;
import com.dorrevik.util.Util;

public class MyFloatView extends ImageView {
    private static final String TAG = MyFloatView.class.getSimpleName();

    /**
     * 检测的时间间隔
     */
    private static final int CHECK_INTERVAL = 5 * 1000;
    /**
     * 开始计时的Handler消息类型
     */
    private static final int MSG_START_TIMING = 0;

    private Context mContext;

    private GestureDetector gestureDetector;

    private Dorrevik mDorrevik;

    /**
     * The finger's offset inside the view at ACTION_DOWN, so dragging keeps the icon under the
     * same point of the finger. Both values are reset to 0 after ACTION_UP.
     */
    private float mTouchX;

    private float mTouchY;

    /**
     * The last raw touch position. y already has the status-bar height taken off, and both are
     * kept after release for configuration-triggered snaps.
     */
    private float x;

    private float y;

    private WindowManager wm;

    private WindowManager.LayoutParams wmParams;

    /**
     * True from a touch-down until the next snap. While it is true, a pending fade leaves the
     * alpha unchanged.
     */
    private boolean isActivated;

    /**
     * The no-argument Handler binds to the creating thread's Looper. Alpha 100 of 255 is the idle,
     * semi-transparent look.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_TIMING:
                    // Fades only if no touch re-activated the view during the delay;
                    // removeMessages drops any other pending fade messages.
                    if (!isActivated)
                        setAlpha(100);
                    removeMessages(MSG_START_TIMING);
            }
        }
    };

    private Message mMessage;

    public MyFloatView(Context context, Dorrevik dorrevik) {
        super(context);
        this.mContext = context;
        mDorrevik = dorrevik;
        init();
    }

    private void init() {
        wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = MyApplication.getMywmParams();

        setImageResource(Util.getDrawableId(getContext(), "dcn_floating_icon_normal"));

        gestureDetector = new GestureDetector(new MyGestureListener(this));
        setOnTouchListener(mTouchListener);

        setAlpha(100);

        IntentFilter filter = new IntentFilter(
                "android.intent.action.CONFIGURATION_CHANGED");
        mContext.registerReceiver(mReceiver, filter);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * 标记为激活状态并设置为不透明
     */
    public void startTiming() {
        isActivated = true;
        setAlpha(255);

    }

    /**
     * 更新MyFloatView的locationX,locationY值
     */
    private void updateViewPosition() {
        // Example: grabbed at offset (20, 30) and dragged to x = 200, y = 380, the window moves to
        // (180, 350).
        wmParams.x = (int) (x - mTouchX);
        wmParams.y = (int) (y - mTouchY);
        wm.updateViewLayout(this, wmParams);
    }

    /**
     * 更新MyFloatView最终位置的x，y
     */
    private void updateFinalPosition() {
        LogUtil.e(TAG, "updateFinalPosition(");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int screen_width = wm.getDefaultDisplay().getWidth();

            // Snaps to an edge from the last x. On a 1080-wide display, x = 600 is above 540 and
            // goes to x = 1080, while x = 540 goes to 0; y keeps the drag position.
            if (x <= screen_width / 2) {
                wmParams.x = 0;
                wmParams.y = (int) (y - mTouchY);
            } else {
                wmParams.x = screen_width;
                wmParams.y = (int) (y - mTouchY);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int screen_width = wm.getDefaultDisplay().getWidth();
            if (x <= screen_width / 2) {
                wmParams.x = 0;
                wmParams.y = (int) (y - mTouchY);
            } else {
                wmParams.x = screen_width;
                wmParams.y = (int) (y - mTouchY);
            }
        }
        setImageResource(Util.getDrawableId(getContext(), "dcn_floating_icon_normal"));
        // The layout is pushed only while Dorrevik reports the button as showing, but wmParams
        // changes and the fade is scheduled either way.
        if (mDorrevik.isShowingFloatingButton())
            wm.updateViewLayout(this, wmParams);
        isActivated = false;
        // Removing older fade messages first means only the latest snap counts. The icon fades
        // CHECK_INTERVAL (5000 ms) after it.
        mHandler.removeMessages(MSG_START_TIMING);
        mMessage = new Message();
        mMessage.what = MSG_START_TIMING;
        mHandler.sendMessageDelayed(mMessage, CHECK_INTERVAL);
    }

    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Rect frame = new Rect();
            MyFloatView.this.getWindowVisibleDisplayFrame(frame);
            // The visible frame's top is taken as the status-bar height, so y is measured from
            // below it.
            int statusBarHeight = frame.top;
            x = event.getRawX();
            y = event.getRawY() - statusBarHeight;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchX = event.getX();
                    mTouchY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateViewPosition();
                    break;
                case MotionEvent.ACTION_UP:
                    updateFinalPosition();
                    // Once these are zeroed, a later configuration-triggered snap computes y from
                    // the stored y with no grab offset.
                    mTouchX = mTouchY = 0;

                    break;
            }
            // Returning false lets onTouchEvent run as well, so the GestureDetector sees the same
            // events as the drag logic.
            return false;
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "android.intent.action.CONFIGURATION_CHANGED")) {
                updateFinalPosition();
            }
        }
    };

    /**
     * Releases the receiver that init registered on mContext; until then the context holds a
     * reference to this view.
     */
    public void unregisterReceiver() {
        mContext.unregisterReceiver(mReceiver);
    }

    public void showFloatingMenu() {
        if (mDorrevik != null)
            mDorrevik.showFloatingMenu();
    }

    public void hideFloatingMenu() {
        if (mDorrevik != null)
            mDorrevik.hideFloatingMenu();
    }

    public boolean isShowingFloatingMenu() {
        return mDorrevik.isShowingFloatingMenu();
    }
}
