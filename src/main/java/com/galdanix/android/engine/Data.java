/*
 * Holds mutable search state as public strings, each starting as "0"; GetXML reads and overwrites
 * these fields.
 */
package com.galdanix.android.engine;

public class Data {
	
	public String APP_PNAME = "0";
	public String GetLinkSearchXML = "0";
	public String video_id = "0";
	public String video_name = "0";
	public String video_src = "0";
	public String video_src_title = "0";
	
	public String url_get_add = "0";
	public String get_xml_qsearch = "0";
	public String get_status = "0";

}
