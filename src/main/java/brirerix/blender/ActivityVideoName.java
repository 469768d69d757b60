/*
 * Shows the episodes of one video list chosen on the previous screen and opens the matching player
 * when an episode is tapped. onCreate starts a background fetch of an API key with MobID, loads a
 * banner ad, opens the local database and then calls fillEpisode. fillEpisode reads the table
 * named after the "video_id" extra and binds rows with NewViewBinder, which decodes Base64 images
 * through StringToBitMap. The "video_src" extra picks the branch: "0" passes a padded episode
 * number to ActivityVideoMP4 and "1" passes the row's video id and the fetched key to
 * ActivityVideoYouTube.
 */
package brirerix.blender;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galdanix.android.engine.DbOpenHelper;
import com.galdanix.android.engine.Engine;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ActivityVideoName extends Activity {
	
	/**
	 * Holds the worker threads made by MobID, which adds each new thread here and then starts the
	 * threads in the list.
	 */
	List<Thread> threads=new ArrayList<Thread>();
	/**
	 * Compared against "0" on each episode click to decide whether an interstitial is requested.
	 */
	final String adUnitId="ca-app-pub-0000000000000000/0000000000";

	private static final String DB_NAME = "base.db";
    private SQLiteDatabase database;
    private InterstitialAd interstitial;
	
	/**
	 * Written by the MobID worker thread and read on the UI thread when a YouTube episode is
	 * opened, hence volatile; it stays "0" until the fetch succeeds, and any failure leaves it
	 * unchanged.
	 */
	volatile String api_key="0";
	/**
	 * Filled with the package name in onCreate and sent to the MP4 player as the "app" extra.
	 */
	String APP_PNAME="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before any content is set, so this comes before
	    // setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);	
	    // Only starts a thread and returns at once, so the key download runs while the screen is
	    // being built.
	    try {
			MobID();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    
		APP_PNAME=getApplicationContext().getPackageName();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_name);
		 MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		 AdView mAdView = findViewById(R.id.adView);
		 AdRequest adRequest = new AdRequest.Builder().build();
		 mAdView.loadAd(adRequest);
		
        // The database must be open before fillEpisode, which queries it directly.
        DbOpenHelper dbOpenHelper = new DbOpenHelper(this, DB_NAME);
        database = dbOpenHelper.openDataBase();
        
		fillEpisode();
	}
	
	
	    /**
	     * Builds one row map per record, choosing the columns and the row layout bindings from
	     * "video_src", then wires the click handler. The cursor is fully copied into maps, so it
	     * can be closed once the adapter is set.
	     */
	    private void fillEpisode(){
		
	    	// The episode table is named from the list id, e.g. id "12" reads table "video_12".
	    	String video_id="video_"+getIntent().getExtras().getString("video_id");
	    	String video_src=getIntent().getExtras().getString("video_src");
	  	    	
	   ListView listView = findViewById(R.id.list);
	    	
       ArrayList<HashMap<String, Object>> listEpisode = new ArrayList<HashMap<String, Object>>();
       
       SimpleAdapter adapter=null;
       
       HashMap<String, Object> hm;
       Cursor episodeCursor = null ;
      
      
       if (video_src.equals("0")){
      episodeCursor = database.query(video_id, new String[] {"_id", "video_name","video_img"}, null, null, null, null, "_id");
        	    
        // moveToFirst on an empty table leaves the cursor after the last row, so the loop is
        // skipped and the list stays empty.
        episodeCursor.moveToFirst();if (!episodeCursor.isAfterLast()) {
		    do {
		// Pads the row's _id to three digits, e.g. _id 7 gives "007" and the label "007. <name>".
		String IntCount = String.format("%03d", Integer.valueOf(episodeCursor.getString(0)));
				
		hm = new HashMap<String, Object>();	
		// The image column holds Base64 text; the decoded Bitmap may be null if decoding fails.
		hm.put("img", StringToBitMap(episodeCursor.getString(2)));
		hm.put("video_name", IntCount+ ". "+(episodeCursor.getString(1)));
		listEpisode.add(hm);
		    } while (episodeCursor.moveToNext()); }
      
        adapter = new SimpleAdapter(this, listEpisode,
        R.layout.activity_video_list,
        new String[] {"img", "video_name"},
        new int[] {R.id.img, R.id.text});
       }else if(video_src.equals("1")){
    	   
    	   // This branch also reads the YouTube id column and binds it to R.id.video_id, so the
    	   // click handler can read it back from the row view.
    	   episodeCursor = database.query(video_id, new String[] {"_id", "video_name","video_id","video_img"}, null, null, null, null, "_id");
    	    
           episodeCursor.moveToFirst();if (!episodeCursor.isAfterLast()) {
       	    do {
       String IntCount = String.format("%03d", Integer.valueOf(episodeCursor.getString(0)));
       				
       		hm = new HashMap<String, Object>();	
      		hm.put("img", StringToBitMap(episodeCursor.getString(3)));
      		hm.put("video_id", (episodeCursor.getString(2)));
      		hm.put("video_name", IntCount+ ". "+(episodeCursor.getString(1)));
      		listEpisode.add(hm);
      		    } while (episodeCursor.moveToNext()); }
         
           adapter = new SimpleAdapter(this, listEpisode,
           R.layout.activity_video_list,
           new String[] {"img", "video_id","video_name"},
           new int[] {R.id.img, R.id.video_id,R.id.text});
      		   
       }
            
        // SimpleAdapter does not bind a Bitmap to an ImageView by default, so the binder handles
        // the "img" values.
        adapter.setViewBinder(new NewViewBinder());

        listView.setClickable(true);
        
        listView.setOnItemClickListener(new OnItemClickListener(){

      	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      	         
      			// Positions start at 0, so position 0 becomes episode "001".
      			String IntStr = String.format("%03d", Integer.valueOf(position+1));
      			
      	    	 ListView lv = (ListView) parent;
      		
      		        // getChildAt counts only the visible rows, so the first visible position is
      		        // subtracted, e.g. position 12 with row 10 at the top gives child 2.
      		        TextView idView = parent.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.video_id);
      		      
      		        String video_id=idView.getText().toString();
      		        
      		        // A new interstitial is requested on each such click; it loads in the
      		        // background while the next activity starts.
      		        if(!adUnitId.equals("0")){	
      		        adStart();
      		        }
      		        
      		        // The padded position goes to the MP4 player, while the id read from the row
      		        // goes to the YouTube player.
      		        if (video_src.equals("0")){
      		       activityVideoMP4(IntStr);
      		        }else if(video_src.equals("1"))
      		       activityVideoYouTube(video_id);
      	    
      	    }
      		});
        
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        episodeCursor.close();

}	
	    // Loads the API key for this video list in a worker thread, without holding up the screen
	    public void MobID() throws InterruptedException{
	    String Url=(String) Engine.UrlGetMobId(getIntent().getExtras().getString("video_id"));

	    	// Network access is not allowed on Android's main thread, so the download and parse
	    	// run here. The key is the text of the first <key> element; a missing element or a
	    	// network error ends in the catch and leaves api_key unchanged.
	    	Thread thread=new Thread(new Runnable() {
	    		private Document doc;

	    			@Override
	    			public void run() {
	    				try {
	    				doc = getDocument(Url);
	    	    		NodeList nodes_api_key = doc.getElementsByTagName("key");
	    				api_key = nodes_api_key.item(0).getFirstChild().getNodeValue(); }
	    				catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    			}
	    		});
	    	threads.add(thread);

	    	for(Thread t:threads){
	    		t.start();
	    	}
	    	
	    	}
	    
	    /**
	     * Opens a connection to the given URL and parses the response body into a DOM Document.
	     * The stream is closed in finally, even when parsing throws.
	     */
	    private Document getDocument(String chkID) throws Exception {
	    	URL documentUrl = new URL(chkID);

	    	URLConnection  conn = documentUrl.openConnection();

	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	try {
	    		// DOCTYPE declarations are refused where the parser supports this feature;
	    		// otherwise the exception is swallowed and parsing goes on without it.
	    		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	} catch (ParserConfigurationException e) {
	    		// Feature not supported by this parser
	    	}
	    	factory.setExpandEntityReferences(false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();

	    	InputStream stream=null;
	    	try {
	    		stream = conn.getInputStream();
	    		return builder.parse(stream);
	    	}	finally {
	    		if (stream!=null) {
	    			stream.close();
	    		}
	    	}
	    	
	    	
	    }
	
	    /**
	     * Binds only Bitmap values on ImageViews; returning false lets SimpleAdapter apply its
	     * default binding to the text fields.
	     */
	    public class NewViewBinder implements SimpleAdapter.ViewBinder
	    {
	        public boolean setViewValue(View view, Object data, String textRepresentation)
	        { 
	            if( (view instanceof ImageView) & (data instanceof Bitmap) )
	            {
	                ImageView iv = (ImageView) view;

	                Bitmap bm = (Bitmap) data;
	                iv.setImageBitmap(bm);
	                return true;
	            }
	            return false;
	        }   
	    } 
	    
	    /**
	     * Creates a fresh interstitial on every call and shows it as soon as it loads; on a load
	     * failure the reference is cleared.
	     */
	    void adStart(){
	    	interstitial = new InterstitialAd(ActivityVideoName.this); 
	    	interstitial.setAdUnitId(adUnitId);
	    	interstitial.setAdListener(new AdListener() {
	    		public void onAdLoaded() {
	    			interstitial.show();	    		}
	    		public void onAdFailedToLoad(int errorCode) {
	    			interstitial=null;
	    		}
	    	
	    	});
	    	
	    	AdRequest adRequest = new AdRequest.Builder().build();
	    	interstitial.loadAd(adRequest);
	    }
	    /**
	     * Sends the padded episode number, the list id as "c" and the package name to the MP4
	     * player.
	     */
	    void activityVideoMP4(String pos){
			Intent intent_video=new Intent(getApplicationContext(), ActivityVideoMP4.class);
			
			String video_id = getIntent().getExtras().getString("video_id");
			
			intent_video.putExtra("episode",pos);
			intent_video.putExtra("c",video_id);
			intent_video.putExtra("app",APP_PNAME);

			startActivity(intent_video);
	   }
	   
	    /**
	     * Passes api_key as it stands at click time, which is "0" if the background fetch has not
	     * finished.
	     */
	    void activityVideoYouTube(String video_id){
	    	Intent intent_video=new Intent(getApplicationContext(), ActivityVideoYouTube.class);
			
			intent_video.putExtra("video_id",video_id);
			intent_video.putExtra("api_key",api_key);

			startActivity(intent_video);
	    }
	    
	    /**
	     * Decodes Base64 text into a Bitmap. Any exception while decoding makes it return null,
	     * and decodeByteArray also returns null when the bytes are not an image.
	     */
	    public static Bitmap StringToBitMap(String encodedString) {
			Bitmap bitmap = null;
		        try {
		            byte[] encodeByte=Base64.decode(encodedString, Base64.DEFAULT);
		            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		        } catch (Exception e) {
		            e.getMessage();
		            return null;
		        }
		        return bitmap;
		}
	    
		@Override
		    public void onDestroy() {
		       	
			    super.onDestroy();
			    
		    }
	
}
