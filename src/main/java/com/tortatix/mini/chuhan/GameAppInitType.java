package com.tortatix.mini.chuhan;

/**
 * How GameApp goes on once initializeSDK has run.
 */
public enum GameAppInitType {
	/** The SDK is ready at once: the update screen opens straight away. */
	INIT_DIRECTLY
}
