/*
 * Exposes one SQLite database through content URIs under a single authority, backing five tables:
 * markers, maps, GPX files, logs and settings. A URI is first resolved to an integer code by the
 * shared matcher. The code's numeric range picks the table, and an ID or name path segment narrows
 * the rows. The inner DatabaseHelper creates or migrates the schema on first open from the SQL
 * strings held in the nested table classes. Every write notifies the content resolver, and query
 * cursors watch the request URI, so open cursors are told to refresh after inserts, updates and
 * deletes.
 */
package at.fennerel.dataacessobjects;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

/**
 * All operations share the one writable database opened in onCreate; every method below assumes
 * onCreate has already run and set cartoDB.
 */
public class CartoContentProvider extends ContentProvider {

	/*
	 * Provider constants
	 */
	public static final String PROVIDER_NAME = "at.fennerel.contentprovider";
	
	/**
	 * Codes are grouped in disjoint ranges per table (0–2 markers, 50–52 maps, 70–71 GPX, 100–101
	 * logs, 150–151 settings), so query and insert can choose a table with "<" comparisons against
	 * each table's base code. A new code must stay inside its table's range.
	 */
	private static final UriMatcher uriMatcher;
	static {
		// Unregistered paths return NO_MATCH (-1), which every method checks for or falls into its
		// default case.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Uri and method for Markers
		uriMatcher.addURI(PROVIDER_NAME, "markers", Markers.MARKERS);
		// The "#" pattern is added before "*", so an all-digit segment such as "markers/12"
		// resolves to MARKERS_ID. Only a non-numeric segment like "markers/home" reaches
		// MARKERS_NAME.
		uriMatcher.addURI(PROVIDER_NAME, "markers/#", Markers.MARKERS_ID);
		uriMatcher.addURI(PROVIDER_NAME, "markers/*", Markers.MARKERS_NAME);
		// Uri and method for Maps
		uriMatcher.addURI(PROVIDER_NAME, "maps", Maps.MAPS);
		uriMatcher.addURI(PROVIDER_NAME, "maps/#", Maps.MAPS_ID);
		uriMatcher.addURI(PROVIDER_NAME, "maps/*", Maps.MAPS_NAME);
		// Uri and method for KML/GPX
		uriMatcher.addURI(PROVIDER_NAME, "gpx", GPX.GPX);
		uriMatcher.addURI(PROVIDER_NAME, "gpx/#", GPX.GPX_ID);
		// Uri and method for Logs
		uriMatcher.addURI(PROVIDER_NAME, "logs", Logs.LOGS);
		uriMatcher.addURI(PROVIDER_NAME, "logs/#", Logs.LOGS_ID);
		// Uri and method for Settings
		uriMatcher.addURI(PROVIDER_NAME, "settings", Settings.SETTINGS);
		uriMatcher.addURI(PROVIDER_NAME, "settings/#", Settings.SETTINGS_ID);
	}
	
	// ### Fields ###
	private SQLiteDatabase cartoDB;
	private static final String DATABASE_NAME = "cartoDB";
	/**
	 * Changing this number makes the helper run onUpgrade on existing installs, and onUpgrade only
	 * preserves data for the step from 21 to 22.
	 */
	private static final int DATABASE_VERSION = 22;
	
	// ### DatabaseHelper ###
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * A null CursorFactory means the default cursor implementation is used.
		 */
		DatabaseHelper (Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet, or when onUpgrade calls it
			// after dropping every table.
			db.execSQL(Markers.DATABASE_CREATE);
			db.execSQL(Maps.DATABASE_CREATE);
			db.execSQL(GPX.DATABASE_CREATE);
			db.execSQL(Logs.DATABASE_CREATE);
			db.execSQL(Settings.DATABASE_CREATE);
			
			// ContentValues for initial settings
			ContentValues cv = new ContentValues();
			// Seeds exactly one settings row with a default last position, zoom 13 and all flags
			// 0. Callers can then read and update settings without inserting first; on a fresh
			// database this row gets _id 1 from the autoincrement key.
			cv.put(Settings.LAST_LAT, 48.211110);
			cv.put(Settings.LAST_LON, 16.378000);
			cv.put(Settings.LAST_ZOOM, 13);
			cv.put(Settings.LOGIN_SUCESS, 0);
			cv.put(Settings.START_DOWNLOAD, 0);
			cv.put(Settings.DOWLOAD_MAP, 0);
			db.insert(Settings.DATABASE_TABLE, null, cv);
		}

		/**
		 * Only the 21 to 22 step keeps data, by adding the altitude column to the existing markers
		 * table. A fresh table already gets that column from Markers.DATABASE_CREATE. Any other
		 * pair, for example 20 to 22, drops and rebuilds all five tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// upgrade without losing data
			if(oldVersion == 21 && newVersion == 22) {
				db.execSQL(Markers.ADD_ALTITUDE);
				Log.w("!!!!!!Content provider database", "Updating old database v." + oldVersion + " to v." + newVersion + " with Statement: " + Markers.ADD_ALTITUDE);
			} else {
				// destroy the old tables and create new ones. All data will be destroyed.
				Log.w("Content provider database", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

				// Each statement uses IF EXISTS, so dropping a table absent in an older schema
				// does not fail.
				db.execSQL(Markers.DATABASE_UPGRADE);
				db.execSQL(Maps.DATABASE_UPGRADE);
				db.execSQL(GPX.DATABASE_UPGRADE);
				db.execSQL(Logs.DATABASE_UPGRADE);
				db.execSQL(Settings.DATABASE_UPGRADE);

				// Rebuilding reuses onCreate, so the default settings row is seeded again after a
				// destructive upgrade.
				onCreate(db);
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
	}

	// ### End DatabaseHelper ####


	// ### Methods ###
	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		/**
		 * create a writable database which will trigger its 
		 * creation if it doesn't already exist.
		 */
		cartoDB = dbHelper.getWritableDatabase();
		// getWritableDatabase throws when the database cannot be opened rather than returning
		// null. This check therefore reports true whenever that call returned normally.
		return cartoDB != null;
	}

	/**
	 * Resolves the table from the URI code, adds an ID or name restriction, fills in a default
	 * sort order and runs the query against cartoDB. The caller's selection is ANDed by
	 * SQLiteQueryBuilder with the appended WHERE part.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		// NO_MATCH is -1, which would satisfy the "< Maps.MAPS" test below, so it must be rejected
		// before the range checks.
		if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		} else if (uriMatcher.match(uri) < Maps.MAPS) {
			sqLiteQueryBuilder.setTables(Markers.DATABASE_TABLE);
		} else if (uriMatcher.match(uri) < GPX.GPX) {
			sqLiteQueryBuilder.setTables(Maps.DATABASE_TABLE);
		} else if (uriMatcher.match(uri) < Logs.LOGS) {
			sqLiteQueryBuilder.setTables(GPX.DATABASE_TABLE);
		} else if (uriMatcher.match(uri) < Settings.SETTINGS) {
			sqLiteQueryBuilder.setTables(Logs.DATABASE_TABLE);
		} else if (uriMatcher.match(uri) >= Settings.SETTINGS) {
			sqLiteQueryBuilder.setTables(Settings.DATABASE_TABLE);
		} else {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Only codes registered with "#" reach these plain concatenations, so those segments hold
		// digits only. Map name segments are quoted through sqlEscapeString.
		if (uriMatcher.match(uri) == Markers.MARKERS_ID) {
			sqLiteQueryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
		} else if (uriMatcher.match(uri) == Markers.MARKERS_NAME) {
			// The name is bound as the first parameter, ahead of the caller's selection arguments.
			sqLiteQueryBuilder.appendWhere(Markers.NAME + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) },
					selectionArgs == null ? new String[0] : selectionArgs);
		} else if (uriMatcher.match(uri) == Maps.MAPS_ID) {
			sqLiteQueryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
		} else if (uriMatcher.match(uri) == Maps.MAPS_NAME) {
			sqLiteQueryBuilder.appendWhere("name = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
		} else if (uriMatcher.match(uri) == GPX.GPX_ID) {
			sqLiteQueryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
		} else if (uriMatcher.match(uri) == Logs.LOGS_ID) {
			sqLiteQueryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
		} else if (uriMatcher.match(uri) == Settings.SETTINGS_ID) {
			sqLiteQueryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
		}
		// The ranges here differ from the table dispatch above. The "< Logs.LOGS" branch catches
		// GPX codes 70–71, and the final else covers both logs and settings; both sort by "_id".
		if (TextUtils.isEmpty(sortOrder)) {
			// set default sort order 
			if (uriMatcher.match(uri) < Maps.MAPS) {
				// order by name
				sortOrder = Markers.NAME;
			} else if (uriMatcher.match(uri) < GPX.GPX) {
				// order by downloaddate
				sortOrder = Maps.DOWNLOAD_DATE + " DESC";
			} else if (uriMatcher.match(uri) < Logs.LOGS) {
				// order by id
				sortOrder = Logs._ID;
			} else {
				sortOrder = Settings._ID;
			}
		}
		// Both groupBy and having are null, so each row of the chosen table matching the combined
		// conditions is returned.
		Cursor cursor = sqLiteQueryBuilder.query(cartoDB, projection, selection, selectionArgs, null, null, sortOrder);
		// register to watch a content URI for changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Maps each matched code to its MIME type string; unknown URIs throw. A marker name URI
	 * reports the same single-item type as an ID URI.
	 */
	@Override
	public String getType(Uri uri) { 

		switch (uriMatcher.match(uri)){
		case Markers.MARKERS:
			return Markers.MARKERS_TYPE;
		case Markers.MARKERS_ID:
			return Markers.MARKERS_ID_TYPE;
		case Markers.MARKERS_NAME:
			return Markers.MARKERS_ID_TYPE;
		case Maps.MAPS:
			return Maps.MAPS_TYPE;
		case Maps.MAPS_ID:
			return Maps.MAPS_ID_TYPE;
		case Maps.MAPS_NAME:
			return Maps.MAPS_NAME_TYPE;
		case GPX.GPX:
			return GPX.GPX_TYPE;
		case GPX.GPX_ID:
			return GPX.GPX_ID_TYPE;
		case Logs.LOGS:
			return Logs.LOGS_TYPE;
		case Logs.LOGS_ID:
			return Logs.LOGS_ID_TYPE;
		case Settings.SETTINGS:
			return Settings.SETTINGS_TYPE;
		case Settings.SETTINGS_ID:
			return Settings.SETTINGS_ID_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}


	/**
	 * Inserts into the table picked by the code range and returns the new row's URI. An ID or name
	 * segment in the request URI plays no part: inserting via "markers/5" adds a new marker row
	 * like "markers" does.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		/**
		 * Add a new record
		 */

		long rowID;
		if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		} else if (uriMatcher.match(uri) < Maps.MAPS) {
			rowID = cartoDB.insert(Markers.DATABASE_TABLE, "", values);
		} else if (uriMatcher.match(uri) < GPX.GPX) {
			rowID = cartoDB.insert(Maps.DATABASE_TABLE, "", values);
		} else if (uriMatcher.match(uri) < Logs.LOGS) {
			rowID = cartoDB.insert(GPX.DATABASE_TABLE, "", values);
		} else if (uriMatcher.match(uri) < Settings.SETTINGS) {
			rowID = cartoDB.insert(Logs.DATABASE_TABLE, "", values);
		} else if (uriMatcher.match(uri) >= Settings.SETTINGS){
			rowID = cartoDB.insert(Settings.DATABASE_TABLE, "", values);
		} else {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// If record could not be added
		if (rowID < 0) {
			// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the negative
			// check turns that into an exception for the caller.
			throw new SQLException("Failed with Status " + rowID + " to insert row into " + uri);
		}

		Uri _uri;
		if (uriMatcher.match(uri) < Maps.MAPS) {
			_uri = ContentUris.withAppendedId(Markers.CONTENT_URI, rowID);
		} else if (uriMatcher.match(uri) < GPX.GPX) {
			_uri = ContentUris.withAppendedId(Maps.CONTENT_URI, rowID);
		} else if (uriMatcher.match(uri) < Logs.LOGS) {
			_uri = ContentUris.withAppendedId(GPX.CONTENT_URI, rowID);
		} else if (uriMatcher.match(uri) < Settings.SETTINGS) {
			_uri = ContentUris.withAppendedId(Logs.CONTENT_URI, rowID);
		} else {
			_uri = ContentUris.withAppendedId(Settings.CONTENT_URI, rowID);
		}
		// Observers are notified with the new row's URI, not the request URI.
		getContext().getContentResolver().notifyChange(_uri, null);
		return _uri;
	}



	/**
	 * Deletes from the table named by the code and returns the number of rows removed. Plain table
	 * URIs pass selection through unchanged, so a null selection deletes every row of that table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;
		switch (uriMatcher.match(uri)){
		case Markers.MARKERS:
			count = cartoDB.delete(Markers.DATABASE_TABLE, selection, selectionArgs);
			break;
		case Markers.MARKERS_ID:
			String id = uri.getPathSegments().get(1);
			// The ID segment is concatenated directly, and any caller selection is wrapped in
			// parentheses so its OR terms cannot escape the ID test. For example "markers/5" with
			// "active = 1" becomes "_id = 5 AND (active = 1)". selectionArgs then fill only the
			// placeholders inside that selection.
			count = cartoDB.delete(Markers.DATABASE_TABLE, Markers._ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case Markers.MARKERS_NAME:
			String name = uri.getPathSegments().get(1);
			// Names are quoted with sqlEscapeString, which wraps the value in single quotes and
			// doubles embedded quotes, so "Joe's" becomes 'Joe''s'.
			count = cartoDB.delete(Markers.DATABASE_TABLE, Markers.NAME + " = " + DatabaseUtils.sqlEscapeString(name) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case Maps.MAPS:
			count = cartoDB.delete(Maps.DATABASE_TABLE, selection, selectionArgs);
			break;
		case Maps.MAPS_ID:
			String m_id = uri.getPathSegments().get(1);
			count = cartoDB.delete(Maps.DATABASE_TABLE, Maps._ID + " = " + m_id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case Maps.MAPS_NAME:
			String map_name = uri.getPathSegments().get(1);
			count = cartoDB.delete(Maps.DATABASE_TABLE, Maps.NAME + " = " + DatabaseUtils.sqlEscapeString(map_name) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case GPX.GPX:
			count = cartoDB.delete(GPX.DATABASE_TABLE, selection, selectionArgs);
			break;
		case GPX.GPX_ID:
			String gpx_id = uri.getPathSegments().get(1);
			count = cartoDB.delete(GPX.DATABASE_TABLE, GPX._ID + " = " + gpx_id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case Logs.LOGS:
			count = cartoDB.delete(Logs.DATABASE_TABLE, selection, selectionArgs);
			break;
		case Logs.LOGS_ID:
			String log_id = uri.getPathSegments().get(1);
			count = cartoDB.delete(Logs.DATABASE_TABLE, Logs._ID + " = " + log_id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case Settings.SETTINGS:
			count = cartoDB.delete(Settings.DATABASE_TABLE, selection, selectionArgs);
			break;
		case Settings.SETTINGS_ID:
			String s_id = uri.getPathSegments().get(1);
			count = cartoDB.delete(Settings.DATABASE_TABLE, Settings._ID + " = " + s_id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		default: 
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The request URI is notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;	
	}

	/**
	 * Mirrors delete: same URI codes, same ID or name condition joined with the caller's
	 * parenthesised selection. Returns the number of rows changed from values.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)){
		case Markers.MARKERS:
			count = cartoDB.update(Markers.DATABASE_TABLE, values, selection, selectionArgs);
			break;
		case Markers.MARKERS_ID:
			// For example "markers/3" with selection null updates only the row whose _id is 3.
			count = cartoDB.update(Markers.DATABASE_TABLE, values, Markers._ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
			break;
		case Markers.MARKERS_NAME:
			count = cartoDB.update(Markers.DATABASE_TABLE, values, Markers.NAME + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
			break;
		case Maps.MAPS:
			count = cartoDB.update(Maps.DATABASE_TABLE, values, selection, selectionArgs);
			break;
		case Maps.MAPS_ID:
			count = cartoDB.update(Maps.DATABASE_TABLE, values, Maps._ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
			break;
		case Maps.MAPS_NAME:
			count = cartoDB.update(Maps.DATABASE_TABLE, values, Maps.NAME + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
			break;
		case GPX.GPX:
			count = cartoDB.update(GPX.DATABASE_TABLE, values, selection, selectionArgs);
			break;
		case GPX.GPX_ID:
			count = cartoDB.update(GPX.DATABASE_TABLE, values, GPX._ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
			break;
		case Logs.LOGS:
			count = cartoDB.update(Logs.DATABASE_TABLE, values, selection, selectionArgs);
			break;
		case Logs.LOGS_ID:
			count = cartoDB.update(Logs.DATABASE_TABLE, values, Logs._ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
			break;
		case Settings.SETTINGS:
			count = cartoDB.update(Settings.DATABASE_TABLE, values, selection, selectionArgs);
			break;
		case Settings.SETTINGS_ID:
			count = cartoDB.update(Settings.DATABASE_TABLE, values, Settings._ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
			break;
		default: 
			throw new IllegalArgumentException("Unknown URI " + uri );
		}
		// Observers of the request URI and its descendants are notified after every successful
		// update, whatever the count.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	// ### Data classes ###
	/*
	 * Class to define Markers content
	 */
	public static final class Markers implements BaseColumns{
		// define content Uri
		public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME +"/markers");
		// MIME types
		private static final String MARKERS_TYPE = "vnd.android.cursor.dir/vnd.univie.marker "; 
		private static final String MARKERS_ID_TYPE = "vnd.android.cursor.item/vnd.univie.marker "; 
		private static final String MARKERS_NAME_TYPE = "vnd.android.cursor.item/vnd.univie.marker ";

		// Markers integer values
		public static final int MARKERS = 0;
		/**
		 * These codes are matched by the UriMatcher and also compared with "<" elsewhere, so all
		 * marker codes must stay below Maps.MAPS.
		 */
		public static final int MARKERS_ID = 1;
		public static final int MARKERS_NAME = 2;

		// define column names
		public static final String NAME = "name";
		public static final String LATITUDE = "latE6";
		public static final String LONGITUDE = "lonE6";
		public final static String NOTIZ = "note";
		public final static String BILD = "image";
		public final static String KML = "kml";
		public final static String KMZ = "kmz";
		public final static String AKTIV = "active";
		public final static String TIME = "time";
		public final static String ALTITUDE = "altitude";

		/*
		 * Database creation sql statement
		 */
		public static final String DATABASE_TABLE = "markers";
		/**
		 * The autoincrement key means _id values of deleted markers are not handed out again.
		 */
		private static final String DATABASE_CREATE = 	"create table " + DATABASE_TABLE +
				" (" + _ID + " integer primary key autoincrement," +
				NAME + " text," +
				LATITUDE + " integer," +
				LONGITUDE + " integer," +
				NOTIZ + " text," +
				BILD + " text," +
				KML + " text," +
				KMZ + " text," +
				AKTIV + " integer," +
				TIME + " bigint," +
				ALTITUDE + " double);";
		// Database updates
		private static final String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
		/**
		 * Used only by the 21 to 22 step in onUpgrade; running it on a table that already has the
		 * column fails.
		 */
		private static final String ADD_ALTITUDE = "ALTER TABLE " + DATABASE_TABLE +
				" ADD COLUMN " + ALTITUDE + " double;";
	}
	// ### End Markers ###

	/*
	 * Class to define Maps content
	 */
	public static final class Maps implements BaseColumns {
		// define content Uri
		public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME +"/maps");
		// MIME types
		private static final String MAPS_TYPE = "vnd.android.cursor.dir/vnd.univie.maps "; 
		private static final String MAPS_ID_TYPE = "vnd.android.cursor.item/vnd.univie.maps ";
		private static final String MAPS_NAME_TYPE = "vnd.android.cursor.item/vnd.univie.maps ";

		// Maps integer values
		public static final int MAPS = 50;
		/**
		 * Maps codes must stay between 50 and 69 for the range dispatch in query and insert.
		 */
		public static final int MAPS_ID = 51;
		public static final int MAPS_NAME = 52;

		public static final String NAME = "name";
		public static final String BESCHREIBUNG = "desc";
		public static final String DATEIPFAD = "path";
		public static final String AKTIV = "active";
		public static final String DATEINAME = "filename";
		public static final String DATEIANZAHL = "files";
		public static final String GROESSE = "size";
		public static final String DATE = "date";
		public static final String DOWNLOAD_DATE = "downloaddate";
		public static final String COPYRIGHT = "copyright";
		public static final String LOGIN_NOTWENDIG = "loginrequired";
		public static final String XMIN = "xmin";
		public static final String XMAX = "xmax";
		public static final String YMIN = "ymin";
		public static final String YMAX = "ymax";
		public static final String PERMISSION = "permission";

		/*
		 * Database creation sql statement
		 */
		public static final String DATABASE_TABLE = "maps";
		/**
		 * Unlike markers, _id here is a plain integer primary key without autoincrement. An _id
		 * can be supplied in the inserted values, and SQLite may reuse the highest freed id.
		 */
		public static final String DATABASE_CREATE = 	"create table " + DATABASE_TABLE +
				" (" + _ID + " integer primary key," +
				NAME + " text," +
				BESCHREIBUNG +" text," +
				DATEIPFAD +" text," +
				AKTIV + " integer," +
				DATEINAME + " text," +
				DATEIANZAHL + " integer," +
				GROESSE + " integer," +
				DATE + " text," +
				DOWNLOAD_DATE + " integer," +
				COPYRIGHT + " text," +
				LOGIN_NOTWENDIG + " integer," +
				XMIN + " real," +
				XMAX + " real," +
				YMIN + " real," +
				YMAX + " real," +
				PERMISSION + " integer);";
		// Database updates
		private static final String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	}
	// ### End Maps ###

	/*
	 * Class to define KML/GPX content
	 */
	public static final class GPX implements BaseColumns {
		/**
		 * GPX defines no name code, so only "gpx" and "gpx/#" match.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME +"/gpx");
		private static final String GPX_TYPE = "vnd.android.cursor.dir/vnd.univie.gpx "; 
		private static final String GPX_ID_TYPE = "vnd.android.cursor.item/vnd.univie.gpx ";

		// KML/GPX integer values
		public static final int GPX = 70;
		/**
		 * GPX codes must stay between 70 and 99 so query, insert and the default sort route them
		 * to this table.
		 */
		public static final int GPX_ID = 71;

		public static final String FILENAME = "filename";
		public static final String ACTIVE = "active";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";

		/*
		 * Database creation sql statement
		 */
		public static final String DATABASE_TABLE = "gpx";
		/**
		 * SQLite accepts any type name, so the declared types here only set column affinity.
		 */
		private static final String DATABASE_CREATE = 	"create table " + DATABASE_TABLE +
				" (" + _ID + " integer primary key," +
				FILENAME + " text," +
				ACTIVE + " boolean," +
				NAME + " name," +
				DESCRIPTION + " text);";
		// Database updates
		private static final String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	}
	// ### End GPX ###

	public static final class Logs implements BaseColumns {
		// define content Uri
		public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME +"/logs");
		// MIME types
		private static final String LOGS_TYPE = "vnd.android.cursor.dir/vnd.univie.logs "; 
		private static final String LOGS_ID_TYPE = "vnd.android.cursor.item/vnd.univie.logs ";

		// Logs integer values
		public static final int LOGS = 100;
		/**
		 * Log codes fill 100–149; anything at 150 or above is treated as settings.
		 */
		public static final int LOGS_ID = 101;

		/*
		 * Database creation sql statement
		 */
		public static final String DATABASE_TABLE = "logs";
		/**
		 * The table holds only its key column, so inserted values can carry no other columns.
		 */
		private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE +
				" (" + _ID + " integer primary key autoincrement);";
		// Database updates
		private static final String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	}
	// ### End Logs ###

	/*
	 * Class to define Settings content
	 */
	public static final class Settings implements BaseColumns {
		// define content Uri
		public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME +"/settings");
		// MIME types
		private static final String SETTINGS_TYPE = "vnd.android.cursor.dir/vnd.univie.settings "; 
		private static final String SETTINGS_ID_TYPE = "vnd.android.cursor.item/vnd.univie.settings ";

		// Settings integer values
		public static final int SETTINGS = 150;
		/**
		 * query and insert treat every code from 150 upward as this table, so a new table needs
		 * codes placed before this range or the ">=" tests changed.
		 */
		public static final int SETTINGS_ID = 151;

		public static final String LAST_LAT = "lastlat";
		public static final String LAST_LON = "lastllon";
		public static final String LAST_ZOOM = "lastzoom";
		public static final String LOGIN_SUCESS = "login";
		public static final String START_DOWNLOAD = "download";
		public static final String DOWLOAD_MAP = "downloadmap";

		/*
		 * Database creation sql statement
		 */
		public static final String DATABASE_TABLE = "settings";
		/**
		 * onCreate inserts one default row into this table right after creating it, using these
		 * column names.
		 */
		private static final String DATABASE_CREATE = 	"create table " + DATABASE_TABLE +
				" (" + _ID + " integer primary key autoincrement," +
				LAST_LAT + " real," +
				LAST_LON + " real," +
				LAST_ZOOM + " integer," +
				LOGIN_SUCESS + " integer," +
				START_DOWNLOAD + " integer," +
				DOWLOAD_MAP + " integer);";
		// Database updates
		private static final String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	}
	// ### End Settings ###
}
