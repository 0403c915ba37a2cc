/*
 * Part of the Android host stand-in: AssetManager.list as Android gives it, the direct children
 * of a folder. Robolectric's port of the APK listing names files in sub-folders by their whole
 * sub-path ("artres/.version.meta" for "sdxl_assets") and leaves the sub-folders out.
 */
package com.tortatix.mini.host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetListing extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
		if (names == null) {
			return null;
		}
		Set<String> children = new LinkedHashSet<String>();
		for (String name : names) {
			children.add(name.split("/")[0]);
		}
		return children.toArray(new String[0]);
	}
}
