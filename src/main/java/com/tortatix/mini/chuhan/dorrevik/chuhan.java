/*
 * Game activity for the Dorrevik channel. initializeSDK creates the platform with this activity
 * and hands it to JniProxy. The resume and pause lifecycle events are forwarded to the SDK once it
 * exists.
 */
package com.tortatix.mini.chuhan.dorrevik;

import com.tortatix.mini.chuhan.GameApp;
import com.tortatix.mini.chuhan.GameAppInitType;
import com.tortatix.mini.chuhan.JniProxy;

/**
 * Dorrevik channel build of the game activity.
 */
public class chuhan extends GameApp{
	DorrevikPlatform platform = null;
	@Override
	protected GameAppInitType initializeSDK() {
		platform = new DorrevikPlatform(this);
		JniProxy.initialize(this, platform);
        return GameAppInitType.INIT_DIRECTLY;
	}

	@Override
	protected Class<?> getUpdateResourceClass(){
		// Returns this package's resource class, so the update screen resolves this build's
		// layout, ids and strings.
		return R.class;
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	// platform is set only in initializeSDK, and the SDK may be absent, so both are checked
    	// before forwarding.
    	if(platform != null && platform.getDorrevik() != null){
    		platform.getDorrevik().resume(this);
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(platform != null && platform.getDorrevik() != null){
            platform.getDorrevik().pause();
    	}
    }
}
