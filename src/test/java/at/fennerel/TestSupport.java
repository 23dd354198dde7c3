package at.fennerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Helpers shared by the tests: a fresh app state for each test and files on the mounted storage.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Mounts the external storage, grants the manifest's permissions as Android does at install and
	 * drops the app's singletons, which would otherwise keep the
	 * context and folders of an earlier test.
	 */
	public static void freshApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		for (String name : new String[] { "config.AppConfig", "config.ServerConfig",
				"config.ExternalLinksConfig", "dataacessobjects.BasemapManager",
				"dataacessobjects.GeoDataManager", "dataacessobjects.CartoFileManager",
				"dataacessobjects.ImageManager" }) {
			Field f = Class.forName("at.fennerel." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * The app's context with the given raw resource replaced; null content means it is missing.
	 */
	public static Context withRaw(final int rawId, final String content) {
		Application app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				if (id != rawId) {
					return super.openRawResource(id);
				}
				if (content == null) {
					throw new Resources.NotFoundException();
				}
				return new ByteArrayInputStream(content.getBytes());
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	public static <T extends Activity> T launch(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Taps the action bar item with the given content description.
	 */
	public static void clickBarItem(Activity a, String description) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, description,
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	/**
	 * Runs the main looper until the condition holds, letting background tasks finish.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The host's drawing: draws the screen a few times while its clock runs on, so that started
	 * animations (zooms, fades) run to their end.
	 */
	public static void drawFrames(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		Field info = View.class.getDeclaredField("mAttachInfo");
		info.setAccessible(true);
		Object attachInfo = info.get(root);
		Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
		time.setAccessible(true);
		for (int i = 0; i < 3; i++) {
			time.setLong(attachInfo, SystemClock.uptimeMillis());
			root.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
	}

	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}

	public static final String GPX = "<?xml version=\"1.0\"?>\n"
			+ "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<metadata><name>Tour</name><desc>Rundweg</desc></metadata>\n"
			+ "<wpt lat=\"47.5\" lon=\"11.25\"><ele>1200</ele><time>2013-07-05T10:00:00Z</time><name>Hut</name><desc>Rast</desc></wpt>\n"
			+ "<trk><name>Weg</name><trkseg>\n"
			+ "<trkpt lat=\"47.0\" lon=\"11.0\"><ele>1000</ele><time>2013-07-05T10:00:00.250Z</time></trkpt>\n"
			+ "<trkpt lat=\"47.1\" lon=\"11.1\"><ele>1500</ele></trkpt>\n"
			+ "</trkseg><trkseg>\n"
			+ "<trkpt lat=\"47.1\" lon=\"11.1\"><ele>1500</ele></trkpt>\n"
			+ "<trkpt lat=\"47.2\" lon=\"11.2\"><ele>900</ele></trkpt>\n"
			+ "</trkseg></trk>\n"
			+ "<rte><name>Route</name><rtept lat=\"48.0\" lon=\"16.0\"/><rtept lat=\"48.1\" lon=\"16.1\"/></rte>\n"
			+ "</gpx>\n";

	/** A file with one flat track segment and no metadata. */
	public static final String FLAT_GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\">"
			+ "<trk><name>Flach</name><desc>Eben</desc><trkseg>"
			+ "<trkpt lat=\"46.5\" lon=\"13.5\"><ele>500</ele></trkpt>"
			+ "<trkpt lat=\"46.6\" lon=\"13.6\"><ele>500</ele></trkpt>"
			+ "</trkseg></trk></gpx>\n";

	/**
	 * Writes a JPEG of the given size, with an EXIF orientation unless it is null.
	 */
	public static File jpeg(File file, int width, int height, String orientation) throws IOException {
		file.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
		if (orientation != null) {
			android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
			exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return file;
	}
}
