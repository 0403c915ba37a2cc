/*
 * Stand-in: this package stands in for the payment app's (Alipay, com.alipay.android.app) client
 * helper library, which can't be had here. It is written only from what its callers,
 * ChargeDialog and ReChargeDialog, use; it is not that library.
 */
package com.dorrevik.reference.ali;

/**
 * Stand-in: checks the signature of a payment answer. There is no verification key here and none
 * is made, so a signature can never be verified: any answer that claims success (resultStatus
 * 9000) or carries a sign= in its result part fails the check. An answer with nothing to verify
 * passes.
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
        if ("9000".equals(getPart("resultStatus={", "}"))
                || "9000".equals(getStatusAsDialogsRead())) {
            return RESULT_CHECK_SIGN_FAILED;
        }
        String result = getPart("result={", null);
        if (result != null && result.contains("sign=")) {
            return RESULT_CHECK_SIGN_FAILED;
        }
        return RESULT_NOTHING_TO_CHECK;
    }

    /**
     * The status exactly as the pay dialogs cut it out (from "resultStatus=" plus the length of
     * "resultStatus={" up to "};memo="), so an answer the dialogs would read as 9000 fails here
     * even when it is not well formed.
     */
    private String getStatusAsDialogsRead() {
        int begin = mContent.indexOf("resultStatus=") + "resultStatus={".length();
        int stop = mContent.indexOf("};memo=");
        if (begin < 0 || stop < begin || stop > mContent.length()) {
            return null;
        }
        return mContent.substring(begin, stop);
    }

    /**
     * @param end null: up to the last "}" of the content
     * @return the text between start and end, or null when start is not there
     */
    private String getPart(String start, String end) {
        int begin = mContent.indexOf(start);
        if (begin < 0) {
            return null;
        }
        begin += start.length();
        int stop = end != null ? mContent.indexOf(end, begin) : mContent.lastIndexOf('}');
        if (stop < begin) {
            stop = mContent.length();
        }
        return mContent.substring(begin, stop);
    }
}
