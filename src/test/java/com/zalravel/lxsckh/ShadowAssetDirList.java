/*
 * Cuts each name from the library's asset listing at its first slash and drops repeats, so a
 * folder lists only its direct entries, kept in first-seen order.
 */
package com.zalravel.lxsckh;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric lists an asset folder with every file below it ("sjkh/index.htm"); a device lists
 * only its own entries ("sjkh"), which the app's asset copy relies on.
 */
@Implements(AssetManager.class)
public class ShadowAssetDirList extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String s : ShadowArscAssetManager14.nativeList(ptr, path))
			names.add(s.indexOf('/') > 0 ? s.substring(0, s.indexOf('/')) : s);
		return names.toArray(new String[0]);
	}
}
