/*
 * Stores and reads phone contacts, each a number and a name, in the SQLite table contact, whose
 * schema DBOpenHelper creates on first open. Every method gets the writable database from the
 * helper and runs one query, insert or delete on it.
 */
package at.wana.schutzengel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DB {
	
	/**
	 * A non-static inner class, so code outside DB builds one as db.new ContactInfo().
	 */
	public class ContactInfo {
		public long id;
		public String phoneNumber;
		public String contactName;
		
		public String toString() {
			return "id = "+id+" phoneNumber = "+phoneNumber+" contactName = "+contactName;
		}
	}
	
	private DBOpenHelper dbOpenHelper = null; 
	
	public DB(Context ctx) {
		dbOpenHelper = new DBOpenHelper(ctx);
	}

	/**
	 * Rows come back sorted by ascending id; an empty table gives an empty list, not null.
	 */
	public ArrayList<ContactInfo> getContacts() {
		SQLiteDatabase sd = dbOpenHelper.getWritableDatabase();
		ArrayList<ContactInfo> cl = new ArrayList<ContactInfo>();
		Cursor c = sd.rawQuery("SELECT id, phonenumber, name FROM contact ORDER BY id", new String[0]);
		if(c!=null) {
			while(c.moveToNext()) {
				ContactInfo ci = new ContactInfo();
				ci.id = c.getLong(0);
				ci.phoneNumber = c.getString(1);
				ci.contactName = c.getString(2);
				cl.add(ci);
			}
			c.close();
		}
		return cl;
	}

	/**
	 * Returns the row id SQLite assigns; ci.id is not written. A null number or name makes
	 * insertOrThrow throw, since both columns are not null.
	 */
	public long addContact(ContactInfo ci) {
		SQLiteDatabase sd = dbOpenHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("phonenumber", ci.phoneNumber);
		cv.put("name", ci.contactName);
		return sd.insertOrThrow("contact", null, cv);
	}

	public void deleteContact(int id) {
		SQLiteDatabase sd = dbOpenHelper.getWritableDatabase();
		// An unknown id deletes nothing and raises no error.
		sd.execSQL("DELETE FROM contact WHERE id = ?", new Object[]{id});
	}
	
}
