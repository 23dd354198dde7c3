/*
 * Follows a DownloadPackage of three files through setSize and setFinished to check which file it
 * reports as the first unfinished one and how many bytes it counts as downloaded.
 */
package at.fennerel.datatransferobjects;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class DownloadPackageTest {

	@Test
	public void progressCountsFinishedFilesAndTheCurrentOne() throws Exception {
		// The last argument, 350, equals the sum of the three sizes set below; an empty package
		// reports -1 as its first unfinished index.
		DownloadPackage p = new DownloadPackage(new Map(), null, null, null, null, 350);
		assertEquals(-1, p.getFirstUnfinishedIndex());
		for (int i = 0; i < 3; i++) {
			p.addDownload(new Download(new URL("http://h/m" + i + ".zip"), "m" + i));
		}
		assertEquals(0, p.getFirstUnfinishedIndex());
		p.setSize(0, 100);
		// Finished files plus the current one are counted: 100 + 200 + 50 = 350, and -1 once every
		// file is finished.
		assertEquals(100, p.getDownloadedBytes());
		p.setFinished(0);
		p.setSize(1, 200);
		p.setFinished(1);
		p.setSize(2, 50);
		assertEquals(2, p.getFirstUnfinishedIndex());
		assertEquals(350, p.getDownloadedBytes());
		p.setFinished(2);
		assertEquals(-1, p.getFirstUnfinishedIndex());
		assertEquals(-1, p.getDownloadedBytes());
		assertEquals("m1", p.getFilename(1));
	}
}
