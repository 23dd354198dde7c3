/*
 * Checks ImageManager against JPEG files made in a temporary folder: whether a path is taken as an
 * image, which rotation in degrees is read from a photo, and how scaleCameraPhoto shrinks a large
 * photo in place while keeping its rotation. The native graphics mode lets BitmapFactory decode
 * real image data under Robolectric, which the size checks rely on.
 */
package at.fennerel.dataacessobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import at.fennerel.TestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth and
	 * outHeight without building a bitmap, so this returns {width, height} of the file as it is on
	 * disk.
	 */
	public static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	@Test
	public void checksScalesAndReadsOrientation() throws Exception {
		TestSupport.freshApp();
		// The checks below expect the last argument "6" to read back as 90 degrees, "3" as 180,
		// "8" as 270 and null as 0.
		File photo = TestSupport.jpeg(new File(tmp.getRoot(), "p.jpg"), 2048, 1536, "6");
		assertTrue(ImageManager.checkImage(photo.getPath()));
		// A text file with a .jpg name, a path that does not exist and null must each give false
		// rather than throw.
		assertFalse(ImageManager.checkImage(TestSupport.write(new File(tmp.getRoot(), "t.jpg"), "text").getPath()));
		assertFalse(ImageManager.checkImage(new File(tmp.getRoot(), "none.jpg").getPath()));
		assertFalse(ImageManager.checkImage(null));

		assertEquals(90, ImageManager.getImageOrientation(photo.getPath()));
		// Scaling rewrites the file at the same path: 2048x1536 is expected to become 1024x768,
		// each side halved so the 4:3 shape stays, and the rotation must survive the rewrite.
		ImageManager.getInstance(RuntimeEnvironment.getApplication()).scaleCameraPhoto(photo.getPath());
		int[] scaled = size(photo.getPath());
		assertEquals(1024, scaled[0]);
		assertEquals(768, scaled[1]);
		assertEquals(90, ImageManager.getImageOrientation(photo.getPath()));

		File small = TestSupport.jpeg(new File(tmp.getRoot(), "s.jpg"), 300, 200, "3");
		long length = small.length();
		// The byte length must not change, so a photo this small is not rewritten at all.
		ImageManager.getInstance(null).scaleCameraPhoto(small.getPath());
		assertEquals(length, small.length());
		assertEquals(180, ImageManager.getImageOrientation(small.getPath()));
		assertEquals(270, ImageManager.getImageOrientation(TestSupport.jpeg(new File(tmp.getRoot(), "r.jpg"), 10, 10, "8").getPath()));
		assertEquals(0, ImageManager.getImageOrientation(TestSupport.jpeg(new File(tmp.getRoot(), "n.jpg"), 10, 10, null).getPath()));
	}
}
