package com.nordalio.api;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Manages all interaction with the remote server for Ugi API calls.  Singleton that should only be accessed from the UI thread, for simplicity.
 */
public class UgiServer {

	// Error levels
	public enum DebugLevels {
		None,		// Nothing logged
		Error,		// Log any API error result codes
		OneLine,	// Short description of all API calls and any data file saved
		Data,		// OneLine with response data sizes
		Verbose		// Data with complete log dumps
	}
	
	// Cached singleton - always initialized when class is loaded
	private static final UgiServer singleton = new UgiServer();
	
	// Instance fields
	private String serverUrlBase = "https://api.nordalio.com";
	private DebugLevels debugLevel = DebugLevels.None;
	private double timeoutSeconds = 15.0;
	private final Random tokenRandom = new Random();
	private final List<Long> loadFileTokens = Collections.synchronizedList(new ArrayList<Long>());
	
	// Singleton access
	public static UgiServer getSingleton() { return singleton; }

	/**
	 * Private so getSingleton is the only instance.
	 */
	private UgiServer() {}

	// Getters/setters
	// Server URL (e.g. "https://api.nordalio.com") with no trailing slash, used as prefix for all paths passed to apiXxx methods (e.g. "/user/login")
	public String getServerUrlBase() { return serverUrlBase; }
	public void setServerUrlBase(String value) { serverUrlBase = value; }
	// Current server debug level that controls how detailed logging is of server contact
	public DebugLevels getDebugLevel() { return debugLevel; }
	public void setDebugLevel(DebugLevels value) { debugLevel = value; }
	// Returns true if the current debug level is at least the given level - typical use is to write to logs if returns true, or omit writing if false
	public boolean isDebugLevelOrAbove(DebugLevels level) { return debugLevel.ordinal() >= level.ordinal(); }
	// Return true if server should use verbose logging - short cut for isDebugLevelOrAbove(Verbose)
	public boolean useVerboseDebug() { return debugLevel.ordinal() >= DebugLevels.Verbose.ordinal(); }
	// Timeout threshold in seconds for server API calls
	public double getTimeoutSeconds() { return timeoutSeconds; }
	public void setTimeoutSeconds(double value) { timeoutSeconds = value; }
	
	// Make an HTTP request to an arbitrary path on the server for GET and POST methods.  Completion called on UI thread in all cases.
	public void apiGeneric(String path, String method, byte[] data, final ApiGenericCompletion completion) {
		Util.loadUrlToByteArrayLow(serverUrlBase + path,
				method, data,
				"application/json; charset=utf-8",
				timeoutSeconds,
				isDebugLevelOrAbove(DebugLevels.Verbose),
				new Util.LoadUrlToByteArrayCompletion() {
					@Override
					public void exec(byte[] byteArray, int responseCode, String responseMessage,
							Map<String, List<String>> headerFields) {
						// byteArray may be null; it is logged as 0 bytes.
						if (isDebugLevelOrAbove(DebugLevels.Data))
							Ugi.log("   RETURN: " + (byteArray != null ? byteArray.length : 0) + " bytes");
						completion.exec(byteArray, responseCode, responseMessage);
					}
				});
	}
	
	// Make an HTTPS JSON API call to server with object serialization and error handling
	public <T> void apiCommonJson(String url, String method, byte[] data, final Class jsonClass, final ApiJsonCompletion<T> completion) {
		apiGeneric(url, method, data, new ApiGenericCompletion() {
			@Override
			public void exec(byte[] byteArray, int responseCode, String responseMessage) {
				// Any non-200 code yields a null result whatever the body held. Callers tell
				// failures apart only by responseCode.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					if (isDebugLevelOrAbove(DebugLevels.Error))
						Ugi.log("   SERVER ERROR: " + responseCode);
					completion.exec(null, responseCode);
				} else if (byteArray == null) {
					completion.exec(null, responseCode);
				} else {
					@SuppressWarnings("unchecked")
					T result = (T)Util.jsonObjectFromByteArray(byteArray, jsonClass);
					completion.exec(result, responseCode);
				}
			}
		});
	}

	// Make an HTTPS API GET to server with object serialization and error handling.  Completion called on UI thread in all cases.
	public void apiGet(String url, Class jsonClass, ApiJsonCompletion<?> completion) {
		if (isDebugLevelOrAbove(DebugLevels.OneLine))
			Ugi.log("GET: " + url);
		apiCommonJson(url, "GET", null, jsonClass, completion);
	}
		
	// Make an HTTPS API POST to server with object serialization and error handling.  Completion called on UI thread in all cases.
	public void apiPost(String url, Object input, Class jsonClass, ApiJsonCompletion<?> completion) {
		if (isDebugLevelOrAbove(DebugLevels.OneLine))
			Ugi.log("PUT: " + url);
		String params = Util.jsonObjectToString(input, false);
		if (isDebugLevelOrAbove(DebugLevels.Data))
			Ugi.log("   PARAMS: " + params);
		apiCommonJson(url, "POST", params.getBytes(), jsonClass, completion);
	}
	
	public static String urlEncode(String str) {
        try {
			// UTF-8 is always available on the Java platform, so the fallback to the raw string is
			// not expected to run. Spaces encode as '+'.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Ugi.log("urlEncode: " + str, e);
			return str;
		}
	}

	// Load server file URL to custom file.  Completion called on UI thread.
	public void loadFile(final String url, final File file, final LoadFileCompletion completion) {
		Util.loadUrlToFile(url, file, "GET", null, null, timeoutSeconds,
				isDebugLevelOrAbove(DebugLevels.Verbose),
				new Util.LoadUrlToFileCompletion() {
					@Override
					public void exec(int responseCode, String responseMessage, int statusCode, Map<String, List<String>> headers) {
						if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
							if (responseCode == HttpURLConnection.HTTP_OK)
								Ugi.log("LOAD FILE: " + url + " -- " + file.length() + " bytes");
							else
								Ugi.log("LOAD FILE: " + url + " -- error " + responseCode + " -- " + responseMessage);
						}
						completion.exec(responseCode, responseMessage, headers);
					}
				});
	}

	// Version of loadFile that displays a UI ProgressDialog with % completed and a cancel button.  Calls completion on the UI thread upon completion,
	// error, or during the cancel process.
	public void loadFileWithCancel(final Context context, String url, final File file, final String message, final LoadFileWithProgressCompletion completion) {
		// Start with no file, so an old copy is never taken as this load's result.
		file.delete();

		// One-element holder because the cancel Runnable must exist before loadFileWithProgress
		// returns the token. It is filled right after, on this UI thread, before any click on the
		// dialog can run.
		final Object[] token = new Object[1];
		final Object dialog = UgiUiUtil.showCancel(context, message, "0%",
													new Runnable() {
			@Override public void run() {
				loadFileCancel(token[0]);
			}
		});
		token[0] = loadFileWithProgress(url, file,
				new LoadFileWithProgressCompletion() {
					@Override
					public void exec(int responseCode, String responseMessage, boolean isCancelled) {
						// The dialog is hidden before the caller's completion on success, error
						// and cancel alike.
						UgiUiUtil.hideUI(dialog);
						completion.exec(responseCode, responseMessage, isCancelled);
					}
				},
				new LoadFileProgressCallback() {
					@Override
					public void exec(final int bytesActual, final int bytesExpected) {
						// Progress arrives on the background thread, so the dialog update is
						// posted to the UI thread.
						Util.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								// an empty file reports zero expected bytes
								final int percent = bytesExpected != 0 ? (int)(bytesActual * 100L / bytesExpected) : 0;
								UgiUiUtil.updateAlert(dialog, percent + "%");
							}
						});
					}
				});
	}

	public interface LoadFileCompletion {
		void exec(int responseCode, String responseMessage, Map<String, List<String>> headers);
	}
	
	public interface LoadFileProgressCallback {
		void exec(int bytesActual, int bytesExpected);
	}

	// Special file load that returns a cancel token that can be passed to a subsequent call to loadFileCancel.  Completion is
	// called on the UI thread upon success, error or cancellation.
	//
	// The progress callback is called on the background thread, once at the start (bytesActual == 0, bytesExpected is the
	// reported content length) and then after every read, which may result in many method invocations.
	public Object loadFileWithProgress(final String path, final File file, final LoadFileWithProgressCompletion completion,
									   final LoadFileProgressCallback progress) {
		if (isDebugLevelOrAbove(DebugLevels.OneLine))
			Ugi.log("LOAD FILE: " + path + " -- start");

		// The random long doubles as the cancel token. It is returned boxed as a Long, and
		// loadFileCancel removes by equality, so callers must pass back an equal Long.
		final long token = tokenRandom.nextLong();
		loadFileTokens.add(token);

		Util.runInBackground(new Runnable() {
			@Override public void run() {
				FileOutputStream out = null;
				HttpURLConnection urlConnection = null;
				try {
					// Unlike loadFile, the path here is appended to the server base rather than
					// used as a full URL.
					URL url = new URL(UgiServer.getSingleton().getServerUrlBase() + path);
					urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setConnectTimeout((int)(timeoutSeconds * 1000));
					urlConnection.setReadTimeout((int)(timeoutSeconds * 1000));
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					final int responseCode = urlConnection.getResponseCode();
					final String responseMessage = urlConnection.getResponseMessage();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						if (isDebugLevelOrAbove(DebugLevels.OneLine))
							Ugi.log("LOAD FILE: " + path + " -- error " + responseCode + " -- " + responseMessage);
						file.delete();
					} else {
						final int expectedFileSize = urlConnection.getContentLength();
						// This first call always reports 0 bytes so far and the reported content
						// length.
						progress.exec(0, urlConnection.getContentLength());

						InputStream in = urlConnection.getInputStream();
						out = new FileOutputStream(file);
						int bytesActual = 0;

						byte[] buffer = new byte[4 * 1024];
						while (true) {
							// Cancellation is polled once per 4 KB read: loadFileCancel removes
							// the token, and this loop notices its absence before the next read.
							// The token is already gone, so nothing else removes it.
							if (!loadFileTokens.contains(token)) {
								if (isDebugLevelOrAbove(DebugLevels.OneLine))
									Ugi.log("LOAD FILE: " + path + " -- cancelled");
								file.delete();
								Util.runOnMainThread(new Runnable() {
									@Override public void run() {
										// A cancel always reports code 0, a null message and
										// isCancelled true.
										completion.exec(0, null, true);
									}
								});
								return;
							}

							int got = in.read(buffer);
							// read returns -1 at end of stream; 0 is treated the same way.
							if (got <= 0)
								break; // out of data
							bytesActual += got;
							out.write(buffer, 0, got);

							progress.exec(bytesActual, expectedFileSize);	
						}

						if (isDebugLevelOrAbove(DebugLevels.OneLine))
							Ugi.log("LOAD FILE: " + path + " -- finish, " + file.length() + " bytes" + (expectedFileSize != file.length() ? " -- expected " + expectedFileSize + " bytes" : ""));
						// Any mismatch deletes the file, including -1 from getContentLength when
						// the server sent no length. The completion still reports 200, so callers
						// must check that the file exists.
						if (expectedFileSize != file.length())
							file.delete(); // size mismatch, discard the file
					}

					// Return success or failure
					Util.runOnMainThread(new Runnable() {
						@Override public void run() {
							loadFileTokens.remove(token);
							completion.exec(responseCode, responseMessage, false);
						}
					});

				} catch (final IOException e) {
					if (isDebugLevelOrAbove(DebugLevels.OneLine))
						Ugi.log("LOAD FILE: " + path + " -- exception " + e.getMessage());
					file.delete();
					Util.runOnMainThread(new Runnable() {
						@Override public void run() {
							loadFileTokens.remove(token);
							// An I/O failure reports code -1 with the exception message and
							// deletes the partial file.
							completion.exec(-1, e.getMessage(), false);
						}
					});
				} finally {
					// Runs on every exit, including the cancel return, so the stream and
					// connection are always released.
					Util.silentClose(out);
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		});

		return token;
	}

	// Cancels a file load started with loadFileWithProgress(), in which case the completion method will be called on the UI thread at some
	// future point with cancelled == true, though not when this method is called
	public void loadFileCancel(Object token) {
		loadFileTokens.remove(token);
	}
	
	public interface LoadFileWithProgressCompletion {
		void exec(int responseCode, String responseMessage, boolean isCancelled);
	}
	
	// Callback object for asynchronous API calls - completion always called on UI thread
	public static interface ApiGenericCompletion {
		void exec(byte[] byteArray, int responseCode, String responseMessage);
	}

	// Callback object for asynchronous API calls - completion always called on UI thread
	public interface ApiJsonCompletion<T> {
		/**
		 * Completion callback.
		 * @param result Data returned by operation, or null on failure
		 * @param responseCode HTTP response code
		 */
		void exec(T result, int responseCode);
	}

	/**
	 * Caching loader for a file (or API that returns JSON file contents) with the following properties:
	 * - Only one load happens at a time
	 * - The RAM version of the file is loaded at construction or setPath() time
	 * - Registered listeners (called on the UI task) called every time the file is reloaded
	 * - Reload delay after each load, from getReloadDelaySeconds():
	 *   - No data: RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS
	 *   - Data and HTTP 200: RELOAD_AFTER_SUCCESS_SECONDS
	 *   - Otherwise: RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS
	 */
	public static class FileLoader<JsonClass> {
		private int responseCode;
		private JsonClass data;
		/**
		 * Set by setPath while a request is in flight. When that request finishes, its result is
		 * dropped and the new path is loaded.
		 */
		private boolean channelChangedSinceLoad = false;
		private boolean loading = false;
		private final List<Runnable> listeners;
		private String path;
		private final Class jsonClass;	

		private final int RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS = 10; // retry while no load has returned data
		private final int RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS = 5 * 60; // 5 minutes
		private final int RELOAD_AFTER_SUCCESS_SECONDS = 6 * 60 * 60; // 6 hours later
		
		public FileLoader(String path, Class jsonClass) {
			this.path = path;
			this.jsonClass = jsonClass;
			listeners = new ArrayList<Runnable>();
			load();
		}
		
		public JsonClass getData() {
			return data;
		}
		public int getResponseCode() {
			return responseCode;
		}
		
		public void setPath(String path) {
			this.path = path;
			// Data is cleared and listeners are called at once, so they see null until the new
			// path loads.
			data = null;
			channelChangedSinceLoad = true;
			load();
			callListeners();
		}
		
		// Adds listener, and calls it immediately if data currently loaded
		public Runnable addListener(Runnable listener) {
			listeners.add(listener);
			// A listener added before the first successful load is not called until the next
			// completed load.
			if (data != null)
				listener.run();
			return listener;
		}
		
		public void removeListener(Runnable listener) {
			listeners.remove(listener);
		}
			
		protected void callListeners() {
			for (Runnable listener : listeners)
				listener.run();
		}

		public void load() {
			// Keeps one request at a time. A reload timer firing during a load is simply dropped.
			if (loading)
				return;

			loading = true;
			channelChangedSinceLoad = false;

			getSingleton().apiGet(path, jsonClass, new UgiServer.ApiJsonCompletion<JsonClass>() {
				@Override public void exec(JsonClass data, int responseCode) {
					loading = false;
					if (channelChangedSinceLoad)
						load(); // channel changed while loading, so reload
					else {
						FileLoader.this.responseCode = responseCode;
						// A failed load keeps the data of an earlier successful one.
						if (data != null)
							FileLoader.this.data = data;
						callListeners();
						// Every kept result schedules the next load. Delays are 10 s, 300 s or
						// 21600 s, times 1000 for milliseconds.
						Util.runOnMainThreadDelayed(getReloadDelaySeconds(FileLoader.this.data != null, responseCode == HttpURLConnection.HTTP_OK) * 1000, new Runnable() {
							@Override public void run() {
								load();
							}
						});
					}
				}
			});
		}

		/**
		 * hasData is true while data from this or an earlier load is kept.
		 */
		protected int getReloadDelaySeconds(boolean hasData, boolean previousLoadSuccess) {
			if (!hasData)
				return RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS;
			else if (previousLoadSuccess)
				return RELOAD_AFTER_SUCCESS_SECONDS;
			else
				return RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS;
		}
	}
}
