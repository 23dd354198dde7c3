/*
 * Covers the start screen in two roles. Started as the app's entry point it shows the version,
 * opens outside links from its buttons and, after a delay, moves on to the map once, even when the
 * user leaves and returns while it loads. Started again from the map's action bar it hides its
 * loading view, offers a back button and opens the imprint screen, whose links and back item are
 * checked as well.
 */
package at.fennerel.android.activities;

import static at.fennerel.TestSupport.launch;
import static at.fennerel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.TestSupport;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start screen and the imprint.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void showsVersionAndLinksThenOpensTheMap() throws Exception {
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		final SplashScreen splash = controller.get();
		assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionText)).getText().toString());
		// The back button is hidden on a normal start; the second test shows it working when the
		// screen is opened from the map.
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.backButton).getVisibility());

		splash.findViewById(R.id.buttonSalewa).performClick();
		assertEquals("http://www.salewa.example/", shadowOf(splash).getNextStartedActivity().getDataString());
		splash.findViewById(R.id.feedbackButton).performClick();
		assertTrue(shadowOf(splash).getNextStartedActivity().getDataString().startsWith("http://www.feedback-host.example/"));

		// the user leaves and comes back while it loads
		controller.pause().stop().restart().start().resume();
		// The clock starts after the lifecycle round trip, so the handoff to the map must come
		// more than two seconds after the resume.
		long start = System.currentTimeMillis();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		assertTrue(System.currentTimeMillis() - start > 2000);
		assertEquals(Map.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Half a second later, with the main looper drained, no second start may be queued, so the
		// restart must not have scheduled a second handoff.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void fromTheMapsBarItShowsBackAndImprint() {
		Map map = launch(Map.class, null);
		// Clicking the view returned by getActionBar_2 starts the splash screen again; that intent
		// is replayed here to launch it in its second role.
		View bar = map.getActionBar_2();
		bar.performClick();
		Intent again = shadowOf(map).getNextStartedActivity();
		SplashScreen splash = launch(SplashScreen.class, again);
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.screenLoading).getVisibility());

		splash.findViewById(R.id.impressum).performClick();
		// The imprint is started for a result, so it is read from the for-result queue.
		Intent imprint = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(Impressum.class.getName(), imprint.getComponent().getClassName());
		Impressum imp = launch(Impressum.class, imprint);
		assertEquals("http://www.fennerel.example", link(imp, R.id.homepage));
		assertEquals("mailto:office@fennerel.example", link(imp, R.id.kontakt_email));
		// The bar item is found by its text and closing it finishes the imprint screen.
		TestSupport.clickBarItem(imp, "zurueck");
		assertTrue(imp.isFinishing());

		splash.findViewById(R.id.backButton).performClick();
		assertTrue(splash.isFinishing());
	}

	/**
	 * Returns the URL of the first link span in the view's text; it throws if the text is not
	 * Spanned or carries no URLSpan.
	 */
	private static String link(Impressum imp, int id) {
		TextView view = (TextView) imp.findViewById(id);
		Spanned text = (Spanned) view.getText();
		return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
	}
}
