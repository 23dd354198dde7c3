package at.fennerel.datatransferobjects;

import java.util.Date;

/**
 * A waypoint, either from a GPX file or set by the user (local).
 * 
 */
public class WayPoint extends LocationPoint {
	private String id;
	private String name;
	private String description;
	private boolean local;
	private boolean active;
	private String image;
	private String kml;

	public String getId() {
		return id;
	}

	public void setId(String id) {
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

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return Path of the photo, or null.
	 */
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @return Path of the KML file, or null.
	 */
	public String getKML() {
		return kml;
	}

	public void setKML(String kml) {
		this.kml = kml;
	}

	/**
	 * The date shares the time value of getTime().
	 *
	 * @return Date, or null when the waypoint has no time.
	 */
	public Date getDate() {
		return getTime() < 0 ? null : new Date(getTime());
	}

	public void setDate(Date date) {
		setTime(date == null ? -1 : date.getTime());
	}
}
