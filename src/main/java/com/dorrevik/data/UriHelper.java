/*
 * Builds absolute addresses for login, wallet, order and logout requests and for the payment,
 * recharge and member-center pages, by joining a path, URL-encoded query values and the common
 * game parameters. init stores the three game identifiers in static fields, and Dorrevik's
 * constructor calls it. A URI built before init carries empty values for them, because encode
 * turns null into an empty string. Request addresses are returned as Uri for ApiRequest, and page
 * addresses as String for loading into web views.
 */
package com.dorrevik.data;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the SDK server's URIs. Every URI ends with getParameters(), the query part that
 * identifies the game (set once by init).
 */
public class UriHelper {
    private static final String HOST = "http://connect.platform.example";

    private static String sMerchantId;
    private static String sAppId;
    private static String sServerSeqNum;

    public static void init(String merchantId, String appId, String serverSeqNum) {
        sMerchantId = merchantId;
        sAppId = appId;
        sServerSeqNum = serverSeqNum;
    }

    /**
     * @return 公共参数，以 "&" 开头
     */
    public static String getParameters() {
        // The leading "&" relies on each caller's path already containing "?" and at least one
        // parameter.
        return "&merchant_id=" + encode(sMerchantId)
                + "&app_id=" + encode(sAppId)
                + "&server_seq_num=" + encode(sServerSeqNum);
    }

    /**
     * For example, user name "a b" and password "x&y" give
     * "login?username=a+b&password=x%26y&merchant_id=…", since URLEncoder uses form encoding.
     */
    public static Uri getLoginUri(String userName, String password) {
        return Uri.parse(HOST + "/open/user/login?username=" + encode(userName)
                + "&password=" + encode(password) + getParameters());
    }

    public static Uri getWallerMoneyUri(String mid, String token) {
        return Uri.parse(HOST + "/open/user/wallet?mid=" + encode(mid)
                + "&token=" + encode(token) + getParameters());
    }

    public static Uri getOrderUri(String mid, String token, float price,
            String productName, String extInfo) {
        // The price goes through String.valueOf, so 6f is sent as "6.0".
        return Uri.parse(HOST + "/open/pay/order?mid=" + encode(mid)
                + "&token=" + encode(token)
                + "&price=" + encode(String.valueOf(price))
                + "&product_name=" + encode(productName)
                + "&ext_info=" + encode(extInfo) + getParameters());
    }

    public static Uri getLogoutUri(String mid, String token) {
        return Uri.parse(HOST + "/open/user/logout?mid=" + encode(mid)
                + "&token=" + encode(token) + getParameters());
    }

    public static String getPaymentUrl(String orderNo, String token) {
        return HOST + "/open/pay/page?order_no=" + encode(orderNo)
                + "&token=" + encode(token) + getParameters();
    }

    public static String getRechargeUrl(String mid, String token) {
        return HOST + "/open/pay/recharge?mid=" + encode(mid)
                + "&token=" + encode(token) + getParameters();
    }

    public static String getMemberCenterUrl(String mid, String token) {
        return HOST + "/open/member/?mid=" + encode(mid)
                + "&token=" + encode(token) + getParameters();
    }

    /**
     * URL-encodes one query value; null becomes an empty value.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+" and "&" into "%26", so no value can split into
            // extra parameters.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
