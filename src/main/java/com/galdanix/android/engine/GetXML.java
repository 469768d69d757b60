/*
 * Fetches an XML search result over the network and turns it into a list of maps, one per id
 * element. get_xml_search builds the query URL from the shared Data fields and runs the download
 * and parse on one worker thread. It waits for that thread with join, so data_list, map_search_int
 * and not_found are filled when the call returns. The last entry's values also remain in d.
 * not_found becomes "null" when the download or parse fails, or when a name's text is null.
 */
package com.galdanix.android.engine;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GetXML {
	public Data d = new Data();
	public Map<String, Object> map;
    public ArrayList<HashMap<String, Object>> data_list;
    
    String not_found = "0";
    int map_search_int = 0;
    
    final List<Thread> threads = new ArrayList<Thread>();

	/**
	 * Blocks until the search finishes, then returns "0" on success or "null" on failure or a
	 * literal null name.
	 */
	public String get_xml() throws Exception{

		get_xml_search();
    	
		return not_found;
	}
	public void get_xml_search() throws InterruptedException, UnsupportedEncodingException{
	    // Spaces in the query become %20 rather than +, so "a b" becomes &q=a%20b; normalURL then
	    // replaces any raw spaces left in the base link.
	    final String q = normalURL(d.GetLinkSearchXML+"&q="+URLEncoder.encode(d.get_xml_qsearch, "UTF-8").replace("+", "%20"));
	    // Clearing stops join from waiting on threads from an earlier search, and stops restarting
	    // them, which would throw IllegalThreadStateException.
	    threads.clear();
	    not_found = "0";
    	    
		threads.add(new Thread(new Runnable() {
			public void run() {
			    // получаем список объектов из XML файла
			    Document doc;
				try {
					doc = getDocument(q);
					
				    NodeList nodes_names = doc.getElementsByTagName("name");
				    NodeList nodes_id = doc.getElementsByTagName("id");
				    NodeList nodes_src= doc.getElementsByTagName("src");
				    
				    // The count comes from the id elements, and name and src are read at the same
				    // index, so a shorter name or src list throws inside the loop and sets
				    // not_found.
				    map_search_int = nodes_id.getLength();
		            data_list = new ArrayList<HashMap<String, Object>>(); 
		            
		            d.video_name = "0";
		            d.video_src = "0";
		            
				    for (int i = 0; i < nodes_id.getLength(); i++) {
				    	map = new HashMap<String, Object>();
				   
				        d.video_name = nodes_names.item(i).getFirstChild().getNodeValue();
				        if (d.video_name.equals("null"))
				        	not_found = "null";
				        
				        d.video_id = nodes_id.item(i).getFirstChild().getNodeValue();
				        d.video_src = nodes_src.item(i).getFirstChild().getNodeValue();
				    
				        map.put("name", d.video_name);
				        map.put("id", d.video_id);
				        map.put("src", d.video_src);
	
				        // An src of "0" marks a stream entry, and any other value is labelled
				        // YouTube.
				        if (d.video_src.equals("0"))
				        	map.put("title", "stream");
				        else
				        	map.put("title", "YouTube");
				        
				        data_list.add((HashMap<String, Object>) map);
				    }
				    
				} catch (Exception e) {e.printStackTrace(); not_found = "null";}
			}
		}));
		for (Thread t : threads) {
			t.start();
		}
		// Joining makes the whole search synchronous for the caller.
		for (Thread t : threads) {
			t.join();
		}
	}
	
	private Document getDocument(String url) throws Exception {
        URL u = new URL(url);
        URLConnection conn = u.openConnection();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities from downloaded XML
        dbf.setExpandEntityReferences(false);
        // A parser that rejects these feature names throws, and the catch lets parsing continue
        // with only entity expansion disabled.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();

        InputStream in = null;
        try {
            in = conn.getInputStream();
            return db.parse(in);
        }
        finally {
            // This runs even when parse throws, and in stays null only if getInputStream itself
            // failed.
            if (in != null) {
                in.close();
            }
        }
    }

	/**
	 * Only literal spaces are replaced, and other characters pass through unchanged.
	 */
	public String normalURL(String in){
		//Нужно преобразовать пробел между строками (код 32) в %20
	    in = in.replace(" " , "%20");
	    return in;
	}
}
