/*
 * Pairs the URL of one package file with the name it is saved under, plus a finished flag and a
 * byte count that start as false and zero and change only through their setters.
 */
package at.fennerel.datatransferobjects;

import java.net.URL;

/**
 * One file of a DownloadPackage.
 * 
 */
public class Download {
	private final URL url;
	private final String filename;
	private boolean finished;
	/**
	 * Bytes downloaded so far.
	 */
	private int size;

	public Download(URL url, String filename) {
		this.url = url;
		this.filename = filename;
	}

	public URL getUrl() {
		return url;
	}

	public String getFilename() {
		return filename;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
