/*
 * Opens the database file named at construction, read-write from the context's database directory;
 * it does not create the file or its tables.
 */
package com.galdanix.android.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

// Opens the app's existing database of that name
public class DbOpenHelper {

	private final Context context;
	private final String name;

	public DbOpenHelper(Context context, String name){
		this.context = context;
		this.name = name;
	}

	public SQLiteDatabase openDataBase(){
		return SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
}
