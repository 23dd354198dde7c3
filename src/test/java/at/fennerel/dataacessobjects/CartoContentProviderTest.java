/*
 * Exercises the content provider's URI routing. A fresh database holds one seeded settings row,
 * and each of the markers, maps, GPX and logs tables supports insert, query, update and delete
 * through both its table URI and a single-row URI. Maps and markers can also be addressed by name
 * in the last path segment, and the MIME types tell item URIs from table URIs.
 */
package at.fennerel.dataacessobjects;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tables of the content provider by URI.
 */
@RunWith(RobolectricTestRunner.class)
public class CartoContentProviderTest {
	/**
	 * The resolver belongs to the application Robolectric sets up for the running test.
	 */
	private final ContentResolver db = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Returns the number of matching rows and closes the cursor.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = db.query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void settingsRowIsSeeded() {
		Cursor c = db.query(CartoContentProvider.Settings.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The seeded row starts at 48.21111, 16.378 and zoom 13, with login 0; the column names
		// are used as they stand.
		assertEquals(48.21111, c.getDouble(c.getColumnIndex("lastlat")), 1e-9);
		assertEquals(16.378, c.getDouble(c.getColumnIndex("lastllon")), 1e-9);
		assertEquals(13, c.getInt(c.getColumnIndex("lastzoom")));
		assertEquals(0, c.getInt(c.getColumnIndex("login")));
		c.close();
		assertEquals(1, count(Uri.parse(CartoContentProvider.Settings.CONTENT_URI + "/1"), null));
	}

	@Test
	public void eachTableByUri() {
		Uri[] tables = { CartoContentProvider.Markers.CONTENT_URI, CartoContentProvider.Maps.CONTENT_URI,
				CartoContentProvider.GPX.CONTENT_URI, CartoContentProvider.Logs.CONTENT_URI };
		// One text column per table; logs get none, so an explicit null _id keeps the inserted
		// values from being empty.
		String[] column = { "name", "name", "filename", null };
		for (int i = 0; i < tables.length; i++) {
			ContentValues v = new ContentValues();
			if (column[i] != null) {
				v.put(column[i], "a");
			} else {
				v.putNull("_id");
			}
			Uri row = db.insert(tables[i], v);
			// The returned row URI is the table's path plus one segment, the new id.
			assertEquals(tables[i].getPath(), row.getPath().substring(0, row.getPath().lastIndexOf('/')));
			assertEquals(1, count(row, null));
			assertEquals(1, count(tables[i], null));
			if (column[i] == null) {
				// For logs the row's own id is set as the value so the update has something to
				// write.
				v.put("_id", Long.parseLong(row.getLastPathSegment()));
			}
			// Update and delete through a row URI each touch exactly that one row.
			assertEquals(1, db.update(row, v, null, null));
			assertEquals(1, db.delete(row, null, null));
			assertEquals(0, count(tables[i], null));
		}
		ContentValues m = new ContentValues();
		m.put("name", "Rax");
		m.put("active", 1);
		db.insert(CartoContentProvider.Maps.CONTENT_URI, m);
		Uri byName = Uri.parse(CartoContentProvider.Maps.CONTENT_URI + "/Rax");
		assertEquals(1, count(byName, "active=1"));
		// Both MIME strings end with a space, as the assertions expect.
		assertEquals("vnd.android.cursor.item/vnd.univie.maps ", db.getType(byName));
		assertEquals("vnd.android.cursor.dir/vnd.univie.gpx ", db.getType(CartoContentProvider.GPX.CONTENT_URI));
		assertEquals(1, db.delete(byName, null, null));

		// a marker by name is that marker alone
		ContentValues w = new ContentValues();
		// Two markers are stored so that the lookup by name can be shown to match the named one
		// alone.
		w.put("name", "Hut");
		db.insert(CartoContentProvider.Markers.CONTENT_URI, w);
		w.put("name", "Peak");
		db.insert(CartoContentProvider.Markers.CONTENT_URI, w);
		assertEquals(1, count(Uri.parse(CartoContentProvider.Markers.CONTENT_URI + "/Hut"), null));
	}
}
