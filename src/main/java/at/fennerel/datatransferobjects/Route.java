/*
 * A route: the points and type its Path holds, plus a name and a description that stay null until
 * set.
 */
package at.fennerel.datatransferobjects;

/**
 * A GPX route.
 * 
 */
public class Route extends Path {
	private String name;
	private String description;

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
}
