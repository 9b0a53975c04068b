/*
 * Stores connection settings as parcel-serialized blobs in a single SQLite table keyed by an
 * autoincrement id. The constructor opens the writable database at once, so the table is created
 * on first use. store() turns a settings object into bytes with marshall(). getConnections() reads
 * every row back through unmarshall() and restores each id from the key column.
 */
package rs.rdp2.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DB extends SQLiteOpenHelper {

	private final static String TABLE_NAME = "CON_TBL";
	private final static String ID_FLD = "_id";
	private final static String DATA_FLD = "DATA";

	private SQLiteDatabase _db;

	/**
	 * Opening the writable database here runs onCreate on a fresh install, so every later query
	 * finds the table.
	 */
	public DB(Context context) {
		super(context, "data.db", null, 1000);
		_db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME
				+ " ( "
				+ ID_FLD
				+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ DATA_FLD
				+ " BLOB NOT NULL);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public List<SessionSettings> getConnections() {
		List<SessionSettings> list = new ArrayList<SessionSettings>();
		// A null column list returns all columns in table order, so index 0 is _id and index 1 is
		// DATA; rows come back in ascending id order. An empty table yields an empty list.
		Cursor cr = _db.query(TABLE_NAME, null, null, null, null, null, ID_FLD);
		if (cr.moveToFirst())
			do {
				SessionSettings c = unmarshall(cr.getBlob(1), SessionSettings.CREATOR);
				c.setId(cr.getLong(0));
				list.add(c);
			} while (cr.moveToNext());

		cr.close();
		return list;
	}

	public static byte[] marshall(Parcelable parceable) {
		Parcel parcel = Parcel.obtain();
		parceable.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	public static <T extends Parcelable> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
		Parcel parcel = unmarshall(bytes);
		T result = creator.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}

	/**
	 * Parcel.unmarshall leaves the read position at the end of the data, so it is rewound to 0
	 * before the creator reads from it.
	 */
	private static Parcel unmarshall(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		return parcel;
	}

	/**
	 * An id of 0 marks an object never saved, so it is inserted and given the new row id,
	 * returning true. A nonzero id updates that row and returns false, even when no row matched.
	 * insertOrThrow throws if the insert fails.
	 */
	public boolean store(SessionSettings connection) {
		ContentValues vs = new ContentValues();
		vs.put(DATA_FLD, marshall(connection));

		if (connection.id() != 0) {
			_db.update(TABLE_NAME, vs, ID_FLD + "=?", new String[] { String.valueOf(connection.id()) });
			return false;
		}
		else {
			connection.setId(_db.insertOrThrow(TABLE_NAME, null, vs));
		}
		return true;
	}

	public void delete(long id) {
		_db.delete(TABLE_NAME, ID_FLD + "=?", new String[] { String.valueOf(id) });
	}
}
