package at.fennerel.dataacessobjects;

import android.content.Context;
import android.os.Environment;

import at.fennerel.config.AppConfig;
import at.fennerel.datatransferobjects.Map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Keeps the app's folders on external storage, named by the config properties, and the files in
 * them.
 *
 */
public class CartoFileManager {
	private static final String MAP_LIST_FILE = "maplist";
	private static CartoFileManager instance = null;

	public final File GPX_DIR;
	public final File MAPS_DIR;
	private final File TEMP_DIR;
	private final File IMAGE_DIR;
	private final File KML_DIR;

	private CartoFileManager(Context c) {
		AppConfig config = AppConfig.getInstance(c);
		File root = Environment.getExternalStorageDirectory();
		GPX_DIR = makeDir(root, config.GPX_DIR);
		MAPS_DIR = makeDir(root, config.MAPS_DIR);
		TEMP_DIR = makeDir(root, config.TEMP_DIR);
		IMAGE_DIR = makeDir(root, config.IMAGE_DIR);
		KML_DIR = makeDir(root, config.KML_DIR);
	}

	private static File makeDir(File root, String name) {
		File dir = new File(root, name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The first context passed is the one kept; later calls may pass null.
	 */
	public static CartoFileManager getInstance(Context c) {
		if (instance == null) {
			instance = new CartoFileManager(c);
		}
		return instance;
	}

	/**
	 * @return Names of the files in the GPX folder.
	 */
	public String[] listGPXDir() {
		String[] files = GPX_DIR.list();
		return files == null ? new String[0] : files;
	}

	public boolean deleteGPXFile(String filename) {
		return new File(GPX_DIR, filename).delete();
	}

	public void copy(File from, File to) throws FileNotFoundException, IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public File createTempFile() throws IOException {
		return File.createTempFile("download", ".tmp", TEMP_DIR);
	}

	public File createKMLFile(String filename) {
		return new File(KML_DIR, filename);
	}

	public boolean deleteKMLFile(String path) {
		return new File(path).delete();
	}

	public File createImage(String filename) {
		return new File(IMAGE_DIR, filename);
	}

	public boolean deleteImage(String path) {
		return new File(path).delete();
	}

	public File createMapDir(String name) {
		return makeDir(MAPS_DIR, name);
	}

	/**
	 * Deletes the folder of a map package with its files.
	 */
	public void deleteMapDir(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Keeps the list of available maps while an activity is recreated.
	 */
	public void writeMapListToFile(List<Map> maps) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(TEMP_DIR, MAP_LIST_FILE)));
			try {
				out.writeObject(maps);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return The list written by writeMapListToFile, or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public List<Map> readMapListfromFile() {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(TEMP_DIR, MAP_LIST_FILE)));
			try {
				return (List<Map>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public boolean deleteMapListFile() {
		return new File(TEMP_DIR, MAP_LIST_FILE).delete();
	}
}
