/*
 * Stand-in: this package stands in for the payment app's (Alipay, com.alipay.android.app) client
 * helper library, which can't be had here. It is written only from what its callers,
 * ChargeDialog and ReChargeDialog, use; it is not that library.
 */
package com.dorrevik.reference.ali;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in: hands an order to the payment app. No payment app can be reached here, so the answer
 * is always "unpaid" (resultStatus 6001, the user cancelled), unless a test sets another one.
 */
public class MobileSecurePayer {

    /**
     * Answer set by a test's own call; null means the unpaid answer. No main code sets it.
     */
    private static volatile String sAnswerForTest;

    /**
     * For tests only: the whole result string the next payments answer with; null restores the
     * unpaid answer.
     */
    public static void setAnswerForTest(String answer) {
        sAnswerForTest = answer;
    }

    /**
     * @return false when the payment app is not installed; else true, and the answer comes later
     *         to handler as a message with the given what and the result string as obj
     */
    public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
        if (!new MobileSecurePayHelper(activity).detectMobile_sp()) {
            return false;
        }
        String answer = sAnswerForTest;
        if (answer == null) {
            answer = "resultStatus={6001};memo={用户取消};result={" + orderInfo + "}";
        }
        // Queued, not handled at once: the caller shows its progress dialog first.
        handler.sendMessage(handler.obtainMessage(what, answer));
        return true;
    }
}
