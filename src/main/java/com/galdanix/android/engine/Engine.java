package com.galdanix.android.engine;

public class Engine {
	 public static native CharSequence GetSearchXML(String text);
	 public static native CharSequence GetStreamVideo(String src, String strem, String yid);

	 public static native CharSequence UrlGetAdd(String app_name);
	 public static native CharSequence UrlGetMobId(String text);
}
