package at.fennerel.datatransferobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a path (track or route, depending on context).
 * 
 */
public class Path {
	public static final int FLAT = 1;
	public static final int CLIMB_UP = 2;
	public static final int CLIMB_DOWN = 3;

	/**
	 * Points keep insertion order; the first and last entries give the path's start and end times.
	 */
	private List<LocationPoint> points;
	private int type;

	/**
	 * Default constructor
	 */
	public Path() {
		points = new ArrayList<LocationPoint>();
		// A new path counts as flat until setType is called.
		type = FLAT;
	}

	/**
	 * Adds a point.
	 *
	 * @param routePoint The point.
	 */
	public void addPoint(LocationPoint routePoint) {
		points.add(routePoint);
	}

	/**
	 * Gets all points of this path.
	 *
	 * @return Points.
	 */
	public List<LocationPoint> getPoints() {
		// Returns the internal list itself, so changes by the caller change this path.
		return points;
	}

	/**
	 * Get UTC timestamp of the first point.
	 *
	 * @return UTC timestamp.
	 */
	public long getFirstPointTime() {
		// Returns -1 for an empty path rather than throwing.
		return points.size() > 0 ? points.get(0).getTime() : -1;
	}

	/**
	 * Get UTC timestamp of the last point.
	 *
	 * @return UTC timestamp.
	 */
	public long getLastPointTime() {
		// Returns -1 for an empty path rather than throwing.
		return points.size() > 0 ? points.get(points.size() - 1).getTime() : -1;
	}

	/**
	 * Get the number of points.
	 *
	 * @return Number of points.
	 */
	public int getPointCount() {
		return points.size();
	}

	/**
	 * Set the type of this path.
	 *
	 * @param type Type.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Get the type of this path.
	 *
	 * @return Type.
	 */
	public int getType() {
		return type;
	}
}
