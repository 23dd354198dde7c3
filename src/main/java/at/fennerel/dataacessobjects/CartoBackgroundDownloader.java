/*
 * Runs HTTP requests on an AsyncTask background thread and saves the first complete response body
 * into a temp file from CartoFileManager, reporting cumulative bytes as progress. Subclasses must
 * supply onPostExecute, onProgressUpdate and onCancelled, which receive that file, the byte counts
 * and the cancellation. Timeouts come from AppConfig, and the task's cancelled flag is checked
 * while connecting and after every read.
 */
package at.fennerel.dataacessobjects;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import at.fennerel.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads the given requests into a temporary file on external storage,
 * retrying a request after read errors.
 */
public abstract class CartoBackgroundDownloader extends
		AsyncTask<HttpUriRequest, Integer, File> {

	private HttpClient mHttpClient;
	protected Context appContext;

	protected final AppConfig config;

	/**
	 * These codes share one variable with read counts, so -1 matches InputStream.read's
	 * end-of-stream result and positive values are byte counts.
	 */
	private final int DOWNLOAD_CANCELED = -3;
	private final int DOWNLOAD_ERROR = -2;
	private final int DOWNLOAD_EOF = -1;
	private final int DOWNLOAD_NEUTRAL = 0;

	private final int DOWNLOADBUFFER = 8192;

	protected CartoBackgroundDownloader(AppConfig config) {
		super();
		this.config = config;
		this.appContext = config.context;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				config.HTTP_TIMEOUT);
		// The connect timeout is HTTP_TIMEOUT and the socket read timeout is 3000 ms more, e.g.
		// 15000 and 18000 ms by default.
		HttpConnectionParams.setSoTimeout(httpParameters, config.HTTP_TIMEOUT+3000);
		this.mHttpClient = new DefaultHttpClient(httpParameters);
	}

	public void test() {

	}

	@Override
	protected File doInBackground(HttpUriRequest... requests) {

		// Requests are tried in order; the first one read to end of stream returns its file, and
		// later requests are never sent.
		for (int index = 0; index < requests.length; index++) {
			// The outer loop resends this request after a read error, and moves on once the state
			// is end of stream, neutral (no body or no mounted storage) or cancelled.
			int state = DOWNLOAD_NEUTRAL;
			do {
				try {
					if (config.DEBUG) {
						Log.i(config.DEBUG_TAG, "Downloading: "+requests[index].getURI());
					}

					HttpEntity resEntity = null;
					HttpResponse response = null;

					// retry until a response arrives or the task is cancelled
					do {
						try {
							response = mHttpClient.execute(requests[index]);
						} catch (IOException e) {
							if (isCancelled()) {
								return null;
							}
							try {
								// Pauses one second between failed connection attempts; an
								// interrupt only shortens the pause.
								Thread.sleep(1000);
							} catch (InterruptedException ex) {
							}
						}
					} while (response == null);

					// An error status such as 404 or 500 saves no file; the next request is tried.
					if (response.getStatusLine().getStatusCode() < 300) {
						resEntity = response.getEntity();
					} else if (response.getEntity() != null) {
						// Consuming the error body releases the connection before the next
						// request.
						response.getEntity().consumeContent();
					}

					if (resEntity != null) {
						InputStream inputStream;

						if (config.DEBUG) {
							Log.d(config.DEBUG_TAG, "Creating Temp File");
						}
						String SDCardStatus = Environment
								.getExternalStorageState();
						// Without mounted external storage nothing is written and the state stays
						// neutral, so this request is given up.
						if (SDCardStatus.equals(Environment.MEDIA_MOUNTED)) {

							CartoFileManager fm = CartoFileManager
									.getInstance(appContext);
							// TODO check if file was created successfully.
							File tmpFile = fm.createTempFile();
							FileOutputStream outputStream = null;

							int downloadedBytes = 0;
							outputStream = new FileOutputStream(tmpFile);
							inputStream = resEntity.getContent();
							byte[] buffer = new byte[DOWNLOADBUFFER];

							do {
								state = DOWNLOAD_NEUTRAL;

								try {
									// read may return 0, which equals DOWNLOAD_NEUTRAL; nothing is
									// written and the loop reads again.
									state = inputStream.read(buffer);
								} catch (ConnectTimeoutException | SocketTimeoutException cte) {
									state = DOWNLOAD_ERROR;
									if (config.DEBUG) {
										Log.i(config.DEBUG_TAG,
												"Connection timed out");
									}
								} catch (SSLException ssle) {
									state = DOWNLOAD_ERROR;
									if (config.DEBUG) {
										Log.i(config.DEBUG_TAG,
												"SSL Read Error");
									}
								} catch (SocketException se) {
									state = DOWNLOAD_ERROR;
									if (config.DEBUG) {
										Log.i(config.DEBUG_TAG,
												"Socket Read Error");
									}
								}

								// Cancellation overrides even a successful read, so that buffer is
								// discarded.
								if (isCancelled()) {
									state = DOWNLOAD_CANCELED;
								}

								if (state != DOWNLOAD_EOF
										&& state != DOWNLOAD_ERROR
										&& state != DOWNLOAD_NEUTRAL
										&& state != DOWNLOAD_CANCELED) {
									// Progress is the running total, e.g. reads of 8192 and then
									// 3000 bytes publish 8192 and 11192.
									downloadedBytes += state;
									publishProgress(downloadedBytes);
									outputStream.write(buffer, 0, state);
								}
							} while (state != DOWNLOAD_EOF
									&& state != DOWNLOAD_ERROR
									&& state != DOWNLOAD_CANCELED);

							// Stream to output file is closed, if download is
							// finished.
							outputStream.close();
							inputStream.close();
							if (state != DOWNLOAD_ERROR
									&& state != DOWNLOAD_CANCELED) {
								return tmpFile;
							} else {
								// A partial file from an error or a cancellation is deleted; after
								// an error the outer loop starts the request again.
								tmpFile.delete();
								if (config.DEBUG) {
									Log.i(config.DEBUG_TAG,
											"Download Error; Restarting Download for this File");
								}
							}
						}
					}
				} catch (ClientProtocolException e) {
					// Other protocol or IO failures are only printed, and whether the request is
					// retried then depends on the state left from before the failure.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while (state != DOWNLOAD_EOF
					&& state != DOWNLOAD_NEUTRAL
					&& state != DOWNLOAD_CANCELED);
		}
		// Reached when no request yielded a complete file, including after cancellation.
		return null;
	}

	@Override
	protected void onPreExecute() 
	{
	}

	@Override
	protected abstract void onPostExecute(File result);

	@Override
	protected abstract void onProgressUpdate(Integer... progress);

	@Override
	protected abstract void onCancelled();
}
