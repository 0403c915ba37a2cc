package com.tortatix.mini.chuhan;

/**
 * Base of a channel platform: what a platform does not write itself.
 */
public abstract class AbstractChannelPlatform implements ChannelPlatformInterface {
	/**
	 * Does nothing by default; platforms that act on a sent receipt override it.
	 */
	@Override
	public void onReceiptSended(String productid) {
	}
}
