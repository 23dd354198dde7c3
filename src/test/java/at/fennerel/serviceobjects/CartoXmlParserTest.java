/*
 * Runs map-list and login XML strings through CartoXmlParser with an AppConfig from a fresh
 * application, checking the parsed maps, the login state, and which malformed lists make parse
 * fail.
 */
package at.fennerel.serviceobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.fennerel.TestSupport;
import at.fennerel.config.AppConfig;
import at.fennerel.datatransferobjects.Map;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CartoXmlParserTest {
	/**
	 * Recreated in setUp before each test, right after the application is reset.
	 */
	private AppConfig config;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	private CartoXmlParser parse(String xml, boolean ok) {
		CartoXmlParser p = new CartoXmlParser(xml, false, config);
		assertEquals(ok, p.parse());
		return p;
	}

	@Test
	public void readsMapListAndLoginAnswer() {
		// The text inside a map element is its download URL, and an empty element leaves the URL
		// null; login "T" is read as true and "f" as false.
		List<Map> maps = parse("<maps><map id=\"7\" name=\"A\" desc=\"d\" size=\"100\" filename=\"a\" files=\"2\""
				+ " date=\"2012-05-01\" copyright=\"c\" xmin=\"47.1\" xmax=\"47.2\" ymin=\"11.1\" ymax=\"11.2\""
				+ " permission=\"1\" login=\"T\">http://h/p/</map>"
				+ "<map id=\"8\" name=\"B\" desc=\"\" size=\"1\" filename=\"b\" files=\"1\" date=\"2012-01-01\""
				+ " copyright=\"\" xmin=\"0\" xmax=\"0\" ymin=\"0\" ymax=\"0\" permission=\"0\" login=\"f\"></map></maps>", true).getMaps();
		assertEquals(2, maps.size());
		Map a = maps.get(0);
		assertEquals(7, a.getId());
		assertEquals(2, a.getFiles());
		// Ids and file counts are read as integers, the bounds as doubles.
		assertEquals(47.2, a.getXMax(), 0);
		assertTrue(a.isLoginReq());
		assertEquals("http://h/p/", a.getUrl().toString());
		assertFalse(maps.get(1).isLoginReq());
		assertNull(maps.get(1).getUrl());

		// The attribute is spelled sucess, the same spelling MapServer sends, and its number is
		// passed through as the login state.
		assertEquals(-2, parse("<login sucess=\"-2\"/>", true).getLoginInformation().getState());
	}

	@Test
	public void brokenListsFail() {
		// A non-numeric id, a map without its other attributes, and unclosed XML each make parse
		// return false instead of throwing.
		assertFalse(new CartoXmlParser("<maps><map id=\"x\"/></maps>", false, config).parse());
		assertFalse(new CartoXmlParser("<maps><map id=\"1\" name=\"A\"/></maps>", false, config).parse());
		assertFalse(new CartoXmlParser("<maps><map", false, config).parse());
		// An empty list parses successfully but gives null maps, not an empty list, so callers
		// must check for null.
		assertNull(parse("<maps></maps>", true).getMaps());
	}
}
