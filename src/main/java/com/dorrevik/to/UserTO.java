package com.dorrevik.to;

/**
 * Answer of a login: the logged-in user.
 */
public class UserTO extends ResTO {
    public String mid;
    public String userName;
    public String nickName;
    /**
     * ApiRequest chooses UserTO when this key is present, and Util treats a stored token as logged
     * in.
     */
    public String token;
}
