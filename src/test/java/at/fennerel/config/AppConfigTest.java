/*
 * Checks the defaults and fallbacks of AppConfig and BasemapManager when their raw resource is
 * absent, holds unparsable values or names something unknown. TestSupport.withRaw replaces a raw
 * resource with the given text, with null for no file at all. A base map stored in the settings
 * outranks the config file, and every unusable base map choice ends at mapnik.
 */
package at.fennerel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import at.fennerel.R;
import at.fennerel.TestSupport;
import at.fennerel.dataacessobjects.BasemapManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The fallbacks of AppConfig and BasemapManager for missing or broken settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void missingConfigKeepsDefaults() {
		// With no config text, every value keeps its built-in default and GPX_DIR stays null.
		AppConfig config = AppConfig.getInstance(TestSupport.withRaw(R.raw.config, null));
		assertEquals(15000, config.HTTP_TIMEOUT);
		assertEquals(4194304, config.GPX_IMPORT_LIMIT);
		assertEquals(4, config.SPLASH_SECONDS);
		assertEquals(1024, config.IMAGE_WIDTH);
		assertEquals(Color.RED, config.COLOUR_FLAT);
		assertEquals(2.0f, config.PATH_STROKE_WIDTH, 0);
		assertNull(config.GPX_DIR);
	}

	@Test
	public void brokenValuesFallBackAndStoredBaseMapWins() throws Exception {
		// Each unparsable or empty value falls back on its own, while the valid GPXImportLimit=100
		// and BaseMap=topo in the same text are applied.
		AppConfig config = AppConfig.getInstance(TestSupport.withRaw(R.raw.config,
				"HTTPTimeout=abc\nSplashSeconds=\nColourFlat=\nPathStrokeWidth=x\nGPXImportLimit=100\nBaseMap=topo\n"));
		assertEquals(15000, config.HTTP_TIMEOUT);
		assertEquals(4, config.SPLASH_SECONDS);
		assertEquals(Color.RED, config.COLOUR_FLAT);
		assertEquals(2.0f, config.PATH_STROKE_WIDTH, 0);
		assertEquals(100, config.GPX_IMPORT_LIMIT);
		assertEquals("topo", config.BASE_MAP);

		// The stored base map outlives freshApp and, in the new instance, wins over the file's
		// "topo".
		config.store(AppConfig.SETTINGS_BASE_MAP, "mapnik");
		TestSupport.freshApp();
		assertEquals("mapnik", AppConfig.getInstance(TestSupport.withRaw(R.raw.config, "BaseMap=topo\n")).BASE_MAP);
	}

	@Test
	public void basemapsFallBackToMapnik() throws Exception {
		// A non-numeric zoom makes the basemap file unusable, leaving mapnik as both the current
		// and the default map.
		BasemapManager broken = BasemapManager.getInstance(TestSupport.withRaw(R.raw.basemaps,
				"<Basemaps><Map id=\"x\"><Zoom min=\"a\"/></Map></Basemaps>"));
		assertEquals("mapnik", broken.getCurrentMapId());
		assertSame(TileSourceFactory.MAPNIK, broken.getDefaultMap());

		TestSupport.freshApp();
		// An unknown stored id falls back to mapnik as well; the shipped basemaps file offers two
		// maps, mapnik among them under the name "Standard".
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).store(AppConfig.SETTINGS_BASE_MAP, "unknown");
		TestSupport.freshApp();
		BasemapManager unknown = BasemapManager.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("mapnik", unknown.getCurrentMapId());
		assertEquals("Standard", unknown.getMapName("mapnik"));
		assertEquals(2, unknown.getAvailableMaps().size());
	}
}
