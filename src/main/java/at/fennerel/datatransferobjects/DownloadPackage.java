/*
 * Groups an ordered list of Download entries with a target folder, a declared total size, a map
 * object, two progress views and a service callback, so that a download run can carry them as one
 * value. Entries are addressed by their insertion index: callers add them, find the next pending
 * one with getFirstUnfinishedIndex, record its size, mark it finished and read a running byte
 * count from getDownloadedBytes. The views, callback and map are only stored and returned here.
 */
package at.fennerel.datatransferobjects;

import android.widget.ProgressBar;
import android.widget.TextView;

import at.fennerel.android.services.CartoDownloadServiceInterface;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadPackage {
	  
	  /**
	   * Order is insertion order, and every index-based method below uses positions in this list.
	   */
	  private List<Download> mDownloads;

	  private File mDownloadFolder;
		
	  private Map map;
	  /**
	   * Total set by the constructor or setmSize; it is never recomputed from the entries.
	   */
	  private int mSize;
	  
	  private ProgressBar mProgressBar;
	  private TextView mProgressBarText;
	  private CartoDownloadServiceInterface mCallback;
	  
	public DownloadPackage(Map map, ProgressBar progressBar, TextView	progressBarText,
			File downloadfolder, CartoDownloadServiceInterface callback,
			int size) {
		this.map = map;
		mProgressBar = progressBar;
		mProgressBarText = progressBarText;
		mDownloadFolder = downloadfolder;
		mCallback = callback;
		mSize = size;
		mDownloads = new ArrayList<Download>();
	}

	public void addDownload(Download aDownload){
		mDownloads.add(aDownload);
	}
	
	/**
	 * The index is not checked here, so a position outside the list throws
	 * IndexOutOfBoundsException from List.get.
	 */
	public Download getDownload(int pos){
		return mDownloads.get(pos);
	}
	
	public String getFilename(int pos){ 
		return mDownloads.get(pos).getFilename();
	}
	
	public URL getUrl(int pos) {
		return mDownloads.get(pos).getUrl();
	}
	
	public String getDownloadPath() {
		return mDownloadFolder.getAbsolutePath();
	}
	
	/**
	 * Scans from the start and returns the first entry not marked finished, or -1 when the list is
	 * empty or every entry is finished.
	 */
	public int getFirstUnfinishedIndex(){
		for (int i = 0; i < mDownloads.size(); i++) {
			if(!mDownloads.get(i).isFinished()){
				return i;
			}
		}
		return -1;
	}
	
	public void setSize(int pos, int size){
		mDownloads.get(pos).setSize(size);
	}

	public int getmSize() {
		return mSize;
	}

	public void setmSize(int mSize) {
		this.mSize = mSize;
	}

	/**
	 * Adds sizes up to and including the first unfinished entry. For example, sizes 100, 200 and
	 * 50 where only the third is unfinished give 350. Returns -1 when the list is empty or all
	 * entries are finished.
	 */
	public int getDownloadedBytes() {
		int downloadedBytes = 0;
		for (int i = 0; i < mDownloads.size(); i++) {
			downloadedBytes += mDownloads.get(i).getSize();
			if(!mDownloads.get(i).isFinished()){
				return downloadedBytes;
			}
		}
		return -1;
	}

	public void setFinished(int pos) {
		mDownloads.get(pos).setFinished(true);
	}

	public CartoDownloadServiceInterface getCallback() {
		return mCallback;
	}
	
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.mProgressBar = progressBar;
	}

	public void setProgressBarText(TextView progressBarText) {
		this.mProgressBarText = progressBarText;
	}
	
	public TextView getProgressBarText() {
		return mProgressBarText;
	}

	public void setCallback(CartoDownloadServiceInterface callback) {
		this.mCallback = callback;
	}

	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}
}
