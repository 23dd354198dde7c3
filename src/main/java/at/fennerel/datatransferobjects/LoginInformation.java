package at.fennerel.datatransferobjects;

/**
 * The map server's answer to a login (see ServerConfig for the states).
 * 
 */
public class LoginInformation {
	private int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
