package at.fennerel.android.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.fennerel.config.AppConfig;
import at.fennerel.dataacessobjects.CartoBackgroundDownloader;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.datatransferobjects.DownloadPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Bound service working through a FIFO queue of DownloadPackages. Only the head package is active,
 * and it fetches one URL at a time.
 */
public class CartoDownloadService extends Service 
{
	private final CartoDownloadBinder mBinder = new CartoDownloadBinder(this);
	
	AsyncTask<HttpUriRequest, Integer, File> mActiveDownload;
	NotificationManager mNotificationManager;
	DownloadPackage mActivePackage;
	List<DownloadPackage> mDownloads;
	
	private AppConfig config;
	
	/**
	 * Binder class
	 */
	public class CartoDownloadBinder extends Binder 
	{
		CartoDownloadService mService;
		
		public CartoDownloadBinder(CartoDownloadService service) 
		{
			mService = service;
		}
		
		public CartoDownloadService getService() 
		{
			return mService;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return this.mBinder;
	}
	
	private void startNextPackage()
	{
		// The caller must ensure mDownloads is non-empty. The first request always uses URL index
		// 0.
		this.mActivePackage = this.mDownloads.get(0);
		this.mActiveDownload = new MapDownloader(this.config).execute(new HttpGet(this.mActivePackage.getUrl(0).toString()));
	}
	
	public void cancelDownload()
	{
		// Triggers MapDownloader.onCancelled, which drops the whole head package, not just the
		// current file. Before the first package there is nothing to cancel.
		if (this.mActiveDownload != null)
			this.mActiveDownload.cancel(true);		
	}
	
	private void startNextDownload()
	{	
		// -1 means every URL in the active package is finished.
		if (this.mActivePackage.getFirstUnfinishedIndex() != -1) {
			this.mActiveDownload = new MapDownloader(this.config).execute(new HttpGet(this.mActivePackage.getUrl(this.mActivePackage.getFirstUnfinishedIndex()).toString()));
		} else {
			// Launch callbacks
			if (this.mActivePackage.getCallback() != null) 
				this.mActivePackage.getCallback().onDownloadPackageFinished(this.mActivePackage);			
			
			this.mActivePackage = null;
			if (this.mDownloads != null) {
				// The active package is always element 0, so removing the head removes it. The
				// null check covers a list already cleared by onDestroy.
				this.mDownloads.remove(0);
				if (this.mDownloads.size() > 0) {
					startNextPackage();
				}
			}	
		}
	}	
	
	/**
	 * Sets a progress bar for active and next downloads
	 * @param bar The ProgressBar
	 */
	public void setProgressBar(ProgressBar bar, TextView progressBarText) 
	{
		// Only packages queued at call time get the bar. Packages added later keep their own
		// setting.
		for (int i = 0; i < this.mDownloads.size(); i++)
		{
			this.mDownloads.get(i).setProgressBar(bar);
			this.mDownloads.get(i).setProgressBarText(progressBarText);
		}
	}
	
	/**
	 * Sets a callback for the active and next downloads
	 * @param callback Reference to caller
	 */
	public void setCallback(CartoDownloadServiceInterface callback)
	{
		for (int i = 0; i < this.mDownloads.size(); i++)
		{
			this.mDownloads.get(i).setCallback(callback);
		}
	}
	
	/**
	 * Are any downloads active?
	 * @return True if at least one download is running
	 */
	public boolean isDownloadActive()
	{
		// Non-null from startNextPackage until the package finishes or is canceled.
		return (mActivePackage != null);  
	}
	
	/**
	 * Adds a new package to the download service
	 * @param mapPackage
	 */
	public void addDownload(DownloadPackage mapPackage)
	{
		// Add package to collection
		mDownloads.add(mapPackage);
		
		// Start now?
		if (this.mDownloads.size() == 1)
			startNextPackage();
	}	
	
	@Override
	public void onCreate()
	{
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mActivePackage = null;
		// Must exist before any client binds, since addDownload and the setters use it directly.
		mDownloads = new ArrayList<DownloadPackage>();
		super.onCreate();
		
		this.config = AppConfig.getInstance(getApplicationContext());
	}
	
	@Override
	public void onDestroy() 
	{
        this.mDownloads.clear();
		// startNextDownload checks for null so a late completion does not restart the queue.
		this.mDownloads = null;
		super.onDestroy();		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public boolean onUnbind (Intent intent) {
		return super.onUnbind(intent);
	}

	/*
	 * AsyncTask to handle the map download
	 */
	private class MapDownloader extends CartoBackgroundDownloader
	{
		public MapDownloader(AppConfig config) {
			super(config);
		}

		@Override
		protected void onPostExecute(File result)
		{
			// Copy temp file to download directory			
			File outputDirectory = new File(CartoDownloadService.this.mActivePackage.getDownloadPath());		
			outputDirectory.mkdirs();			
			File outFile = new File(outputDirectory, CartoDownloadService.this.mActivePackage.getFilename(CartoDownloadService.this.mActivePackage.getFirstUnfinishedIndex()) + ".zip");
			
			// A download that gave no file, or whose copy failed, drops the package as a cancel
			// does, so no map is stored without its files.
			if (result == null) {
				onCancelled();
				return;
			}
			boolean copied = false;
			try 
			{
				CartoFileManager filemanager = CartoFileManager.getInstance(getApplicationContext());
				filemanager.copy(result, outFile);			
				copied = true;
			} 
			catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}

			result.delete();
			if (!copied) {
				onCancelled();
				return;
			}
			
			CartoDownloadService.this.mActivePackage.setFinished(CartoDownloadService.this.mActivePackage.getFirstUnfinishedIndex());
			
			// Start new download?			
			startNextDownload();
		}
		
		
		@Override
		protected void onCancelled() 
		{			
			// Launch callback
			if (CartoDownloadService.this.mActivePackage.getCallback() != null)
				CartoDownloadService.this.mActivePackage.getCallback().onDownloadCanceled();
			
			// The remaining URLs of this package are dropped. The next queued package starts again
			// at index 0.
			CartoDownloadService.this.mActivePackage = null;
			
			// Remove download from list of active downloads
			CartoDownloadService.this.mDownloads.remove(0);
			

			// Start dequeued downloads?
			if (CartoDownloadService.this.mDownloads.size() > 0)
				startNextPackage();
		}	
		
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			// Example: total 52428800 bytes and 13107200 downloaded gives 13107200 / 524288 = 25
			// %, shown as "12.50 MB / 50.0 MB".
			double totalSize = CartoDownloadService.this.mActivePackage.getmSize();
			// Stores the byte count reported for the file now downloading before the package total
			// is read.
			CartoDownloadService.this.mActivePackage.setSize(CartoDownloadService.this.mActivePackage.getFirstUnfinishedIndex(), values[0]);
			
			int progress = (int)Math.round (CartoDownloadService.this.mActivePackage.getDownloadedBytes() / (totalSize / 100.0));			

			double downloadedBytes = CartoDownloadService.this.mActivePackage.getDownloadedBytes();
			downloadedBytes /= 1024.0;
			downloadedBytes /= 1024.0;
			
			double totalSizeMB = totalSize / 1024.0;
			totalSizeMB /= 1024.0;
			
			if (CartoDownloadService.this.mActivePackage.getProgressBar() != null) 
				CartoDownloadService.this.mActivePackage.getProgressBar().setProgress(progress);
			
			if (CartoDownloadService.this.mActivePackage.getProgressBarText() != null) 
				CartoDownloadService.this.mActivePackage.getProgressBarText().setText(formatNumber(downloadedBytes, "0.00") + " MB / "  + formatNumber(totalSizeMB, "0.0#") + " MB");
		}
	}
	
	/**
	 * "0.00" always shows two decimals, "0.0#" one or two. DecimalFormat uses the default locale,
	 * so the separator may be a comma.
	 */
	private String formatNumber(double Value, String formatString) 
	{
		DecimalFormat formatter = new DecimalFormat(formatString);
		return formatter.format(Value);
	}
}
