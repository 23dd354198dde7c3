/*
 * Builds a KML from one WayPoint with KMLFactory and checks its file name, the exact text written,
 * the single-entry KMZ, and that clean removes the file, then drives CartoZip directly to check
 * entry names, order, sizes and the result for a missing input.
 */
package at.fennerel.serviceobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.fennerel.TestSupport;
import at.fennerel.datatransferobjects.WayPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KMLFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesKmlWithASafeNameAndPacksTheKmz() throws Exception {
		TestSupport.freshApp();
		WayPoint wp = new WayPoint();
		wp.setName("Hütte/Gipfel");
		wp.setDescription("Rast");
		wp.setLocation(47.5, 11.25);
		wp.setElevation(1800);
		KMLFactory factory = new KMLFactory(RuntimeEnvironment.getApplication(), wp);
		File kml = new File(factory.createKML());
		// Both ü and / become _ in the file name, while the placemark name inside the KML keeps
		// them unchanged.
		assertEquals("H_tte_Gipfel.kml", kml.getName());
		// A second createKML call must give the same path.
		assertEquals(kml.getPath(), factory.createKML());
		// Only the descriptions are wrapped in CDATA while the placemark name goes in as is, and
		// coordinates are written as lon,lat,elevation.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n"
				+ "<name><![CDATA[Berg&Karte KML]]></name>\n"
				+ "<description><![CDATA[KML erstellt von der Android App Berg&Karte]]></description>\n"
				+ "<Placemark>\n<name>Hütte/Gipfel</name>\n<description><![CDATA[Rast]]></description>\n"
				+ "<Point>\n<coordinates>11.25,47.5,1800.0</coordinates>\n</Point>\n</Placemark>\n</Document>\n</kml>\n",
				new String(Files.readAllBytes(kml.toPath()), "UTF-8"));

		// The KMZ holds just the KML, stored under its bare file name.
		ZipFile kmz = new ZipFile(factory.createKMZ());
		List<? extends ZipEntry> entries = Collections.list(kmz.entries());
		assertEquals(1, entries.size());
		assertEquals("H_tte_Gipfel.kml", entries.get(0).getName());
		kmz.close();
		// clean must delete the generated KML from disk.
		factory.clean();
		assertTrue(!kml.exists());

		// a photo that is gone by now still gives a KML, with the landscape size
		String gone = new File(tmp.getRoot(), "gone.jpg").getPath();
		// The img src is only the photo's file name, not its full path.
		String text = new String(Files.readAllBytes(new File(new KMLFactory(RuntimeEnvironment.getApplication(), wp, gone).createKML()).toPath()), "UTF-8");
		assertTrue(text.contains("<img width=\"266\" height=\"200\" src=\"gone.jpg\" />"));
	}

	@Test
	public void zipHoldsTheFilesByNameInOrder() throws Exception {
		// The two files sit in different folders to show that entries are stored by bare name,
		// without directories.
		File a = TestSupport.write(new File(tmp.getRoot(), "x/a.kml"), "aaa");
		File b = TestSupport.write(new File(tmp.getRoot(), "y/b.jpg"), "bb");
		File out = new File(tmp.getRoot(), "out.kmz");
		// zip gives Boolean.TRUE on success, and null rather than false or an exception when an
		// input file does not exist.
		assertEquals(Boolean.TRUE, new CartoZip(new String[] { a.getPath(), b.getPath() }, out.getPath()).zip());
		ZipFile zip = new ZipFile(out);
		List<? extends ZipEntry> entries = Collections.list(zip.entries());
		assertEquals("a.kml", entries.get(0).getName());
		assertEquals("b.jpg", entries.get(1).getName());
		// getSize is the uncompressed length, 2 bytes for "bb".
		assertEquals(2, entries.get(1).getSize());
		zip.close();
		assertEquals(null, new CartoZip(new String[] { new File(tmp.getRoot(), "none").getPath() }, out.getPath()).zip());
	}
}
