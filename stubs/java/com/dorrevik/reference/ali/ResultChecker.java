/*
 * Stand-in: this package stands in for the payment app's (Alipay, com.alipay.android.app) client
 * helper library, which can't be had here. It is written only from what its callers,
 * ChargeDialog and ReChargeDialog, use; it is not that library.
 */
package com.dorrevik.reference.ali;

/**
 * Stand-in: checks the signature of a payment answer. There is no verification key here and none
 * is made, so a signature can never be verified: any answer that claims success (resultStatus
 * 9000) or carries a sign= fails the check. An answer with nothing to verify passes.
 */
public class ResultChecker {
    /**
     * 没有需要验证的签名
     */
    private static final int RESULT_NOTHING_TO_CHECK = 0;
    /**
     * 验签失败
     */
    private static final int RESULT_CHECK_SIGN_FAILED = 1;

    private String mContent;

    public ResultChecker(String content) {
        this.mContent = content;
    }

    /**
     * @return 1 when the check failed, 0 when there was nothing to verify
     */
    public int checkSign() {
        if (mContent == null) {
            return RESULT_NOTHING_TO_CHECK;
        }
        // The status as the pay dialogs cut it out, so whatever they would read as 9000 fails.
        int begin = mContent.indexOf("resultStatus=") + "resultStatus={".length();
        int end = mContent.indexOf("};memo=");
        boolean paid = end >= begin && "9000".equals(mContent.substring(begin, end));
        if (paid || mContent.contains("resultStatus={9000}") || mContent.contains("sign=")) {
            return RESULT_CHECK_SIGN_FAILED;
        }
        return RESULT_NOTHING_TO_CHECK;
    }
}
