/*
 * Tests the contacts picker that the add-customer screen opens, with the device's call log and
 * phone book replaced by the Rows provider registered under their authorities. Before each test
 * three calls on different days and two phone-book entries are inserted through the content
 * resolver, so the picker reads them through the same query path it uses on a device. The tests
 * read the picker's list as rows of view texts, search it, switch it from the call log to the
 * phone book, and check the name and phone handed back to the add screen. A SIM variant registers
 * one more provider and marks the SIM ready.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.loggedInAgent;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.returnResult;
import static com.bravofen.broker.JobTestSupport.type;
import static com.bravofen.broker.jobs.CustomerScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.ui.AddCustomerActivity;
import com.bravofen.broker.ui.ContactsActivity;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contacts picker, over the call log and the phone book that the test's providers hold. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	/**
	 * Views that make up a call-log row: name, number and call time, read in that order.
	 */
	static final int[] CALL = { R.id.txt_name, R.id.txt_phone, R.id.txt_date };

	/** The device's call log or phone book for the test: rows in an in-memory SQLite table, queried as the app asks. */
	public static class Rows extends ContentProvider {
		/**
		 * One table per provider instance; every registration of Rows builds its own, so call-log
		 * rows never appear in the phone-book list.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that disappears with the test.
			db = SQLiteDatabase.create(null);
			// The columns are the union of the call-log and phone-data column names the app asks
			// for, so both stores can share this one schema.
			db.execSQL("create table t (_id integer primary key, date integer, number text, type integer, name text,"
					+ " display_name text, data1 text, photo_id integer, contact_id integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI is ignored: every path under the authority reads the same table, with the
			// app's projection, selection and sort order passed through.
			return db.query("t", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the given URI; SQLiteDatabase.insert returns -1 on
			// failure, so a failed insert yields a URI ending in -1.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("t", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("t", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("t", values, selection, args);
		}
	}

	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
		// Both authorities must be registered before the rows are inserted, or the resolver has no
		// provider to insert into.
		Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
		// The days differ so the newest-first order can be checked; the first call has no cached
		// name and is shown by number alone.
		call("13900000201", null, 1);
		call("13900000202", "李四", 3);
		call("13900000203", "王五", 2);
		// This number is stored with spaces, to show the list shows it as stored while the value
		// handed back has them removed.
		contact(Phone.CONTENT_URI, "陈七", "139 0000 0204");
		contact(Phone.CONTENT_URI, "李八", "13900000205");
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	/** From the add-customer screen: the call log newest first, a search, then the phone book; the picked name and phone go back. */
	@Test
	public void pickAContact() throws Exception {
		loggedInAgent("13811110015");
		AddCustomerActivity add = openAdd();
		add.findViewById(R.id.btn_address_book).performClick();
		ContactsActivity picker = next(add, ContactsActivity.class);
		ListView lv = (ListView) picker.findViewById(R.id.lv_contacts);
		// Newest first: day 3, then 2, then 1, each formatted in local time as it was parsed.
		assertEquals("[李四 13900000202 2026-01-03 09:30, 王五 13900000203 2026-01-02 09:30, 13900000201 2026-01-01 09:30]", rows(lv, CALL));
		// A search matches part of the number.
		type(picker, R.id.edt_search, "0203");
		assertEquals("[王五 13900000203 2026-01-02 09:30]", rows(lv, CALL));
		// Tapping the phone tab switches the list to the phone book.
		picker.findViewById(R.id.txt_phone).performClick();
		assertEquals("[陈七 139 0000 0204, 李八 13900000205]", rows(lv, R.id.txt_name, R.id.txt_phone));
		type(picker, R.id.edt_search, "陈");
		assertEquals("[陈七 139 0000 0204]", rows(lv, R.id.txt_name, R.id.txt_phone));
		pick(lv, 0);
		assertTrue(picker.isFinishing());
		returnResult(add, picker);
		// The phone handed back to the add screen has its spaces removed.
		assertEquals("陈七 13900000204", shown(add, R.id.edt_name, R.id.edt_phone));
	}

	/** With a SIM in use its contacts follow the phone book's, and a search filters them as well. */
	@Test
	public void simContactsAreSearchedToo() throws Exception {
		// The SIM store needs its own authority and the SIM must report READY; the SIM contact
		// goes to the adn path under that authority.
		Robolectric.setupContentProvider(Rows.class, "icc");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		contact(Uri.parse("content://icc/adn"), "周九", "13900000206");
		loggedInAgent("13811110016");
		AddCustomerActivity add = openAdd();
		add.findViewById(R.id.btn_address_book).performClick();
		ContactsActivity picker = next(add, ContactsActivity.class);
		ListView lv = (ListView) picker.findViewById(R.id.lv_contacts);
		picker.findViewById(R.id.txt_phone).performClick();
		// SIM contacts come after the phone-book ones.
		assertEquals("[陈七 139 0000 0204, 李八 13900000205, 周九 13900000206]", rows(lv, R.id.txt_name, R.id.txt_phone));
		type(picker, R.id.edt_search, "陈");
		assertEquals("[陈七 139 0000 0204]", rows(lv, R.id.txt_name, R.id.txt_phone));
	}

	/** A call on the given day of January 2026 at 09:30, local time. */
	static void call(String number, String name, int day) throws Exception {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		// The day is appended to a fixed month prefix ending in zero, so it must be a single digit
		// from 1 to 9; the pattern is parsed in the default time zone, matching the picker's
		// local-time display.
		v.put(CallLog.Calls.DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-0" + day + " 09:30").getTime());
		v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/**
	 * Adds a phone-book entry to the given store, with the name and number under the Phone column
	 * names the picker reads.
	 */
	static void contact(Uri book, String name, String number) {
		ContentValues v = new ContentValues();
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		app().getContentResolver().insert(book, v);
	}
}
