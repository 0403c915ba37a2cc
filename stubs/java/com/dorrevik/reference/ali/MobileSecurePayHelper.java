/*
 * Stand-in: this package stands in for the payment app's (Alipay, com.alipay.android.app) client
 * helper library, which can't be had here. It is written only from what its callers,
 * ChargeDialog and ReChargeDialog, use; it is not that library.
 */
package com.dorrevik.reference.ali;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in: tells whether the payment app is installed.
 */
public class MobileSecurePayHelper {
    static final String PAYMENT_APP_PACKAGE = "com.alipay.android.app";

    private Context mContext;

    public MobileSecurePayHelper(Context context) {
        this.mContext = context;
    }

    /**
     * @return true when the payment app's package is installed
     */
    public boolean detectMobile_sp() {
        try {
            mContext.getPackageManager().getPackageInfo(PAYMENT_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
