/*
 * Checks how the login screen turns the map permission from its intent and the code the map server
 * returns into either a stored login or a specific error message. A local HTTP server answers
 * every /login request with an XML element that carries the current value of the shared code
 * field, which is set just before each attempt. Each attempt launches a fresh login activity,
 * clicks login and waits until the activity finishes or a new dialog appears. A finished activity
 * yields "ok" plus the login value written to the settings table; otherwise the dialog's error
 * text is returned.
 */
package at.fennerel.android.activities;

import static at.fennerel.TestSupport.launch;
import static at.fennerel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.TestSupport;
import at.fennerel.dataacessobjects.CartoContentProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login's decision for each map permission and each answer code of the map server. The
 * answers come from a server of this test, not from the stand-in, which refuses every login.
 */
@RunWith(RobolectricTestRunner.class)
public class SkibookLoginTest {
	private HttpServer server;
	/**
	 * Volatile because the handler reads it on the server's own thread while the test thread
	 * writes it before each attempt.
	 */
	private volatile int code;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		// A backlog of 0 lets the server pick the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
		server.createContext("/login", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = ("<login sucess=\"" + code + "\"/>").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the fixed port so the next test's setUp can bind it again.
		server.stop(0);
	}

	private String answer(int permission, int answer) throws Exception {
		code = answer;
		Intent intent = new Intent().putExtra("name", "Rax").putExtra("date", "2012-06-15")
				.putExtra("size", 1048576).putExtra("permission", permission);
		final SkibookLogin login = launch(SkibookLogin.class, intent);
		// Remembering the dialog shown before the click makes the wait end only on a dialog opened
		// by this click, not on one left over from launch.
		final Dialog before = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.button_login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || ShadowDialog.getLatestDialog() != before;
			}
		});
		if (login.isFinishing()) {
			assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
			Cursor c = login.getContentResolver().query(CartoContentProvider.Settings.CONTENT_URI, null, null, null, null);
			// The settings table holds a single row, so its first row is the one the login wrote.
			c.moveToFirst();
			int stored = c.getInt(c.getColumnIndex("login"));
			c.close();
			return "ok " + stored;
		}
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.login_error_text)).getText().toString();
	}

	@Test
	public void permissionAndAnswerDecideTheLogin() throws Exception {
		// This activity is launched only to read the expected messages from its resources.
		SkibookLogin a = launch(SkibookLogin.class, new Intent().putExtra("date", "2012-06-15"));
		String noPermission = a.getString(R.string.loginNoPermission);
		// By these assertions, permission 1 logs in on codes 1 and 2 and stores the code as given,
		// while -1 and -2 give their own messages and an unknown code such as 7 counts as no
		// permission. Permission 2 succeeds only on 2, refuses 1 for permission and reports 0 as a
		// wrong user name. Permission 3 succeeds only on 3.
		assertEquals("ok 1", answer(1, 1));
		assertEquals("ok 2", answer(1, 2));
		assertEquals(a.getString(R.string.wrongPassword), answer(1, -1));
		assertEquals(a.getString(R.string.statusNotActive), answer(1, -2));
		assertEquals(noPermission, answer(1, 7));
		assertEquals(noPermission, answer(2, 1));
		assertEquals(a.getString(R.string.wrongUsername), answer(2, 0));
		assertEquals("ok 2", answer(2, 2));
		assertEquals("ok 3", answer(3, 3));
		assertEquals(noPermission, answer(3, 4));
		assertEquals(noPermission, answer(3, 2));
	}
}
