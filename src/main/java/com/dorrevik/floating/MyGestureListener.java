/*
 * Turns gestures from MyFloatView's GestureDetector into view actions. A press shows the pressed
 * icon and activates the view, a tap-up restores the normal icon, and a confirmed single tap
 * toggles the floating menu. It acts only through the view passed to its constructor.
 */
package com.dorrevik.floating;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dorrevik.util.Util;

public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    private MyFloatView mView = null;

    public MyGestureListener(MyFloatView mv) {
        mView = mv;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mView.setImageResource(Util.getDrawableId(mView.getContext(),
                        "dcn_floating_icon_pressed"));
                mView.startTiming();
                break;
        }

        return super.onDown(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                mView.setImageResource(Util.getDrawableId(mView.getContext(),
                        "dcn_floating_icon_normal"));
                break;
        }
        return super.onSingleTapUp(e);
    }

    /**
     * This fires only after the detector rules out a double tap, so it comes after onSingleTapUp
     * and after the release snap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mView.isShowingFloatingMenu()) {
            mView.hideFloatingMenu();
        } else {
            mView.showFloatingMenu();
        }
        return false;
    }

}
