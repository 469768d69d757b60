/*
 * Main screen that lists the stored videos from the "video" table, offers a search box and reloads
 * the list on every resume. The static block loads the native "engine" library before the class is
 * used. DBHelper creates the schema and is used for deletes, while a second handle in sql.db
 * serves reads in getDb. A tap opens ActivityVideoName with the row's id and source, a long press
 * asks to delete the video and its episode table, and a search of at least three characters opens
 * ActivitySearch behind a progress dialog that onResume dismisses. An empty table opens
 * ActivitySearch once with a default query.
 */
package brirerix.blender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.galdanix.android.engine.Data;
import com.galdanix.android.engine.DbOpenHelper;
import com.galdanix.android.engine.SQLite;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
	
	/**
	 * Write helper used to create the schema and run deletes; reads go through sql.db instead.
	 */
	DBHelper dbHelper;
	ImageButton imgButton;
	/**
	 * Static, so the dialog shown before leaving for ActivitySearch can still be dismissed in the
	 * next onResume.
	 */
	static private ProgressDialog progressDialog;
	
	/**
	 * True while no progress dialog is showing; pd_start sets it false and pd_stop sets it back.
	 */
	boolean proc_diag=true;
	/**
	 * Counts automatic searches so that an empty table triggers only one per activity instance.
	 */
	int nullCount=0;
	/**
	 * Set by a long press and read later by the delete dialog's click handler.
	 */
	String video_id="0";
	Data data=new Data();
	SQLite sql=new SQLite();
	
	 static {
			// Runs once when the class is loaded; if the library cannot be found, an
			// UnsatisfiedLinkError is raised.
			System.loadLibrary("engine");
		}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	    
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_main);
		    
		    MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		    
		    AdView mAdView = findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
		    
		    dbHelper = new DBHelper(this);
	        // Forces DBHelper.onCreate to run when the database file is new, so the "video" table
	        // exists before the read handle queries it.
	        create_db();
		    
		    addButtonListener();
		    
		    DbOpenHelper dbOpenHelper = new DbOpenHelper(this, sql.db_name);
		    // Separate read handle used by getDb; the helper's own connection is closed right
		    // after each use.
		    sql.db = dbOpenHelper.openDataBase();
		    
 		    getDb();
 		  
		    
	}
	    
	    /**
	     * Rebuilds the list from every "video" row ordered by video_id and wires the tap and
	     * long-press handlers. It runs in onCreate, in each onResume and after each delete, so at
	     * launch it runs twice; nullCount keeps the empty case from opening the search twice.
	     */
	    private void getDb(){
	    	
		   ListView listView = findViewById(R.id.list);
		    	
	       ArrayList<HashMap<String, Object>> listVideo = new ArrayList<HashMap<String, Object>>();
	      
	       HashMap<String, Object> hm;
	       Cursor videoCursor = sql.db.query("video", new String[] {"video_id", "video_name","video_src","video_img"}, null, null, null, null, "video_id");

 	    	// An empty table skips the loop and calls startNull, leaving the list empty.
 	    	videoCursor.moveToFirst();if (!videoCursor.isAfterLast()) {

	    	    do {
			hm = new HashMap<String, Object>();	
			hm.put("video_id", videoCursor.getString(0));
			hm.put("video_name", videoCursor.getString(1));
			hm.put("video_src", videoCursor.getString(2));
			hm.put("video_img", StringToBitMap(videoCursor.getString(3)));
			
			listVideo.add(hm);
			    } while (videoCursor.moveToNext()); }else startNull();
	
	        // video_src is bound to R.id.src so the tap handler can read it back from the row view
	        // along with the id.
	        SimpleAdapter adapter = new SimpleAdapter(this, listVideo,
	                R.layout.activity_main_list,
	                new String[] {"video_id", "video_name", "video_src", "video_img"},
	                new int[] {R.id.video_id, R.id.text, R.id.src, R.id.img});
	            
	        adapter.setViewBinder(new NewViewBinder());
	        
	        listView.setClickable(true);
	        
	        listView.setOnItemLongClickListener(new OnItemLongClickListener(){
	        	
	        	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	        		ListView lv = (ListView) arg0;

	        	        // Turns the adapter position into an index among visible children, e.g.
	        	        // position 12 with row 10 at the top gives child 2.
	        	        TextView idView = arg0.getChildAt(arg2 - lv.getFirstVisiblePosition()).findViewById(R.id.video_id);
	        	      
	        	        video_id=idView.getText().toString();
	        	        
	        	        final CharSequence[] items = {"   Delete  "};
	        	        
	        	        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	        	        // The dialog has a single entry, so index 0 is the only case handled.
	        	        builder.setTitle("Are you sure delete ?").setItems(items, new DialogInterface.OnClickListener() {
	            	    public void onClick(DialogInterface dialog, int item) {
	            	        switch(item){
	            	        case 0:

	            	        	delete(video_id);

	            	                    break;
	            	        }
	            	    }
	            	    }); 
	        	        builder.show();			 
	        	        
	        	        return true;
	        	}
	        	
	        	});

	        listView.setOnItemClickListener(new OnItemClickListener(){

	    	    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	    	         
	    	    	 ListView lv = (ListView) arg0;

	    	        TextView idView = arg0.getChildAt(arg2 - lv.getFirstVisiblePosition()).findViewById(R.id.video_id);
	    	        TextView srcView = arg0.getChildAt(arg2 - lv.getFirstVisiblePosition()).findViewById(R.id.src);
	    	       
	    	        // Copies the row's id and source into the shared Data object before passing
	    	        // them on as extras.
	    	        data.video_id=idView.getText().toString();	
	    	        data.video_src=srcView.getText().toString();	
	    	        
	    	        Intent intent = new Intent(getApplicationContext(), ActivityVideoName.class);
			  	    intent.putExtra("video_id", data.video_id);
			  	    intent.putExtra("video_src", data.video_src);
			        startActivity(intent);
	    	    
	    	    }
	    		});

	        listView.setAdapter(adapter);
	        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        	
	        videoCursor.close();

	}	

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

		public void addButtonListener() {

			final EditText myText=findViewById(R.id.editText);
			
			myText.setOnKeyListener(new OnKeyListener() {
		        public boolean onKey(View v, int keyCode, KeyEvent event) {
		            // Reacts only to ACTION_UP, since Enter delivers both a down and an up event
		            // and would otherwise search twice.
		            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
		            	getSearch(myText.getText().toString());
		                return true;
		            }else
		                return false;                  
		        }});
			
			imgButton = findViewById(R.id.imageButton);
			imgButton.setOnClickListener(new OnClickListener() {
 
				@Override
				public void onClick(View view) {
 
					getSearch(myText.getText().toString());
					
					 

				}});
			}	
		
	    public void getSearch(String query){
		    
			// Queries shorter than three characters only show a toast, e.g. "ab" is rejected and
			// "abc" is searched.
			if(query.length()<3){
				Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.minimum_search), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();	
				
	}else{
		  // Shows the progress dialog only when none is already showing.
		  if(proc_diag){
			  pd_start();
			  } 
		  
		   	Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
		  	    intent.putExtra("qsearch", query);
		  	    intent.putExtra("status", "200");
		        startActivity(intent);	
		        

			}	
		}    

	 	@Override
	    public void onBackPressed() {

	        // Asks for confirmation before finishing the activity.
	        new AlertDialog.Builder(this).setTitle(getString(R.string.ask_exit)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


	                public void onClick(DialogInterface dialog, int which) {
	                    finish();
	                }
	            }).setNegativeButton(android.R.string.no, null).create().show();
	    }
	    
	   
	    class DBHelper extends SQLiteOpenHelper{

		      public DBHelper(Context context) {
		    	  
		          // Schema version 1; with onUpgrade empty, raising the version would not change
		          // any table.
		          super(context, sql.db_name, null, 1);
		      }

		      public void onCreate(SQLiteDatabase db) {
		    		
		          // video_id is UNIQUE, and video_src is INTEGER but read with getString, which
		          // yields "0" or "1" for the source checks on the next screen.
		          db.execSQL("CREATE TABLE video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,video_id TEXT NOT NULL UNIQUE,video_name TEXT NOT NULL,video_src INTEGER DEFAULT 0,video_img BLOB NOT NULL);");
		      }

		      public void onUpgrade(SQLiteDatabase db, int i, int i1) {
		     
		      }
		}
	    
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

	    public void delete(String video_id){
		
		     SQLiteDatabase db = dbHelper.getWritableDatabase();
		     // The id is bound as a parameter here, but a table name cannot be bound, so the next
		     // line doubles backticks instead, e.g. id a`b gives `video_a``b`.
		     db.execSQL("DELETE FROM `video` WHERE video_id=?;", new Object[] {video_id});
		     db.execSQL("DROP TABLE IF EXISTS "+"`video_"+video_id.replace("`", "``")+"`;");
		     // VACUUM rebuilds the file to reclaim the space from the dropped table; SQLite does
		     // not allow it inside a transaction.
		     db.execSQL("VACUUM;");
		     dbHelper.close();	
		     // Reloads the list through sql.db so the deleted row disappears.
		     getDb();	
	}
	
	    public void create_db(){
		
	    	 dbHelper.getWritableDatabase();
	         dbHelper.close();
	    
	}

	     @Override
	     public void onResume()
	     {
	    
	    	    getDb(); 
	    	    
	    	    // A false flag means a search dialog is still open from before leaving, so it is
	    	    // dismissed on return.
	    	    if(!proc_diag)pd_stop();   	    
		    	    	
	    	    super.onResume();  	    

	    }
		
		@Override
		    public void onDestroy() {
		       
			    super.onDestroy();
			    
			    
		    }
		
	
		public void pd_start() {
			progressDialog = ProgressDialog.show(MainActivity.this, "",
					getString(R.string.string_dialog), true);
			progressDialog.setCancelable(true);
			proc_diag=false;
		}

		public void pd_stop() {
			// Expects pd_start to have created the dialog first; onResume calls this only while
			// proc_diag is false.
			progressDialog.dismiss();
			proc_diag=true;
		}
		
		public void startNull(){
			// Only the first empty load opens the search, using the search_edit string as the
			// query.
			if(nullCount==0){
			nullCount++;
			Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
			intent.putExtra("qsearch", getString(R.string.search_edit));
			intent.putExtra("status", "200");
			startActivity(intent);	}
			
		}
		
}
