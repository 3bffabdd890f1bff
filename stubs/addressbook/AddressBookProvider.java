/*
 * Stand-in for the phone's address book: the device's contacts provider (authority
 * com.android.contacts), which Robolectric does not have. Tests and the start command register it
 * for that authority and give it its rows (add). It answers the ContactsContract queries the app
 * makes, from an in-memory SQLite database: raw_contacts (_id, version), data/phones (_id,
 * raw_contact_id, data1, data2, display_name, photo_id, data_version; the app's own selections and
 * sort orders), data (_id, data15 for photos), contacts/<id>/photo (data15) and phone_lookup/<number>,
 * which matches numbers loosely as the device does (PhoneNumberUtils.compare). A person is one raw
 * contact, so a contact's id is its raw contact's.
 */
package addressbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public final class AddressBookProvider extends ContentProvider {

    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = { "raw_contacts", "phones", "data", "lookup", "photos" };

    static {
        MATCHER.addURI("com.android.contacts", "raw_contacts", 0);
        MATCHER.addURI("com.android.contacts", "data/phones", 1);
        MATCHER.addURI("com.android.contacts", "data", 2);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", 3);
        MATCHER.addURI("com.android.contacts", "contacts/#/photo", 4);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER,"
                + " display_name TEXT, photo_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data15 BLOB, data_version INTEGER)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, raw_contact_id, data1, data2, data_version,"
                + " display_name, photo_id FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id"
                + " WHERE mimetype = '" + PHONE + "'");
        // PhoneLookup's _id is the contact's, not the phone row's.
        db.execSQL("CREATE VIEW lookup AS SELECT raw_contact_id AS _id, _id AS phone_id, data1 AS number,"
                + " display_name, photo_id FROM phones");
        db.execSQL("CREATE VIEW photos AS SELECT raw_contacts._id AS contact_id, data15 FROM raw_contacts"
                + " JOIN data ON data._id = photo_id");
        return true;
    }

    /** Adds a person to the address book, with one mobile number or none; returns the phone's id (-1 without). */
    public long add(String name, String number) {
        ContentValues person = new ContentValues();
        person.put("version", 1);
        person.put("display_name", name);
        long rawId = db.insert("raw_contacts", null, person);
        if (number == null) {
            return -1;
        }
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", rawId);
        phone.put("mimetype", PHONE);
        phone.put("data1", number);
        phone.put("data2", 2);
        phone.put("data_version", 0);
        return db.insert("data", null, phone);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (match == 3) {
            StringBuilder marks = new StringBuilder("-1");
            List<String> ids = new ArrayList<String>();
            Cursor all = db.query("lookup", new String[] { "phone_id", "number" }, null, null, null, null, null);
            while (all.moveToNext()) {
                if (PhoneNumberUtils.compare(all.getString(1), uri.getLastPathSegment())) {
                    marks.append(",?");
                    ids.add(all.getString(0));
                }
            }
            all.close();
            selection = "phone_id IN (" + marks + ")";
            selectionArgs = ids.toArray(new String[0]);
        } else if (match == 4) {
            selection = "contact_id = ?";
            selectionArgs = new String[] { uri.getPathSegments().get(1) };
        }
        return db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
