package at.fennerel.dataacessobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import at.fennerel.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Checks and scales the photos of waypoints.
 *
 */
public class ImageManager {
	private static ImageManager instance = null;
	private final AppConfig config;

	private ImageManager(Context c) {
		config = AppConfig.getInstance(c);
	}

	public static ImageManager getInstance(Context c) {
		if (instance == null) {
			instance = new ImageManager(c);
		}
		return instance;
	}

	/**
	 * @return True if the file exists and holds an image.
	 */
	public static boolean checkImage(String path) {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts.outWidth > 0 && opts.outHeight > 0;
	}

	/**
	 * Scales the photo down so that its longer side is IMAGE_WIDTH and writes it back as JPEG,
	 * keeping its EXIF orientation. A smaller photo is left as it is.
	 */
	public void scaleCameraPhoto(String path) {
		try {
			Bitmap photo = BitmapFactory.decodeFile(path);
			if (photo == null) {
				return;
			}
			int longer = Math.max(photo.getWidth(), photo.getHeight());
			if (longer > config.IMAGE_WIDTH) {
				String orientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
				Bitmap scaled = Bitmap.createScaledBitmap(photo,
						photo.getWidth() * config.IMAGE_WIDTH / longer,
						photo.getHeight() * config.IMAGE_WIDTH / longer, true);
				FileOutputStream out = new FileOutputStream(path);
				try {
					scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
				scaled.recycle();
				if (orientation != null) {
					ExifInterface exif = new ExifInterface(path);
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
					exif.saveAttributes();
				}
			}
			photo.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return The rotation in degrees that the photo's EXIF orientation asks for.
	 */
	public static int getImageOrientation(String path) throws IOException {
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
