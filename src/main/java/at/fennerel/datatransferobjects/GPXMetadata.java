package at.fennerel.datatransferobjects;

/**
 * Name and description from the metadata of a GPX file.
 * 
 */
public class GPXMetadata {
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
