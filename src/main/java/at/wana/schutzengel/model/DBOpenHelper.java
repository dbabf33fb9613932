/*
 * Opens the SQLite database "Schutzengel" at schema version 1, creating the contact table the
 * first time it is opened.
 */
package at.wana.schutzengel.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, "Schutzengel", null, DATABASE_VERSION);
	}

	/**
	 * Declaring id as integer primary key makes SQLite fill it in on insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// contact: id, phonenumber, name

		db.execSQL("CREATE TABLE contact ( id integer not null primary key, "
				+ "phonenumber varchar(255) not null, "
				+ "name varchar(255) not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
