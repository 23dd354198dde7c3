package at.fennerel.datatransferobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A GPX track made of segments.
 * 
 */
public class Track {
	private String name;
	private String description;
	private final List<Path> segments = new ArrayList<Path>();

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
	 * Adds a segment, typed by the elevation of its last point against its first: CLIMB_UP
	 * above, CLIMB_DOWN below, else FLAT.
	 *
	 * @param segment The segment.
	 */
	public void addSegment(Path segment) {
		List<LocationPoint> points = segment.getPoints();
		int type = Path.FLAT;
		if (points.size() > 1) {
			double climb = points.get(points.size() - 1).getElevation() - points.get(0).getElevation();
			if (climb > 0) {
				type = Path.CLIMB_UP;
			} else if (climb < 0) {
				type = Path.CLIMB_DOWN;
			}
		}
		segment.setType(type);
		segments.add(segment);
	}

	public List<Path> getSegments() {
		return segments;
	}
}
