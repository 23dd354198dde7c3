/*
 * A started service that is given a file extension in the "fs_ext" extra and a ResultReceiver in
 * "fs_callback". It scans storage mount points for files ending in that extension and imports each
 * one through GeoDataManager. getStorageDirectories finds the roots in /proc/mounts. The
 * FilesystemSearch task then walks the roots in the background, collecting every path first and
 * importing them afterwards. On the UI thread it sends the imported and failed paths back with
 * FILESEARCH_RESULT_OK, or with FILESEARCH_RESULT_FAIL if the import limit was hit.
 */
package at.fennerel.android.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import at.fennerel.R;
import at.fennerel.config.ActivityCodes;
import at.fennerel.config.AppConfig;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.dataacessobjects.GPXImportLimitExceededException;
import at.fennerel.dataacessobjects.GeoDataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class GPXImportService extends Service {

	private AppConfig config;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound and is only used through startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		this.config = AppConfig.getInstance(getApplicationContext());
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId){
		if(intent != null){
			Bundle extra = intent.getExtras();
			//file extension in file system
			String fs_ext = extra.getString("fs_ext");

			//callback which transports results
			ResultReceiver fs_callback = (ResultReceiver)extra.getParcelable("fs_callback");
			
			// A null or empty extension starts no search, and the callback is never called. For
			// example, "gpx" becomes ".gpx", so "track.gpx" matches but a file named just "gpx"
			// does not.
			if(fs_ext != null && !fs_ext.equals("")){
				fs_ext = "." + fs_ext;
				new FilesystemSearch(getStorageDirectories(), fs_callback).execute(fs_ext);
			}
		}
		
		// The search task runs on after this returns; the start mode is whatever Service's default
		// gives.
		return super.onStartCommand(intent, flag, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads /proc/mounts and collects the external storage and mounted vold volumes
	 */
	private Iterable<String> getStorageDirectories()
	  {
	    ArrayList<String> directories = new ArrayList<String>();
	    BufferedReader bufReader = null;
	    try
	    {
	      // Each /proc/mounts line reads "device mountpoint fstype options ...", so the second
	      // space-separated token is the mount point.
	      bufReader = new BufferedReader(new FileReader("/proc/mounts"));
	      while (true)
	      {
	    	String line = bufReader.readLine();
	        if (line == null)
	        {	        	
	          break;
	        }
	        if ((line.contains("vfat")) || (line.contains("/mnt")) )
	        {
	          StringTokenizer tokenizer = new StringTokenizer(line, " ");
	          tokenizer.nextToken();
	          String mountPoint = tokenizer.nextToken();
	          
	          // The primary external storage path is kept whatever its device. Other mounts are
	          // kept only if they come from /dev/block/vold and are not secure, asec, obb,
	          // device-mapper or tmpfs mounts.
	          if( mountPoint.equals(Environment.getExternalStorageDirectory().getPath())){
	        	  directories.add(mountPoint);  
	          }else{
		          if ((!line.contains("/dev/block/vold")) || (line.contains("/mnt/secure")) || (line.contains("/mnt/asec")) || (line.contains("/mnt/obb")) || (line.contains("/dev/mapper")) || (line.contains("tmpfs")))
		          {
		        	  continue;
		          }
		          directories.add(mountPoint);
	          }
	        }
	      }
	    } catch (FileNotFoundException e){
	    } catch (IOException e)
	    {
	    }
	    finally{
	        if (bufReader != null){
	            try{
	            	bufReader.close();
	            } catch (IOException e) {}
	        }
	    }
	          
	    // If /proc/mounts cannot be opened or read, the errors are swallowed and the list holds
	    // only what was read before, possibly nothing, in which case the search finds no files.
	    return directories;
	  }
	/**
	 * encapsulates all results from the filesystem search
	 */
	private class GPXImportResult{
		private final List<String> importedFiles;
		private final List<String> failedFiles;
		//failedFiles -> files whose import failed
		//importedFiles -> files imported without errors
		//error -> import limit of the app exceeded
		private final Exception error;
		GPXImportResult(List<String> importedFiles, List<String> failedFiles, Exception e){
			this.importedFiles = importedFiles;
			this.failedFiles = failedFiles;
			this.error = e;
		}
		List<String> getImportedFiles(){
			return importedFiles;
		}
		List<String> getFailedFiles(){
			return failedFiles;
		}
		Exception getError(){
			return this.error;
		}
	}
	
	/**
	 * doInBackground walks the directories and imports the files off the UI thread; onPostExecute
	 * runs on the UI thread and reports through the ResultReceiver.
	 */
	private class FilesystemSearch extends AsyncTask<String, Integer, GPXImportResult>{
		private final Iterable<String> startDirs;
		private final ResultReceiver callback;
		/**
		 * Lets search list only subdirectories to recurse into.
		 */
		private final FileFilter dirFilter;
		private final CartoFileManager filemanager;
		private final GeoDataManager geoManager;
		
		FilesystemSearch(Iterable<String> startDirs, ResultReceiver callback){
			this.startDirs = startDirs;
			this.callback = callback;
			this.filemanager = CartoFileManager.getInstance(getApplicationContext());
			this.geoManager = GeoDataManager.getInstance(getApplicationContext());

			this.dirFilter = new FileFilter(){
				public boolean accept(File pathname){
					return (pathname.isDirectory());
				}
			};
		}
		
		@Override
		protected GPXImportResult doInBackground(String... pattern) {
			//all files that are accepted by accept() method from below filenamefilter
			//need to be saved here, so we know which files we have to import
			//otherwise we have to iterate twice in the search (one time counting, second time import)
			final List<String> files = new ArrayList<String>();
			// Only the first pattern is used. The suffix match ignores case, so ".GPX" files are
			// found too.
			final String mPattern = pattern[0];
			
			final FilenameFilter filter = new FilenameFilter(){				
				public boolean accept(File dir, String filename){
					return filename.toLowerCase(Locale.ROOT).endsWith(mPattern.toLowerCase(Locale.ROOT));
				}
			};
			
			// A root is searched only if it is a directory. An exception thrown inside one root
			// ends that root early but keeps the paths already added to files, and the loop goes
			// on with the next root.
			for(String path : startDirs){
				try{
					File startDir = new File(path);
					if(startDir.isDirectory()){
						Log.i(config.DEBUG_TAG, "Searching for pattern \"" + mPattern + "\" starting at \"" + path + "\"");
						search(startDir, filter, files);
					}
				}catch(Exception e){
					//ignore all exceptions here
				}
			}			
			List<String> importedFiles = new ArrayList<String>();
			List<String> failedFiles = new ArrayList<String>();
			
			File f;
			Exception error = null;
			// Every collected path is passed to importGPX. A limit exception leaves the file in
			// neither list and only records the exception, and the loop still continues. Any other
			// exception puts the file in failedFiles.
			for(String filename : files){
				f = new File(filename);
				
				try{
					this.geoManager.importGPX(Uri.fromFile(f));
					importedFiles.add(f.getAbsolutePath());
				}catch(GPXImportLimitExceededException e){
					//import limit of the app exceeded, remember the error
					error = e;
				}catch(Exception e){
					failedFiles.add(f.getAbsolutePath());
				}
			}
			
			return new GPXImportResult(importedFiles,failedFiles,error);
		}
		
		@Override
		protected void onPostExecute(GPXImportResult result){
			List<String> failedList = result.getFailedFiles();
			List<String> successList = result.getImportedFiles();
			
			// Exactly sized arrays let toArray fill them in place instead of allocating new ones.
			String[] filesFailed = new String[failedList.size()];
			String[] filesSuccess = new String[successList.size()];
			
			filesFailed = failedList.toArray(filesFailed);
			filesSuccess = successList.toArray(filesSuccess);
			
			Bundle b = new Bundle();
			b.putStringArray("fs_success_list", filesSuccess);
			b.putStringArray("fs_failed_list", filesFailed);
			Exception err = result.getError();
			// Both path arrays are sent in either case. On error, fs_error carries the
			// gpx_too_large text with the exception message put into it.
			if(err != null){
				//error occurred -> send error to caller
				String error_message = "";
				if(err instanceof GPXImportLimitExceededException){
					error_message = String.format(getResources().getString(R.string.gpx_too_large), err.getMessage());
				}
				b.putString("fs_error", error_message);
				callback.send(ActivityCodes.FILESEARCH_RESULT_FAIL, b);
				
			}else{
				//send list of imported files back to the caller
				callback.send(ActivityCodes.FILESEARCH_RESULT_OK, b);
			}
			
			super.onPostExecute(result);
		}
		
		private void search(File dir, FilenameFilter filter, List<String> files){
			// A depth-first walk. The app's own GPX directory, together with everything under it,
			// is skipped by comparing File paths.
			if(!dir.equals(this.filemanager.GPX_DIR)){
				String[] filenames = dir.list(filter);
				int i;
				// list and listFiles return null for an unreadable directory, and that case is
				// treated as empty.
				if(filenames != null){
					for(i = 0; i < filenames.length; i++){
						files.add(dir.getAbsolutePath() + File.separator + filenames[i]);
					}
				}
				
				File[] subdirs = dir.listFiles(this.dirFilter);
				if(subdirs != null){
					for(i = 0; i < subdirs.length; i++){
						// Recurses into every subdirectory, so the depth is bounded only by the
						// directory tree itself.
						search(subdirs[i], filter, files);
					}
				}
			}
		}
	}
}
