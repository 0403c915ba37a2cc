/*
 * Stand-in: this package stands in for the payment app's (Alipay, com.alipay.android.app) client
 * helper library, which can't be had here. It is written only from what its callers,
 * ChargeDialog and ReChargeDialog, use; it is not that library.
 */
package com.dorrevik.reference.ali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in: the small dialogs the pay dialogs show around a payment.
 */
public class BaseHelper {

    /**
     * Shows a message with one "确定" button.
     */
    public static void showDialog(Activity context, String title, String msg, int iconId) {
        new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Shows a progress dialog while the payment app answers.
     */
    public static ProgressDialog showProgress(Context context, CharSequence title,
            CharSequence msg, boolean indeterminate, boolean cancelable) {
        return ProgressDialog.show(context, title, msg, indeterminate, cancelable);
    }
}
