/*
 * Robolectric tests of the contact store, each against a fresh DB on the test application, adding
 * rows through add and checking what getContacts returns after deletes or refused inserts.
 */
package at.wana.schutzengel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.SQLException;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
	private final DB db = new DB(RuntimeEnvironment.getApplication());

	private long add(String name, String number) {
		DB.ContactInfo ci = db.new ContactInfo();
		ci.contactName = name;
		ci.phoneNumber = number;
		// The returned long is the new row's id, which the first test compares with getContacts
		// and passes back to deleteContact.
		return db.addContact(ci);
	}

	@Test
	public void contactsComeBackInIdOrderAndDeleteRemovesOnlyThatId() {
		long anna = add("Anna", "+43111");
		long ben = add("Ben", "+43222");
		add("Cleo", "+43333");
		// deleteContact takes an int, so the id is narrowed; deleting 99 must match none of the
		// three rows, as the size of 2 confirms.
		db.deleteContact((int) ben);
		db.deleteContact(99);
		ArrayList<DB.ContactInfo> contacts = db.getContacts();
		assertEquals(2, contacts.size());
		assertEquals(anna, contacts.get(0).id);
		assertEquals("+43111", contacts.get(0).phoneNumber);
		assertEquals("Cleo", contacts.get(1).contactName);
	}

	@Test
	public void aContactWithoutNumberOrNameIsRefused() {
		assertThrows(SQLException.class, () -> add("Anna", null));
		assertThrows(SQLException.class, () -> add(null, "+43111"));
		// Neither refused insert may leave a partial row behind.
		assertEquals(0, db.getContacts().size());
	}
}
