/*
 * Holds a public database handle, left unset by the constructor, and a fixed file name.
 */
package com.galdanix.android.engine;

import android.database.sqlite.SQLiteDatabase;

public class SQLite {

	public SQLiteDatabase db;
	public final String db_name = "base.db";
	
	public SQLite(){
	}	
}
