package at.fennerel.datatransferobjects;

import java.io.Serializable;
import java.net.URL;

/**
 * A map package offered by the map server or installed in the content provider.
 * 
 */
public class Map implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;
	private int size;
	private String filename;
	private int files;
	private String date;
	private String copyright;
	private double xmin;
	private double xmax;
	private double ymin;
	private double ymax;
	private int permission;
	private URL url;
	private boolean loginReq;
	private int active;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Size in bytes.
	 */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Base name of the package files: filename + i + ".zip".
	 */
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Number of package files.
	 */
	public int getFiles() {
		return files;
	}

	public void setFiles(int files) {
		this.files = files;
	}

	/**
	 * Date as "yyyy-mm-dd".
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	/**
	 * Southern latitude.
	 */
	public double getXMin() {
		return xmin;
	}

	public void setXMin(double xmin) {
		this.xmin = xmin;
	}

	/**
	 * Northern latitude.
	 */
	public double getXMax() {
		return xmax;
	}

	public void setXMax(double xmax) {
		this.xmax = xmax;
	}

	/**
	 * Western longitude.
	 */
	public double getYMin() {
		return ymin;
	}

	public void setYMin(double ymin) {
		this.ymin = ymin;
	}

	/**
	 * Eastern longitude.
	 */
	public double getYMax() {
		return ymax;
	}

	public void setYMax(double ymax) {
		this.ymax = ymax;
	}

	/**
	 * Login level needed for the map.
	 */
	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	/**
	 * Base URL of the package files.
	 */
	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public boolean isLoginReq() {
		return loginReq;
	}

	public void setLoginReq(boolean loginReq) {
		this.loginReq = loginReq;
	}

	/**
	 * @param loginReq 1 if a login is required, as stored in the content provider.
	 */
	public void setLoginReq(int loginReq) {
		this.loginReq = loginReq == 1;
	}

	/**
	 * @param active 1 if the map is drawn, as stored in the content provider.
	 */
	public void setActive(int active) {
		this.active = active;
	}
}
