/*
 * Callbacks for a download client; the download service calls onDownloadPackageFinished and
 * onDownloadCanceled.
 */
package at.fennerel.android.services;

import at.fennerel.datatransferobjects.Download;
import at.fennerel.datatransferobjects.DownloadPackage;

public interface CartoDownloadServiceInterface 
{
	public void onDownloadFileFinished(Download file);
	
	public void onDownloadPackageFinished(DownloadPackage map);
	
	public void onDownloadCanceled();
}
