/*
 * Declares static native methods that return CharSequence values; the native library must be
 * loaded before any of them is called.
 */
package com.galdanix.android.engine;

public class Engine {
	 public static native CharSequence GetSearchXML(String app_name);
	 public static native CharSequence GetStreamVideo(String episode, String video_id, String app_name);

	 public static native CharSequence UrlGetAdd(String video_id);
	 public static native CharSequence UrlGetMobId(String video_id);
}
