package com.dorrevik;

import android.os.Bundle;

/**
 * SDK 回调。每个方法默认什么也不做，调用方只覆写自己关心的方法。
 */
public class CallbackListener {

    /**
     * 登录成功，bundle 中带 dj_mid、dj_username、dj_nickname、dj_token
     */
    public void onLoginSuccess(Bundle bundle) {
    }

    /**
     * 登录失败
     */
    public void onLoginError(DorrevikError error) {
    }

    /**
     * 界面无法打开或加载出错
     */
    public void onError(Error error) {
    }

    /**
     * 支付成功，参数为订单号
     */
    public void onPaymentSuccess(String orderNo) {
    }

    /**
     * 支付失败或取消，参数为错误和订单号
     */
    public void onPaymentError(DorrevikError error, String orderNo) {
    }

    /**
     * 注销成功
     */
    public void onLogoutSuccess() {
    }

    /**
     * 注销失败
     */
    public void onLogoutError(DorrevikError error) {
    }
}
