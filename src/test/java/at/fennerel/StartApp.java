package at.fennerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import mapserver.MapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as Android would, with Robolectric as the host: external storage mounted, the
 * manifest's permissions granted, the launcher activity started, and the activities it starts
 * followed until the Map screen is up, with the map server stand-in running beside it. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		new MapServer(MapServer.SAMPLE_MAPS, MapServer.PORT).start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Activity screen = start(name, intent);
		long end = System.currentTimeMillis() + 60000;
		while (!screen.getClass().getSimpleName().equals("Map") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = start(next.getComponent().getClassName(), next);
			}
			Thread.sleep(100);
		}
		System.out.println("Reached screen: " + screen.getClass().getSimpleName());
	}

	@SuppressWarnings("unchecked")
	private static Activity start(String name, Intent intent) throws ClassNotFoundException {
		System.out.println("Started screen: " + name);
		return Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
	}
}
