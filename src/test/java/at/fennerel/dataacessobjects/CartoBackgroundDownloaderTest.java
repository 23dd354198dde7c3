/*
 * Checks that a map package download whose server stops sending midway is tried again and then
 * completes. A server thread on a random loopback port answers the first connection with only five
 * of the ten bytes it announces and keeps that socket open, so the client's read stalls until its
 * timeout. The second connection gets all ten bytes, and the file the downloader returns must hold
 * exactly those.
 */
package at.fennerel.dataacessobjects;

import static org.junit.Assert.assertEquals;

import at.fennerel.R;
import at.fennerel.TestSupport;
import at.fennerel.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads of map packages: a server that stalls halfway through a file.
 */
@RunWith(RobolectricTestRunner.class)
public class CartoBackgroundDownloaderTest {

	/** Reads the request head, then sends a response of ten bytes of which body is the start. */
	private static void answer(Socket s, String body) throws IOException {
		InputStream in = s.getInputStream();
		// Counts CR and LF bytes in a row; four in a row, the blank line after the headers, ends
		// the request head, any other byte resets the count, and end of stream also stops the
		// loop.
		for (int n = 0, c; n < 4 && (c = in.read()) != -1;) {
			n = (c == '\r' || c == '\n') ? n + 1 : 0;
		}
		// Content-Length is always 10, so a shorter body leaves the client waiting for the rest.
		s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
		s.getOutputStream().flush();
	}

	@Test
	public void aStalledReadIsDownloadedAgain() throws Exception {
		TestSupport.freshApp();
		InputStream shipped = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.config);
		// The \A delimiter makes the whole stream one token, so this reads the shipped config text
		// in full.
		String config = new Scanner(shipped, "UTF-8").useDelimiter("\\A").next();
		// the read times out 3000 ms after this timeout
		AppConfig quick = AppConfig.getInstance(TestSupport.withRaw(R.raw.config, config + "\nHTTPTimeout=100\n"));
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// A one-element array lets the lambda hand the stalled socket back for closing in finally;
		// it must stay open until then, since closing it would end the stream instead of stalling
		// it.
		final Socket[] stalled = new Socket[1];
		Thread serve = new Thread(() -> {
			try {
				stalled[0] = server.accept();
				answer(stalled[0], "01234");
				try (Socket again = server.accept()) {
					answer(again, "0123456789");
				}
			} catch (IOException e) {
				// the test fails on the missing file
			}
		});
		serve.start();
		try {
			// The empty overrides keep the UI callbacks from doing anything; only the value
			// returned by get is checked.
			CartoBackgroundDownloader downloader = new CartoBackgroundDownloader(quick) {
				protected void onPostExecute(File result) {
				}

				protected void onProgressUpdate(Integer... progress) {
				}

				protected void onCancelled() {
				}
			};
			// The 20 s wait covers the timed-out first attempt plus the retry.
			File file = downloader.execute(new HttpGet("http://localhost:" + server.getLocalPort() + "/map0.zip"))
					.get(20, TimeUnit.SECONDS);
			assertEquals("0123456789", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
		} finally {
			// Closing the server socket ends a pending accept in the server thread if the second
			// connection never came.
			server.close();
			if (stalled[0] != null) {
				stalled[0].close();
			}
		}
	}
}
