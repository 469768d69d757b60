/*
 * Shows search results as a tappable list and saves a tapped video into the local SQLite database.
 * onCreate reads the "status" and "qsearch" extras. startGen then either builds the list from
 * xml.data_list or, when the XML result is the string "null", calls reload, which restarts the
 * activity on the "most_popular" query with status "404". A tap copies the row's fields into d and
 * runs LongOperation. On its background thread, LongOperation fetches a per-video XML, rebuilds a
 * `video_<id>` table, fills it and adds one row to `video`. A worker thread in this chain writes
 * video_img_icon, which sqlAdd reads only after join returns.
 */
package brirerix.blender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galdanix.android.engine.Data;
import com.galdanix.android.engine.Engine;
import com.galdanix.android.engine.GetXML;
import com.galdanix.android.engine.SQLite;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ActivitySearch extends Activity {
	GetXML xml = new GetXML();
	Data d = new Data();
	SQLite sql = new SQLite();
	
	ListView listView;
	private static ProgressDialog progressDialog;
	/**
	 * Each of these starts at "0". A worker resets video_img_icon to "0" on any failure, and
	 * sqlAdd then skips the insert into `video`.
	 */
	String video_name = "0";
	String video_id = "0";
	String video_img = "0";
	String video_img_icon = "0";
	DBHelper dbHelper;
	public Map<String, Object> map;
	/**
	 * Each get_xml_add_* call appends one worker to this list, then starts and joins every entry
	 * in it.
	 */
	List<Thread> threads = new ArrayList<Thread>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView adds content, so these
		// calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        dbHelper = new DBHelper(this);
        d.APP_PNAME = getApplicationContext().getPackageName();
        
        // The launching intent must carry both the "status" and the "qsearch" extras.
        xml.d.get_status = getIntent().getExtras().getString("status");
        xml.d.GetLinkSearchXML = (String) Engine.GetSearchXML(d.APP_PNAME);
        xml.d.get_xml_qsearch = getIntent().getExtras().getString("qsearch");
        
        // Status "404" marks the restarted launch from reload, so the not-found text is shown
        // above whatever startGen builds.
        if (xml.d.get_status.equals("404")) {
        	genTop();
			startGen();
    	} else {
    		startGen();
    	}
	}

	private void startGen() {
		try {
			// The literal string "null" stands for no result. With status "200", reload restarts
			// the activity. With status "404", reload returns, and the not-found layout stays on
			// screen.
			if (xml.get_xml().equals("null")) {
				reload();
	    	} else {
	    		genList();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private void genTop() {
		TextView text = findViewById(R.id.text_404);
		text.setText(getString(R.string.not_found));
	}

	/**
	 * Replaces the content view with a bare ListView. SimpleAdapter copies the "name", "id", "src"
	 * and "title" values of each map into the four TextViews of a row.
	 */
	private void genList() {
		listView = new ListView(this);
		SimpleAdapter adapter = new SimpleAdapter(
			this, xml.data_list, R.layout.activity_search_list, 
			new String[] { "name", "id", "src", "title" }, 
			new int[] { R.id.video_name, R.id.video_id, R.id.video_src, R.id.video_src_title }
		);
		listView.setAdapter(adapter);
		setContentView(listView);
		OnItemClickListener itemClickAdapter = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				ListView lv = ((ListView) arg0);
				// getChildAt indexes only the visible rows, so the first visible position is
				// subtracted. Tapping position 12 while row 10 is on top reads child 2.
				TextView idView = arg0.getChildAt(arg2 - lv.getFirstVisiblePosition()).findViewById(R.id.video_id);
				TextView nameView = arg0.getChildAt(arg2 - lv.getFirstVisiblePosition()).findViewById(R.id.video_name);
				TextView srcView = arg0.getChildAt(arg2 - lv.getFirstVisiblePosition()).findViewById(R.id.video_src);
				TextView srcTitleView = arg0.getChildAt(arg2 - lv.getFirstVisiblePosition()).findViewById(R.id.video_src_title);
				d.video_id = idView.getText().toString();
				d.video_name = nameView.getText().toString();
				d.video_src = srcView.getText().toString();
				d.video_src_title = srcTitleView.getText().toString();
				addVideoToBase();
				
			}
		};
		listView.setOnItemClickListener(itemClickAdapter);
	}

	public void addVideoToBase(){
		// The dialog is shown on the UI thread while the task works. The activity closes at the
		// end of sqlAddPrepare.
		new LongOperation().execute("");
		pd_start();
	}
	
	/**
	 * Runs on the AsyncTask thread, and finish() runs even if waiting on the worker was
	 * interrupted.
	 */
	private void sqlAddPrepare() {
		try {
			sqlAdd(d.url_get_add, d.video_id);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
	}
	
	private void sqlAdd(String url_get_add, String video_id) throws InterruptedException {
		// "0" builds the two-column table and uses get_xml_add_server. "1" adds a video_id column
		// and uses get_xml_add_youtube. Any other value skips both, and video_img_icon keeps its
		// current value.
		if (d.video_src.equals("0")) {
			CreateTableVideoID(video_id);
			get_xml_add_server(url_get_add);
		} else if (d.video_src.equals("1")) {
			CreateTableVideoID(video_id);
			get_xml_add_youtube(url_get_add);
		}
		// The name is escaped here because insert escapes only the id and the image.
		if (!video_img_icon.equals("0"))
			insert(video_id, d.video_name.replace("'", "''"), video_img_icon);
	}

	private void insert(String video_id, String video_name, String video_img){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		video_id = normal(video_id);
		video_img = normal(video_img);
        // INSERT OR REPLACE writes the literal 0 or 1 that matches the branch into video_src.
        if (d.video_src.equals("0")) {
			db.execSQL("INSERT OR REPLACE INTO `video` (video_id, video_name, video_src, video_img) VALUES ('" + video_id + "', '" + video_name + "', 0, '" + video_img + "');");
		} else if (d.video_src.equals("1")) {
			db.execSQL("INSERT OR REPLACE INTO `video` (video_id, video_name, video_src, video_img) VALUES ('" + video_id + "', '" + video_name + "', 1, '" + video_img + "');");
		}
		dbHelper.close();
	}
	
	private void CreateTableVideoID(String video_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Dropping and recreating the table means adding the same id again replaces its earlier
		// rows. VACUUM then reclaims the freed pages.
		db.execSQL("DROP TABLE IF EXISTS " + videoTable(video_id) + ";");
        db.execSQL("VACUUM;");
        if (d.video_src.equals("0")) {
			db.execSQL(
	        		"CREATE TABLE " + videoTable(video_id) + " (" +
	        			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
	                	"video_name TEXT NOT NULL," +
	                	"video_img BLOB NOT NULL" +
	                ");"
	        );
		} else if (d.video_src.equals("1")) {
	        db.execSQL("CREATE TABLE " + videoTable(video_id) + " (" +
        			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                	"video_name TEXT NOT NULL," +
                	"video_id TEXT NOT NULL," +
                    "video_img BLOB NOT NULL" +
                ");"
	        );
		}
        dbHelper.close();
	}
	
	public void get_xml_add_server(final String url_get_add) throws InterruptedException {
        // Network and parsing run on the worker. join then blocks the calling task thread, so
        // video_img_icon is settled before sqlAdd reads it.
        threads.add(new Thread(new Runnable() {
            public void run() {
                try {
                	Document doc = getDocument(url_get_add);
                	NodeList nodes_video_name = doc.getElementsByTagName("video_name");
                	NodeList nodes_video_img = doc.getElementsByTagName("video_img");
                	NodeList nodes_video_img_icon = doc.getElementsByTagName("video_img_icon");
                	// The icon comes from the first video_img_icon element. If it is missing, an
                	// exception is thrown and the catch block sets video_img_icon back to "0".
                	video_img_icon = nodes_video_img_icon.item(0).getFirstChild().getNodeValue();
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// The name and image lists are paired by index i. If the image list is
					// shorter, the call throws once it runs out, and rows inserted before that
					// stay in the table.
					for (int i = 0; i < nodes_video_name.getLength(); i++) {
	        			map = new HashMap<String, Object>();
	        			video_name = normal(nodes_video_name.item(i).getFirstChild().getNodeValue());
	        			video_img = normal(nodes_video_img.item(i).getFirstChild().getNodeValue());
	        			map.put("video_name", video_name);
	        			map.put("video_img", video_img);
						// The table name comes from d.video_id, the tapped id, and not from the
						// parsed values.
						db.execSQL("INSERT INTO " + videoTable(d.video_id) + " ('video_name', 'video_img') VALUES ('" + video_name + "', '" + video_img + "');");
	        		}
					dbHelper.close();
                } catch (Exception e) {
					e.printStackTrace();
					video_img_icon = "0";
				}
            }
        }));
        
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }
	
	public void get_xml_add_youtube(final String url_get_add) throws InterruptedException {
        threads.add(new Thread(new Runnable() {
            public void run() {
                try {
                	Document doc = getDocument(url_get_add);
                	NodeList nodes_video_name = doc.getElementsByTagName("video_name");
                	NodeList nodes_video_id = doc.getElementsByTagName("video_id");
                	NodeList nodes_video_img = doc.getElementsByTagName("video_img");
                	NodeList nodes_video_img_icon = doc.getElementsByTagName("video_img_icon");
                	video_img_icon = nodes_video_img_icon.item(0).getFirstChild().getNodeValue();
					SQLiteDatabase db = dbHelper.getWritableDatabase();
	        		for (int i = 0; i < nodes_video_name.getLength(); i++) {
	        			map = new HashMap<String, Object>();
	        			video_name = normal(nodes_video_name.item(i).getFirstChild().getNodeValue());
	        			// This overwrites the video_id field, not d.video_id, so every row still
	        			// goes into the tapped video's table.
	        			video_id = normal(nodes_video_id.item(i).getFirstChild().getNodeValue());
	        			video_img = normal(nodes_video_img.item(i).getFirstChild().getNodeValue());
	        			map.put("video_name", video_name);
	        			map.put("video_id", video_id);
	        			map.put("video_img", video_img);
						db.execSQL("INSERT INTO " + videoTable(d.video_id) + " ('video_name', 'video_id', 'video_img') VALUES ('" + video_name + "', '" + video_id + "', '" + video_img + "');");
	        		}
					dbHelper.close();
                } catch (Exception e) {
					e.printStackTrace();
					video_img_icon = "0";
				}
            }
        }));
        
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }
	
	/**
	 * Opens the URL and parses the whole stream into a DOM. The finally block closes the stream
	 * even when parsing throws.
	 */
	private Document getDocument(String chkID) throws Exception {
		URL documentUrl = new URL(chkID);
		URLConnection conn  = documentUrl.openConnection();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder dbd = dbf.newDocumentBuilder();
		// External entities are never fetched
		dbd.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = null;
		InputStream ins = null;
		
		try {
			ins = conn.getInputStream();
			doc = dbd.parse(ins);
		} finally {
			if (ins != null)
				ins.close();
		}
		return doc;
	}
	
	/**
	 * Doubles single quotes so the value fits inside a SQL string literal: O'Neil becomes O''Neil.
	 */
	public String normal(String str){
    	return str.replace("'", "''");
    }

	/**
	 * Wraps the id in backticks as an identifier and doubles any backticks inside it. "12" becomes
	 * `video_12`, and "a`b" becomes `video_a``b`.
	 */
	private String videoTable(String id) {
		return "`video_" + id.replace("`", "``") + "`";
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Opens the database named by sql.db_name at version 1. onCreate builds only `video`, and the
	 * per-video tables are created while the app runs.
	 */
	class DBHelper extends SQLiteOpenHelper{

        public DBHelper(Context context) {
            super(context, sql.db_name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(
        		"CREATE TABLE video (" +
        			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                	"video_id TEXT NOT NULL," +
                	"video_name TEXT NOT NULL," +
                    "video_src INTEGER DEFAULT 0," +
                    "video_img BLOB NOT NULL" +
                ");"
        	);
		}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
	
	/**
	 * Looks up the add URL for the tapped id, then runs the whole save chain off the UI thread.
	 * The other callbacks do nothing.
	 */
	public class LongOperation extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... params) {
	    	d.url_get_add = (String) Engine.UrlGetAdd(d.video_id);
	    	sqlAddPrepare();
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    }

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected void onProgressUpdate(Void... values) {
	    }
	}
	
	public void pd_start() {
		// An indeterminate dialog, kept in a static field.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.string_dialog), true);
	}   
	
	// Restarts this activity with the most popular list, unless it is already showing it
	private void reload() throws InterruptedException{
    	// On a "200" launch, the 404 toast is shown first, but only for a non-empty query. The
    	// popular-list toast is always shown after it.
    	if (xml.d.get_status.equals("200")) {
	    	if (xml.d.get_xml_qsearch.length() > 0) {
	    		LayoutInflater inflater = getLayoutInflater();
	    		View layout = inflater.inflate(R.layout.custom_layout_404, findViewById(R.id.toast_layout));
	    		Toast toast = new Toast(getApplicationContext());
	    		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    		toast.setDuration(Toast.LENGTH_SHORT);
	    		toast.setView(layout);
	    		toast.show();
	    	}
    		LayoutInflater inflater = getLayoutInflater();
    		View layout = inflater.inflate(R.layout.custom_layout_top, findViewById(R.id.toast_layout));
    		Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
    	}
	    // A "404" launch is already the fallback, so returning here stops the activity from
	    // restarting again and again.
	    if (xml.d.get_status.equals("404"))
	    	return;
	    // Reuses the current intent with new extras. Together, overridePendingTransition(0, 0) and
	    // FLAG_ACTIVITY_NO_ANIMATION make the restart show no transition.
	    Intent intent = getIntent();
	    intent.putExtra("qsearch", "most_popular");
	    intent.putExtra("status", "404");
	    overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
	    startActivity(intent);
	}
}
