package com.tortatix.mini.chuhan;

/**
 * Bits OR-ed into the status that JniProxy.onLogined hands to the native side; they stay clear of
 * the plain statuses passed through (0 success, 2 failure).
 */
public final class LoginCallbackStatus {
	/**
	 * ONLINE alone gives 256; ONLINE with AUTOLOGIN gives 768.
	 */
	public static final int ONLINE = 0x100;
	public static final int AUTOLOGIN = 0x200;
}
