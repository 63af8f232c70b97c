/*
 * Runs HTTP requests and resumable file downloads for a client that talks to it through a
 * Messenger, and reports download progress by broadcast and by one notification. MessageHandler
 * dispatches each message: a plain POST or GET goes to the thread pool and records a success flag
 * in SharedPreferences, while a file request becomes an immutable FileRequest snapshot in a map
 * keyed by URL. A pool worker then appends the response to the target file, using Range to resume
 * and retrying on socket errors. A main-thread timer posts every second: it drops closed cancelled
 * entries, broadcasts each entry's status and redraws the notification from the summed totals. On
 * destroy or task removal the map is saved to SharedPreferences, and the next initialization
 * reloads it and restarts unfinished downloads as Retrying.
 */
package com.ea.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkClientService extends Service {
	public static final String TAG = "NetworkClientService";

    private static final String USER_AGENT = "NetworkClientService/1.0";
    /**
     * Used for both the connect and the read timeout. A timeout surfaces as
     * SocketTimeoutException, which is not a SocketException, so processConnectionTrial treats it
     * as a failure with no retry.
     */
    private static final int CONNECTION_TIMEOUT = 30000; // = java.net.SocketTimeoutException: SocketTimeoutException, if timeout occurs
    /**
     * Each copyStream read fills at most this many bytes, and cancellation is checked once per
     * read.
     */
    private static final int FILE_REQUEST_BUFFER_SIZE = 1024*8;
    /**
     * Starting value of trialsLeft. With 3, a request makes up to three connection attempts:
     * SocketExceptions take it 3→2 (retry), 2→1 (retry), 1→0 (Failed).
     */
    private static final int FILE_REQUEST_MAX_CONNECTION_TRIALS = 3;
    /**
     * Period of statusRunnable, in milliseconds.
     */
    private static final long FILE_REQUEST_UPDATE_STATUS_INTERVAL = 1*1000;
	private static final String ANDROID_CHANNEL_ID = "com.ea.game.simcitymobile_row.Channel";

	/**
	 * The reply to a Range that starts at or past the end of the resource; processConnectionTrial
	 * treats it as a finished download.
	 */
	public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
	/**
	 * Exclusive upper bound, so 200 to 299 all count as success.
	 */
	public static final int HTTP_MULTIPLE_CHOICES = 300;

	/**
	 * Sent once per URL on each timer tick and again when an entry is removed. The delivery is
	 * limited to this app's own package.
	 */
	public static final String ACTION_UPDATE_FILE_REQUEST_STATUS = "NetworkClientService_UpdateFileRequestStatus";
    
    public static final String FILE_REQUEST_STATUS_URL = "url";
    public static final String FILE_REQUEST_STATUS_STATE = "state";
    public static final String FILE_REQUEST_STATUS_EXPECTED = "expected";
    public static final String FILE_REQUEST_STATUS_RECEIVED = "received";
    public static final String FILE_REQUEST_STATUS_OFFSET = "offset";
    public static final String FILE_REQUEST_STATUS_ETAG = "etag";

    /**
     * The client sees these values in the state extra; internalToExternalState folds the eight
     * internal states into these five.
     */
    public static final int FILE_REQUEST_NOT_ENQUEUED = 0;
    public static final int FILE_REQUEST_CONNECTING = 1;
    public static final int FILE_REQUEST_DOWNLOADING = 2;
    public static final int FILE_REQUEST_FINISHED = 3;
    public static final int FILE_REQUEST_FAILED = 4;
	
    @Override
    public IBinder onBind(Intent intent) {
    	// Every client message reaches MessageHandler through this binder.
    	return this.mMessenger.getBinder();
    }
    
    /**
     * Shared by notify and cancel, so at most one download notification exists at a time.
     */
    public static final int NOTIFICATION_ID = 9;  
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY asks the system to recreate the service after it is killed. maybeInitialize
    	// does nothing once initialization has run.
    	Log.i(TAG, "onStartCommand " + flags + " " + startId);
    	this.maybeInitialize();
        return START_STICKY;
    }

    @Override 
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // onCreate and onStartCommand both arrive for a started service, and only the first call
        // gets past the staticContext check.
        this.maybeInitialize();
    }
    
    /**
     * staticContext doubles as the initialized-once flag. It is set before loading progress
     * because loading can call hideNotification, which needs that context to reach the
     * notification system.
     */
    private void maybeInitialize() {
    	try {
    		if (staticContext == null)
    		{
    			Log.i(TAG, "initializing");
    			staticContext = this;
    			// Saved requests are restored and re-enqueued before the timer starts, so the
    			// first tick already reports them.
    			this.fileRequestLoadProgress();
    			this.startStatusTimer();
    		}
    	}
    	catch(Throwable e) {
    		Log.e(TAG, "maybeInitialize", e);
    	}
    }
    
    private void startStatusTimer() {
    	Log.i(TAG, "startStatusTimer");
    	// The first run is posted with no delay, and statusRunnable re-posts itself after each
    	// run.
    	this.runOnMainThread(this.statusRunnable);
    }
    
    private void stopStatusTimer() {
    	Log.i(TAG, "stopStatusTimer");
    	// Removes the pending post, which ends the self-rescheduling loop.
    	this.cancelOnMainThread(this.statusRunnable);
    }
    
    
    /**
     * Both onDestroy and onTaskRemoved call this, and setting executor to null makes it run only
     * once. Progress is saved before the entries are marked Cancelling, so the saved records still
     * hold the states the requests had. Marking them Cancelling makes each worker's copyStream
     * loop exit. shutdownNow then interrupts the workers, and the map is emptied.
     */
    private void destroyService() {
        Log.i(TAG, "destroy");
    	try {
    		if (this.executor != null) {
    			this.stopStatusTimer();
    			this.fileRequestSaveProgress();
    			for (String url : this.fileRequests.keySet()) {
    				this.stopFileRequest(url);
    			}
		        this.executor.shutdownNow();
		        this.executor = null;
    			this.fileRequests.clear();
    			Log.i(TAG, "destroy is done!");
    		}
        } catch (Throwable e) {
            Log.e(TAG, "destroy " + e.getMessage());
        }
    }

    public void onDestroy() {
    	Log.i(TAG, "onDestroy");
    	this.destroyService();
    	super.onDestroy();
    	// Ends the service and its whole process after state has been saved.
    	this.suicide();
    }
    
    @Override 
    public void onTaskRemoved(Intent intent)
    {
    	Log.i(TAG, "onTaskRemoved");
        this.destroyService();
        super.onTaskRemoved(intent);
    	this.suicide();
    }
    
    /**
     * After the first call, staticContext is null, so a second lifecycle callback skips this.
     * killProcess ends every thread, so the next start re-runs initialization from scratch.
     */
    private void suicide() {
    	if (staticContext != null) {
			Log.i(TAG, "committing suicide of the service...");
    		this.stopSelf();
    		staticContext = null;
    		// Try to make it a real suicide, and kill the process too
			Log.i(TAG, "killing the process");
	    	android.os.Process.killProcess(android.os.Process.myPid());
    	}
    }
	
	/**
	 * name() gives the HTTP method string passed to setRequestMethod.
	 */
	private enum Method {POST, GET};
	
    /**
     * Builds a configured connection without reading a reply. For a POST with a body,
     * getOutputStream opens the connection and sends the bytes. The caller reads the response code
     * and must disconnect the connection. Redirects are followed on this instance.
     */
    private HttpURLConnection createConnection(String url, byte[] data, Method method, long offset)
			throws MalformedURLException, ProtocolException, IOException {

    	Log.i(TAG, "createConnection 1: offset=" + offset + " " + url);
		
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)u.openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		connection.addRequestProperty("User-Agent", USER_AGENT);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		
		// An open-ended range asks for everything after the bytes already on disk: offset 4194304
		// gives "bytes=4194304-". Offset 0 requests the whole resource.
		if (offset > 0) {
			String range = "bytes=" + offset + "-";
			Log.i(TAG, "createConnection range='" + range + "'");
			connection.setRequestProperty("Range", range);
		}
		
		Log.i(TAG, "createConnection 2");
		
		// Must come before getOutputStream, since the method cannot change once the connection is
		// open.
		connection.setRequestMethod(method.name());
		
		if (method == Method.POST){
		
			Log.i(TAG, "createConnection 3");
			
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			
			if(data != null){
			
				Log.i(TAG, "createConnection 4");
				
				// getOutputStream throws unless output is enabled first.
				connection.setDoOutput(true);
				connection.getOutputStream().write(data);
			}
			else{
			
				Log.i(TAG, "createConnection 5 data=null");
			}
		}
		
		return connection;
	}
    
	/**
	 * Called from MessageHandler and from fileRequestLoadProgress, both on the main thread, which
	 * removeCancelled requires. Any exception, including the refusal below, is only logged, and
	 * the entry keeps whatever was stored before it.
	 */
	private void startFileRequestAsync(final String url, final String filePath, final long expected) {
    	try 	{
    		Log.i(TAG, String.format("startFileRequestAsync expected=%d %s", expected, url));
    		
    		// A cancelled entry whose worker has already closed the file is dropped here, so the
    		// request starts fresh. If the worker still holds the file, the entry stays Cancelling
    		// and falls into the refusal branch below.
    		if (this.fileRequest(url).state == FileRequest.State.Cancelling) {
        		Log.i(TAG, "startFileRequestAsync: removing cancelled request first");
        		this.removeCancelled(url);
    		}
    		
        	// This creates the entry when none exists, and stores the caller's whole-file size
        	// even when the state check below then refuses the request.
        	this.fileRequestUpdateNotificationExpected(url, expected);
        	
    		FileRequest fr = this.fileRequest(url);
    		// Retrying comes from saved progress and keeps its state. NotEnqueued becomes
    		// Enqueued. Failed gets a full set of trials and becomes Retrying. Every other state
    		// is refused, including Finished, so a reloaded finished entry stays in the map as
    		// finished.
    		if (fr.state == FileRequest.State.Retrying) {
        		Log.i(TAG, "retrying after service restart");
    		} else if (fr.state == FileRequest.State.NotEnqueued) {
        		this.fileRequestUpdateState(url, FileRequest.State.Enqueued);
        	} else if (fr.state == FileRequest.State.Failed) {
        		Log.i(TAG, "the last time download has failed but the request was not removed (the game process was probably restarted); retrying to download");
        		FileRequest r = this.fileRequest(url);
        		r = r.updateTrialsLeft(FILE_REQUEST_MAX_CONNECTION_TRIALS);
        		r = r.updateState(FileRequest.State.Retrying);
        		this.fileRequestUpdate(url, r);
        	} else {
        		throw new Exception("Already Enqueued; state=" + fr.state);
        	}
        	
        	// The worker reads the path from the entry, so it must be stored before the task is
        	// queued.
        	this.fileRequestUpdateFilePath(url, filePath);
    		
    		// The task may wait behind four running downloads, so the worker checks the state
    		// again: a stop that arrived meanwhile leaves it Cancelling, and the task does
    		// nothing.
    		this.executor.execute(new Runnable() {
	    		@Override
	    		public void run() {
	    			FileRequest fr = NetworkClientService.this.fileRequest(url);
	    			if (fr.state == FileRequest.State.Cancelling) {
	    				Log.i(TAG, String.format("startFileRequestAsync: Cancelling (service is shutting downing?) %s", url));
	    			} else if (fr.state == FileRequest.State.Enqueued || fr.state == FileRequest.State.Retrying) {
		    			// Seeds both sizes only when the entry has none yet. The read, copy and
		    			// store happen under the service lock so that no concurrent change is
		    			// lost.
		    			if (fr.expected == 0 && expected > 0) {
		    				Log.i(TAG, String.format("using expected from native: %d (offset=%d) for %s", expected, fr.offset, url));
		    				synchronized (NetworkClientService.this) {
		    				NetworkClientService.this.fileRequestUpdate(url, NetworkClientService.this.fileRequest(url)
		    						.updateExpected(expected).updateNotificationExpected(expected));
		    				}
		    			}
	    				// Blocks this pool thread until the download and all its retries end.
	    				NetworkClientService.this.startFileRequest(url);
	    			} else {
		    			Log.e(TAG, "Wrong state: " + fr.state + ", when it should be Enqueued");
	    			}
	    		}
	    	});
    	} 
    	catch(Throwable e) {
    		Log.e(TAG, "startFileRequestAsync", e);
    	}
    }
    
    /**
     * This only marks the entry Cancelling. The worker stops in copyStream, and the entry is
     * removed by processFileRequestDownload or by the status timer. The game then hears it once
     * more, as a fresh request (not enqueued, zero counts), and no more after that.
     */
    private void stopFileRequest(String url) {
    	this.fileRequestUpdateState(url, FileRequest.State.Cancelling);
    }
    
    /**
     * Repeats connection trials while the state is Enqueued or Retrying. A SocketException with
     * trials left sets Retrying and loops again. Finished and Failed end the loop, and so does a
     * cancelled entry that was removed, because a missing entry reads as NotEnqueued.
     */
    private void startFileRequest(String url) {
    	Log.i(TAG, String.format("startFileRequest %s", url));
    	while (isFileRequestShouldConnect(url)) {
	    	this.processConnectionTrial(url);
    	}
    	Log.i(TAG, String.format("startFileRequest done with '%s'", url));
    }

    /**
     * One attempt: open the file, connect, copy the body, then close and publish the result in
     * finally. newFinishState stays NotEnqueued unless the attempt ends Finished or Failed, and
     * finalizeFileRequest leaves the state alone in that case.
     */
    private void processConnectionTrial(String url) {
    	HttpURLConnection connection = null;
    	InputStream in = null;
    	FileOutputStream out = null;
    	FileRequest.State newFinishState = FileRequest.State.NotEnqueued;
    	String etag = "";
    	try 	{
    		// Marked open before the file is opened, so removeCancelled on the main thread does
    		// not drop the entry while this worker holds the file.
    		this.fileRequestUpdateFileIsOpen(url, true);
    		FileRequest r = this.fileRequest(url);
    		String filePath = r.filePath;
    		new File(filePath).getParentFile().mkdirs();
        	out = new FileOutputStream(filePath, true); // append mode
  		
	    	// The resume point is the file's current size on disk, not any stored offset, so a
	    	// retry continues from whatever bytes the last attempt wrote.
	    	long offset = out.getChannel().size();
	    	
	    	// A retry keeps Retrying, which reports as downloading. A first attempt reports as
	    	// connecting.
	    	if (!this.isFileRequestRetrying(url)) {
	    		this.fileRequestUpdateState(url, FileRequest.State.Connecting);
	    	}

	    	connection = this.createConnection(url, null, Method.GET, offset);
	        // Sends the request and reads the status line.
	        int responseCode = connection.getResponseCode();

	        Log.i(TAG, String.format("processConnectionTrial responseCode=%d filePath='%s' '%s'", responseCode, filePath, url));
	        if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < NetworkClientService.HTTP_MULTIPLE_CHOICES) {
	
	            long contentLength = 0;
	            try {
	            	// A missing header makes parseLong fail; the error is logged and contentLength
	            	// stays 0.
	            	contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
	            } catch (Throwable e) {
    				Log.e(TAG, String.format("processConnectionTrial '%s'", url), e);
	            }
	            
	            try {
	            	// Null when the server sends no ETag, and stored as such.
	            	etag = connection.getHeaderField("ETag");
            		Log.i(TAG, String.format("processConnectionTrial ETag='%s' '%s'", etag, url));
	            } catch (Throwable e) {
    				Log.e(TAG, String.format("processConnectionTrial '%s'", url), e);
	            }

	            if (responseCode == HttpURLConnection.HTTP_OK && offset == 0 && contentLength == 0) {
	            	Log.e(TAG, String.format("weird server answer for '%s' - no Content-Length?", url));
	            	// Fall back to the whole file size known from the request (fr.notificationExpected)
	            	contentLength = this.fileRequest(url).notificationExpected;
	            	// With no header and no size from the start message, contentLength stays 0. On
	            	// an empty file the check below then counts the request as finished without
	            	// reading a body.
	            	if (contentLength == 0) {
	            		Log.e(TAG, String.format("game server returns expected = 0 for '%s'", url));
	            	}
	            }
	            
	            // Example: 10 MB on disk and a server that ignores Range returns 200 with
	            // Content-Length 10 MB. The file is taken as complete, and no body is read.
	            if (responseCode == HttpURLConnection.HTTP_OK  && contentLength == offset) {
	            	Log.i(TAG, String.format("processConnectionTrial: HTTP_OK && contentLength(%d) == offset(%d) => already downloaded? %s",
	            			contentLength, offset, url));
	            	newFinishState = FileRequest.State.Finished;
	            	// Returning from inside try still runs finally, which closes everything and
	            	// stores Finished.
	            	return; // streams and connection are closed in the finally block
	            }

	            // Any other 200 carries the whole file, as from a server that ignores Range, so it
	            // replaces the bytes on disk instead of following them.
	            if (responseCode == HttpURLConnection.HTTP_OK && offset > 0) {
	            	// In append mode the next write goes to the new end, so the body lands from
	            	// byte 0.
	            	out.getChannel().truncate(0);
	            	offset = 0;
	            }

            	// For a resumed request, expected is the length of this response's body, not the
            	// whole file, and received restarts at 0. notificationReceived starts at offset so
            	// the notification counts the whole file. Example: a 10 MB file with 4 MB on disk
            	// and a 206 reply of 6 MB gives expected=6 MB, offset=4 MB, notificationReceived=4
            	// MB.
            	// A request that came without a whole-file size takes it from this response, here
            	// 4 MB + 6 MB = 10 MB. A size given with the start message stands.
            	if (this.fileRequest(url).notificationExpected == 0) {
            		// Only a request with no whole-file size takes this branch.
            		this.fileRequestUpdateNotificationExpected(url, offset + contentLength);
            	}
            	// A stop that came while connecting stays, so copyStream ends at once.
            	synchronized (this) {
            	// expected becomes this body's length, which processFileRequestDownload later
            	// compares against the bytes written. The ETag is stored for the status broadcast.
            	this.fileRequestUpdate(url, this.fileRequest(url).updateExpected(contentLength).updateReceived(0)
            			.updateNotificationReceived(offset)
            			.updateOffset(offset).updateState(this.isFileRequestCancelling(url) ? FileRequest.State.Cancelling : FileRequest.State.Downloading).updateEtag(etag));
            	}
            	
            	if (this.fileRequest(url).state == FileRequest.State.Failed) {
	            	return;
            	}
	            
	            in = connection.getInputStream();
	            // A Cancelling result leaves newFinishState unchanged, since
	            // processFileRequestDownload has already removed the entry.
	            FileRequest.State downloadState = this.processFileRequestDownload(url, in, out);
	            if (downloadState == FileRequest.State.Finished || downloadState == FileRequest.State.Failed) {
	            	Log.i(TAG, String.format("processConnectionTrial: newFinishState=%s etag=%s", downloadState, etag));
	            	newFinishState = downloadState;
	            }
	        } else if (responseCode == NetworkClientService.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE) {
	        	Log.i(TAG, "processConnectionTrial: REQUESTED_RANGE_NOT_SATISFIABLE => already downloaded?");
	        	newFinishState = FileRequest.State.Finished;
	        } else {
	        	Log.e(TAG, "processConnectionTrial failed: http response " + responseCode);
	        	newFinishState = FileRequest.State.Failed;
	        }
    	} catch (SocketException e) { 
    		Log.e(TAG, "processConnectionTrial SocketException", e);
    		if (this.fileRequestDecrementAndGetTrialsLeftAvailable(url)) {
    			this.fileRequestUpdateState(url, FileRequest.State.Retrying);
    		} else {
        		newFinishState = FileRequest.State.Failed;
    		}
    	} catch (Throwable e) { 
    		Log.e(TAG, "processConnectionTrial Throwable", e);
        	this.fileRequestUpdateTrialsLeft(url, 0);
    		newFinishState = FileRequest.State.Failed;
    	} finally {
    		// The file is flushed and synced before the state is published, so a Finished entry
    		// never points at bytes still in memory. connection may be null here; closeConnection
    		// catches and logs the resulting exception.
    		this.closeFiles(in, out);
    		this.closeConnection(connection);
    		this.finalizeFileRequest(url, newFinishState);
    	}
	}
	
	/**
	 * sync forces the bytes to storage, so the next attempt's file-size offset holds even if the
	 * process is killed right after.
	 */
	private void closeFiles(InputStream in, FileOutputStream out) {
		if (out != null) {
    		try {
    			out.flush();
    			out.getFD().sync();
    			out.close();
		    } catch (Throwable e) {
				Log.e(TAG, "closeFiles out.close", e);
		    }
    	}
		if (in != null) {
    		try {
    			in.close();
		    } catch (Throwable e) {
				Log.e(TAG, "closeFiles in.close", e);
		    }
    	}
	}
	
	private void closeConnection(HttpURLConnection connection) {
		try {
			// When connection is null this throws, and the catch below logs it.
			connection.disconnect();
	    } catch (Throwable e) {
			Log.e(TAG, "closeConnection disconnect", e);
	    }
	}
	
	private void finalizeFileRequest(String url, FileRequest.State finishState) {
    	try {
    		// A cancelled request that processFileRequestDownload removed is not stored again.
    		if (this.fileRequests.containsKey(url)) {
    			this.fileRequestUpdateFileIsOpen(url, false);
    		}

	        // Only terminal results are stored. A NotEnqueued finishState means the state already
	        // set during the attempt (Retrying, or a removed entry) stays as it is.
	        boolean finished = finishState == FileRequest.State.Finished || finishState == FileRequest.State.Failed;
	        Log.i(TAG, "finalizeFileRequest finished=" + finished + " finishState=" + finishState);
	        if (finished) {
	        	// By this moment the file was closed before calling finalizeFileRequest(), so this is a safe call:
	        	this.fileRequestUpdateState(url, finishState);
        	}
	    } catch (Throwable e) {
    		Log.e(TAG, "finalizeFileRequest finishState=" + finishState, e);
	    }
	}

	/**
	 * Copies the body, then picks a result from the entry. Cancelling removes the entry at once,
	 * while the file is still open, and the caller then skips storing anything. Otherwise the
	 * bytes written must equal expected exactly. Example: expected 6 MB and a stream that ends
	 * cleanly at 5 MB gives Failed, with no retry.
	 */
	private FileRequest.State processFileRequestDownload(String url, InputStream in, FileOutputStream out)
			throws IOException {
		int writtenLen = this.copyStream(url, in, out);
		FileRequest fr = this.fileRequest(url);

		if (fr.state == FileRequest.State.Cancelling) {
    		this.fileRequestRemove(url);
			return FileRequest.State.Cancelling;
		} else if (writtenLen == fr.expected) {
			Log.i(TAG, "startFileRequest completed; writtenLen=" + writtenLen);
			return FileRequest.State.Finished;
		} else {
			Log.i(TAG, "startFileRequest failed; writtenLen=" + writtenLen + " expected=" + fr.expected);
			return FileRequest.State.Failed;
		}
	}
	
	/**
	 * Returns the bytes written in this attempt only. Because Cancelling is checked before each
	 * read, a stop takes effect within one buffer or one read timeout.
	 */
	private int copyStream(String url, InputStream in, OutputStream out) throws IOException
	{
		int writtenLen = 0;
		byte[] buffer = new byte[FILE_REQUEST_BUFFER_SIZE];
		for (;;) {
			if (this.isFileRequestCancelling(url)) {
				break;
			}
		    int len = in.read(buffer);
		    if (len == -1) {
		        break;
		    }
		    out.write(buffer, 0, len);
		    writtenLen += len;
		    synchronized (this) {
		    // received holds this attempt's total, while notificationReceived grows from the
		    // offset stored before the copy. Example: with offset 4 MB, after the first 8192 bytes
		    // received=8192 and notificationReceived=4 MB+8192. The lock keeps this read, copy and
		    // store atomic against the main thread's updates.
		    this.fileRequestUpdate(url, this.fileRequest(url).updateReceived(writtenLen).updateNotificationReceived(this.fileRequest(url).notificationReceived + len));
		    }
		}
	    return writtenLen;
	}
	
	/**
	 * Runs on the main thread, where removeCancelled is allowed. Closed cancelled entries are
	 * removed first, so they are not broadcast again. The re-post sits outside the try, so the
	 * timer keeps running after an exception. Iterating the ConcurrentHashMap key set tolerates
	 * entries being added or removed during the loop.
	 */
	private final Runnable statusRunnable = new Runnable() { 
	       @Override
	       public void run() { 
    		   try {
	    		   NetworkClientService.this.removeAllCancelled();
	    		   for (String url : fileRequests.keySet()) {
		    			NetworkClientService.this.updateStatus(url);
		    		}
	    		   NetworkClientService.this.updateNotification();
    		   } catch (Throwable e) {
    			   Log.e(TAG, "statusTimerUpdate failed", e);
    		   }
    		   NetworkClientService.this.mainThreadHandler.postDelayed(this, FILE_REQUEST_UPDATE_STATUS_INTERVAL);
	       } 
	 };
	 
    /**
     * The client sees offset, received and expected separately. For a resumed download the whole
     * file is offset + expected, and the bytes done are offset + received. A URL with no entry
     * broadcasts the default: not enqueued, zeros and an empty ETag.
     */
    private void updateStatus(String url) {
    	try {
        	FileRequest fr = this.fileRequest(url);
	    	NetworkClientService.this.sendBroadcast(new Intent(ACTION_UPDATE_FILE_REQUEST_STATUS)
	    			.setPackage(getApplicationContext().getPackageName())
	    			.putExtra(FILE_REQUEST_STATUS_URL, url)
	    			.putExtra(FILE_REQUEST_STATUS_STATE, this.internalToExternalState(fr.state))
	    			.putExtra(FILE_REQUEST_STATUS_EXPECTED, fr.expected)
	    			.putExtra(FILE_REQUEST_STATUS_RECEIVED, fr.received)
	    			.putExtra(FILE_REQUEST_STATUS_OFFSET, fr.offset)
	    			.putExtra(FILE_REQUEST_STATUS_ETAG, fr.etag)
    			);
    	} catch(Throwable e) {
    		Log.e(TAG, "updateStatus", e);
    	}
    }
    
    private void removeAllCancelled() {
        for (String url : fileRequests.keySet()) {
            this.removeCancelled(url);
        }
    }
	    
    /**
     * Keeps a Cancelling entry while its worker still has the file open, so the worker's finally
     * block can still find it. Removal also broadcasts the entry's default status once.
     */
    private void removeCancelled(String url) {
    	if (!this.isMainThread()) {
    		throw new IllegalThreadStateException("removeCancelled: should be called from the main thread!");
    	}
    	FileRequest fr = this.fileRequest(url);
    	if (!fr.fileIsOpen && fr.state == FileRequest.State.Cancelling) {
    		Log.i(TAG, "removeCancelled: removing " + url);
    		this.fileRequestRemove(url);
    	}
    }

	/**
	 * The URLs are tried in order until one answers 200.
	 */
	private void sendHttpRequest(String[] url, byte[] data, Method method) {
		// Each URL gets a fresh connection, and its response body is read in full and discarded.
		// On a 200 reply, success is recorded under the fixed key postSuccess_0, whichever URL or
		// method was used. If no URL answers 200, nothing is written. An exception before the
		// status is read leaves the code at 0, so the loop moves on to the next URL.
		for( int i=0 ; i<url.length ; i++)
		{
			Log.i(TAG, "sendHttpRequest url " + (i + 1) + " :" + url[i]);
			HttpURLConnection connection = null; 
			int serverResponseCode=0;
			try {
				// Offset 0 means no Range header. For a POST, the body is sent inside
				// createConnection.
				connection = createConnection(url[i], data, method, 0);
				
				Log.i(TAG, "sendHttpRequest 6");
			    connection.connect();
				Log.i(TAG, "sendHttpRequest 7");
		        serverResponseCode = connection.getResponseCode();
		        Log.i(TAG, "sendHttpRequest 8 status="+serverResponseCode);
		
		        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				StringBuffer responseData = new StringBuffer();
		        while ((line = reader.readLine()) != null) {
		            responseData.append(line);
		        }
		        reader.close();
		        
			} catch (Throwable e) {
				Log.e(TAG, "sendHttpRequest: " + e.getMessage());
				e.printStackTrace();
			} finally {
				try {if (connection != null) connection.disconnect();} catch(Throwable e) {Log.e(TAG, "sendHttpRequest", e);}
			}
			if(serverResponseCode != HttpURLConnection.HTTP_OK){
				continue;
			}
			
			setPostSuccess("postSuccess_0", true);
			break;
		}
	}
	

	/**
	 * Shares the four-thread pool with downloads, so a request waits while four downloads are
	 * running. An empty or null URL array throws at the log line, and the catch below logs it.
	 */
	private void sendHttpRequestAsync(final String[] url, final byte[] data, final Method method) {
    	try 	{
    		Log.i(TAG, "sendHttpRequestAsync: " + url[0]);
    		this.executor.execute(new Runnable() {
	    		@Override
	    		public void run() {
	    			NetworkClientService.this.sendHttpRequest(url, data, method);
	    		}
	    	});
    	} catch (Throwable e) {
			Log.e(TAG, "sendHttpRequestAsync: " + e.getMessage());
    	}
    }
    
    /**
     * Stored in a separate preferences file from the download progress. commit writes before
     * returning.
     */
    private void setPostSuccess(String name, boolean b) {
    	Log.i(TAG, "setPostSuccess '" + name + "' " + b);
        try {
        	SharedPreferences prefs = getSharedPreferences("networkClientInfo", Context.MODE_PRIVATE);
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	prefsEditor.putBoolean(name, b);
        	prefsEditor.commit();
        } catch (Throwable e) {
        	Log.e(TAG, "Failed to save SharedPreferences");
        }
    }
    
    /**
     * Returns every entry of that file, or null if reading fails.
     */
    private Map<String, ?> getPostSuccess() {
    	Log.i(TAG, "getPostSuccess");
		Map<String, ?> map = null;
		
        try {
        	SharedPreferences prefs = getSharedPreferences("networkClientInfo", Context.MODE_PRIVATE);
        	map = prefs.getAll();
        } catch (Throwable e) {
    		Log.e(TAG, "getPostSuccess " + e.getMessage());
        }
        
        return map;
    }
    
    // SharedPreferences
    private final String PREFERENCES = "networkClientFileRequest";
    /**
     * The URL list is stored under this key, one URL per line. Each URL's own key holds
     * "expected\noffset\nfinished\nfilePath".
     */
    private final String PREFERENCES_URLS = "networkClientFileRequestURLS";
    private final String PREFERENCES_URLS_DATA_DELIMITER = "\n";
    private final String PREFERENCES_NOTIFICATION_UPDATES_ENABLED = "notificationUpdatesEnabled";

    /**
     * Per URL, saves the whole-file size (notificationExpected), the bytes done (offset +
     * received), a finished flag and the path. Example: a 10 MB file with 4 MB offset and 2 MB
     * received saves "10485760\n6291456\n0\n" and then the path. Cancelled entries still in the
     * map are saved as unfinished.
     */
    private void fileRequestSaveProgress() {
    	Log.i(TAG, "fileRequestSaveProgress");
    	try {
        	SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	Set<String> urls = this.fileRequests.keySet();
    		Log.i(TAG, "fileRequestSaveProgress urls.size=" + urls.size());
    		
    		StringBuilder urlsEnumeratedBuilder = new StringBuilder();
    		
    		for (String url : urls) {
        		Log.i(TAG, "fileRequestSaveProgress url=" + url);
    			urlsEnumeratedBuilder.append(url);
    			urlsEnumeratedBuilder.append("\n");
				FileRequest fr = this.fileRequest(url);
				long expected = fr.notificationExpected;
				long offset = fr.offset+fr.received;
				boolean isFinished = (fr.state == FileRequest.State.Finished);
				prefsEditor.putString(url, String.format("%d%s%d%s%d%s%s", expected, PREFERENCES_URLS_DATA_DELIMITER, 
						offset, PREFERENCES_URLS_DATA_DELIMITER, 
								isFinished ? 1 : 0, PREFERENCES_URLS_DATA_DELIMITER,
										fr.filePath
						));
			}
    		String urlsEnumeratedString = urlsEnumeratedBuilder.toString();
        	// commit is synchronous, so the data is on disk before suicide kills the process.
        	prefsEditor.putBoolean(PREFERENCES_NOTIFICATION_UPDATES_ENABLED, notificationUpdatesEnabled).putString(PREFERENCES_URLS, urlsEnumeratedString).commit();
        	Log.i(TAG, "fileRequestSaveProgress done");
        } catch (Throwable e) {
    		Log.e(TAG, "fileRequestSaveProgress", e);
        }
    }
    
    private void fileRequestLoadProgress() {
    	Log.i(TAG, "fileRequestLoadProgress");
    	try 	{
        	SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        	String urlsEnumeratedString = prefs.getString(PREFERENCES_URLS, "");
        	String[] urlsEnumerated = urlsEnumeratedString.split(PREFERENCES_URLS_DATA_DELIMITER);

        	// Defaults to enabled when nothing was saved.
        	boolean savedUpdatesEnabled = prefs.getBoolean(PREFERENCES_NOTIFICATION_UPDATES_ENABLED, true);
    		Log.i(TAG, "loaded updatesEnabled=" + savedUpdatesEnabled);
        	// Disabling hides the notification, which needs staticContext already set by
        	// maybeInitialize.
        	setNotificationUpdatesEnabled(savedUpdatesEnabled);
        	
        	for (String url : urlsEnumerated) {
        		try 	{
	        		String parts = prefs.getString(url, null);
	        		if (parts == null) {
	        			continue;
	        		}
		        	// split drops trailing empty fields, so a record with an empty path has only
		        	// three parts. Reading partsArr[3] then throws, and that URL is skipped.
		        	String[] partsArr = parts.split(PREFERENCES_URLS_DATA_DELIMITER);
		        	long expected = Long.parseLong(partsArr[0]);
		        	long offset = Long.parseLong(partsArr[1]);
		        	boolean isFinished = Integer.parseInt(partsArr[2]) == 1;
		        	// The saved whole size goes into expected, and the bytes done go into offset
		        	// and notificationReceived. A finished entry counts as fully received.
		        	// startFileRequestAsync then refuses Finished entries, so they stay in the map
		        	// only for the totals. The worker recomputes the real resume point from the
		        	// file size.
		        	FileRequest.State state = isFinished ? FileRequest.State.Finished : FileRequest.State.Retrying;
		        	String filePath = partsArr[3];
		        	this.fileRequestUpdate(url,
		        			this.fileRequest(url)
		        				.updateState(state)
		        				.updateExpected(expected)
		        				.updateOffset(offset)
		        				.updateNotificationReceived(isFinished ? expected : offset));
		        	this.startFileRequestAsync(url, filePath, expected);
		        } 
		        catch(Throwable e) {
		    		Log.e(TAG, "fileRequestLoadProgress", e);
		        }
        	}

        	// The records are removed once loaded; the next destroy saves the map again.
        	Log.i(TAG, "fileRequestLoadProgress loaded; removing old data");
        	SharedPreferences.Editor prefsEditor = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        	for (String url : urlsEnumerated) {
        		prefsEditor.remove(url);
        	}
        	prefsEditor.remove(PREFERENCES_URLS).remove(PREFERENCES_NOTIFICATION_UPDATES_ENABLED).commit();
        	Log.i(TAG, "fileRequestLoadProgress done");
        }
        catch(Throwable e) {
    		Log.e(TAG, "fileRequestLoadProgress", e);
        }
    }

	private final int MAX_DOWNLOADING_WORKERS = 4;
    /**
     * The pool runs both downloads and plain HTTP requests, and each download holds a thread until
     * its trials end.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(MAX_DOWNLOADING_WORKERS);
    /**
     * Workers and the main thread both read and write this map. Each read, copy and store of an
     * entry holds the service's lock, so one thread's change is not lost under another's copy.
     */
    private final Map<String, FileRequest> fileRequests = new ConcurrentHashMap<String, FileRequest>();
    /**
     * Used for the status timer, so statusRunnable always runs on the main thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Taken when the class loads, and isMainThread treats that thread as the main thread.
     */
    private static final long mainThreadId = Thread.currentThread().getId();
    /**
     * formattedProgress fills in the three placeholders. The trailing %% keeps one literal %, so
     * the default reads "3.5 / 10.0 MB (35%)".
     */
    private volatile String notificationProgressMessageFormat = "%VALUE1% / %VALUE2% MB (%VALUE3%%)";
    private volatile String notificationDownloadingTitle = "Downloading...";
    private volatile String notificationCompleteMessage = "Download complete";
    private volatile String notificationStoppedMessage = "Download failed";
	/**
	 * Static, so the public static setter can change it without an instance. The value is saved
	 * and restored with the download progress.
	 */
	private volatile static boolean notificationUpdatesEnabled = true;
	/**
	 * Disabling hides the notification at once, even when the flag was already off. Enabling only
	 * lets the next timer tick draw it again.
	 */
	public static void setNotificationUpdatesEnabled(boolean enabled) {
    	try {
        	if (notificationUpdatesEnabled != enabled) {
        		Log.i(TAG, "setNotificationUpdatesEnabled " + enabled);
        		notificationUpdatesEnabled = enabled;
        	}
        	if (!enabled) {
        		hideNotification();
        	}
    	} catch (Throwable e) {
    		Log.e(TAG, "setNotificationUpdatesEnabled", e);
    	}
	}

    /**
     * Built on first use in buildNotification and reused for every later update.
     */
    private volatile NotificationCompat.Builder notificationBuilder = null;
    private volatile NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
    /**
     * Set by maybeInitialize and cleared by suicide. It also serves as the context for the static
     * hideNotification.
     */
    private volatile static Context staticContext = null;
    
    /**
     * Lets the timer skip cancel calls when nothing is posted.
     */
    private volatile static boolean notificationIsVisible = false;
    
    /**
     * An immutable snapshot of one download. Every change builds a copy through one of the update
     * methods and stores it with fileRequestUpdate, so readers without the lock always see a
     * consistent entry.
     */
    static final class FileRequest {
    	// Mirrored by the FILE_REQUEST_* constants, see internalToExternalState()
        public enum State {NotEnqueued, Enqueued, Connecting, Downloading, Cancelling, Retrying, Finished, Failed};

        public final State state;
        /**
         * The length of the current response body, or the caller's size before the first
         * connection.
         */
        public final long expected;
        /**
         * Bytes written in the current attempt only; reset to 0 at each connection.
         */
        public final long received;
        /**
         * Bytes already on disk when the current attempt started.
         */
        public final long offset;
        public final int trialsLeft;
        public final String filePath;
        public final boolean fileIsOpen;
        /**
         * Whole-file size and bytes done across all attempts, used for the notification and for
         * saved progress.
         */
        public final long notificationExpected;
        public final long notificationReceived;
        public final String etag;
        public FileRequest(State state, 
        		long expected, 
        		long received, 
        		long offset, 
        		int trialsLeft, 
        		String filePath,
        		String etag,
        		boolean fileIsOpen,
        		long notificationExpected,
        		long notificationReceived) {
            this.state = state;
            this.expected = expected;
            this.received = received;
            this.offset = offset;
            this.trialsLeft = trialsLeft;
            this.filePath = filePath;
            this.etag = etag;
            this.fileIsOpen = fileIsOpen;
            this.notificationExpected = notificationExpected;
            this.notificationReceived = notificationReceived;
        }
        /**
         * fileRequest returns this for an unknown URL, so a missing entry reads as NotEnqueued
         * with zeros and a full set of trials.
         */
        public FileRequest() {
            this(State.NotEnqueued, 0, 0, 0, FILE_REQUEST_MAX_CONNECTION_TRIALS, "", "", false, 0, 0);
        }
        /**
         * Each update method passes every other field through unchanged. A new field must be added
         * to the constructor and to all ten of these copies.
         */
        final FileRequest updateState(State state) {
            return new FileRequest(state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateExpected(long expected) {
            return new FileRequest(this.state, expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateReceived(long received) {
            return new FileRequest(this.state, this.expected, received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateOffset(long offset) {
            return new FileRequest(this.state, this.expected, this.received, offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateTrialsLeft(int trialsLeft) {
            return new FileRequest(this.state, this.expected, this.received, this.offset, trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateFilePath(String filePath) {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, filePath, this.etag, this.fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateEtag(String etag) {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, etag, this.fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateFileIsOpen(boolean fileIsOpen) {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, fileIsOpen, this.notificationExpected, this.notificationReceived);
        }
        final FileRequest updateNotificationExpected(long notificationExpected) {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, notificationExpected, this.notificationReceived);
        }
        final FileRequest updateNotificationReceived(long notificationReceived) {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected, notificationReceived);
        }
    }
    
    public static final int S3E_BACKGROUND_SAVE = 0;

    /**
     * Created when the service is constructed, so it handles messages on the main looper. Bundle
     * keys: "_textData" holds the string arguments, "_data" the bytes, and "_longData" the size,
     * which reads 0 when absent. Any exception, including a missing argument, is logged and the
     * message is dropped.
     */
    public class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			try{
				Log.i(TAG, "MessageHandler handleMessage " + msg.what);
				
				String[] strData = msg.getData().getStringArray("_textData"); // url list and other string arguments

				byte[]     data    = msg.getData().getByteArray("_data");
				long       expected = msg.getData().getLong("_longData");
				
				switch (msg.what) {
				
					case MSG_HTTP_POST : 
						sendHttpRequestAsync(strData, data, Method.POST);
						break;
							
					case MSG_HTTP_GET: 
						sendHttpRequestAsync(strData, null, Method.GET);
		            	break;
		            	
					case MSG_GET_POST_SUCCESS :
					{ 
						Log.i(TAG, "MSG_GET_POST_SUCCESS data");
						
					    // Replies through msg.replyTo with every stored postSuccess_ flag. It
					    // throws, and is logged, if the client sent no replyTo or the preferences
					    // could not be read.
					    Message retmsg = Message.obtain();
					    Map<String, ?> prefs = getPostSuccess();
					    Bundle b = new Bundle();
					    for (String key : prefs.keySet()) {							
							Log.i(TAG, "MSG_GET_POST_SUCCESS key='" + key + "'");
							if (key.startsWith("postSuccess_")) {
								Boolean success = (Boolean)prefs.get(key);
								Log.i(TAG, "MSG_GET_POST_SUCCESS " + key + " " + success.booleanValue());
								b.putBoolean(key, success);
			            	}
						}
					    retmsg.setData(b);					    
					    msg.replyTo.send(retmsg);
					} break;
					
					case MSG_SET_POST_SUCCESS :
					{				 
						String name = strData[0];
						// Only a first byte of exactly 1 counts as true.
						Boolean val = (data[0] == 1);
						
						Log.i(TAG, "MSG_SET_POST_SUCCESS data '" + name + "' " + val);

						setPostSuccess(name, val);
					}break;
					
                    case MSG_START_FILE_REQUEST: {
                       String url = strData[0];
                       String filePath = strData[1];
                       // The long argument is the whole-file size, or 0 if the client does not
                       // know it.
                       startFileRequestAsync(url, filePath, expected);
                    } break;
                    
                    case MSG_STOP_FILE_REQUEST: {
                        String url = strData[0];
                        stopFileRequest(url);
                        break;
                     }
                    
                    case MSG_ENABLE_NOTIFICATION_UPDATES:	{
                    	Log.i(TAG, "MSG_ENABLE_NOTIFICATION_UPDATES");
                    	setNotificationUpdatesEnabled(true);
                    } break;

                    case MSG_DISABLE_NOTIFICATION_UPDATES:	{
                    	Log.i(TAG, "MSG_DISABLE_NOTIFICATION_UPDATES");
                    	setNotificationUpdatesEnabled(false);
                    } break;
                    
                    case MSG_SET_STRINGS:	{
                    	Log.i(TAG, "MSG_SET_STRINGS");
                    	// The order is fixed: progress format, downloading title, complete title,
                    	// failed title.
                    	NetworkClientService.this.notificationProgressMessageFormat = strData[0];
                        notificationDownloadingTitle = strData[1];
                        notificationCompleteMessage = strData[2];
                        notificationStoppedMessage = strData[3];
                    } break;

					default:
						Log.i(TAG, "Unknown message type " + msg.what);
						super.handleMessage(msg);
				}
			}
			catch(Throwable e){
				Log.e(TAG, "MessageHandler handleMessage " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Messenger
	 */

	private final MessageHandler mMessageHandler = new MessageHandler();
	private final Messenger mMessenger = new Messenger(mMessageHandler);

	/**
	 * Messages to service
	 */
	public static final int MSG_HTTP_POST = 1;
	/**
	 * Values of Message.what that MessageHandler handles; the client must send the same numbers.
	 */
	public static final int MSG_HTTP_GET = 2;
	public static final int MSG_GET_POST_SUCCESS = 3;
	public static final int MSG_SET_POST_SUCCESS = 4;
    public static final int MSG_START_FILE_REQUEST = 5;
    public static final int MSG_STOP_FILE_REQUEST = 6;
    public static final int MSG_ENABLE_NOTIFICATION_UPDATES = 7;
    public static final int MSG_DISABLE_NOTIFICATION_UPDATES = 8;
    public static final int MSG_SET_STRINGS = 9;
	
	/**
	 * Enqueued reports as connecting, and Cancelling and Retrying report as downloading. The throw
	 * below is reached only by a state that has no case.
	 */
	private int internalToExternalState(FileRequest.State state) {
    	// Maps FileRequest.State to the FILE_REQUEST_* constants
    	switch(state) {
    	case NotEnqueued: return FILE_REQUEST_NOT_ENQUEUED;
    	case Enqueued: 
        case Connecting: return FILE_REQUEST_CONNECTING;
        case Downloading: 
        case Cancelling: 
        case Retrying: return FILE_REQUEST_DOWNLOADING;
        case Finished: return FILE_REQUEST_FINISHED;
        case Failed: return FILE_REQUEST_FAILED;
    	}
    	throw new IllegalStateException();
    }
	
	/**
	 * Does not insert anything; a default result becomes an entry only when a caller stores it.
	 */
	private final FileRequest fileRequest(String url) {
		FileRequest r = this.fileRequests.get(url);
		return r == null ? new FileRequest() : r;
	}

	/**
	 * Not synchronized; callers hold the service lock around their read, copy and store. When
	 * notifications are off and this change leaves every request Finished or Failed, notifications
	 * are turned back on so the final result shows. Example: one file Finished and the other
	 * turning Failed gives a total state of Failed, which re-enables them.
	 */
	private void fileRequestUpdate(String url, FileRequest r) {
		FileRequest rOld = this.fileRequest(url);
		this.fileRequests.put(url, r);
		if (r.state != rOld.state) {
			Log.i(TAG, "FileRequest changing state => " + r.state);
            if (!notificationUpdatesEnabled && (r.state == FileRequest.State.Finished || r.state == FileRequest.State.Failed)) {
            	// was in background and just downloaded the last url
            	TotalProgress tp = this.fileRequestTotalProgress();
            	if (tp.state == FileRequest.State.Finished || tp.state == FileRequest.State.Failed) {
        			Log.i(TAG, "max progress was reached but notifications are disabled; enabling notifications");
            		setNotificationUpdatesEnabled(true);
            	}
            }
		}
	}
	
	private synchronized void fileRequestUpdateState(String url, FileRequest.State state) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateState(state));
	}
    
	private synchronized void fileRequestUpdateExpected(String url, long expected) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateExpected(expected));
	}
    
	private synchronized void fileRequestUpdateReceived(String url, long received) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateReceived(received));
	}
    
	private synchronized void fileRequestUpdateTrialsLeft(String url, int trialsLeft) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateTrialsLeft(trialsLeft));
	}
    
	/**
	 * Example: trialsLeft 1 becomes 0 and returns false, so the caller fails the request.
	 */
	private synchronized boolean fileRequestDecrementAndGetTrialsLeftAvailable(String url) {
		FileRequest fr = this.fileRequest(url);
		int trialsLeft = fr.trialsLeft-1;
		this.fileRequestUpdate(url, fr.updateTrialsLeft(trialsLeft));
		return trialsLeft > 0;
	}
    
	private synchronized void fileRequestUpdateFilePath(String url, String filePath) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateFilePath(filePath));
	}
    
	private synchronized void fileRequestUpdateFileIsOpen(String url, boolean fileIsOpen) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateFileIsOpen(fileIsOpen));
	}
	
	private synchronized void fileRequestUpdateNotificationExpected(String url, long notificationExpected) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateNotificationExpected(notificationExpected));
	}

	private synchronized void fileRequestUpdateNotificationReceived(String url, long notificationReceived) {
		this.fileRequestUpdate(url, this.fileRequest(url).updateNotificationReceived(notificationReceived));
	}
    
	private boolean isFileRequestCancelling(String url) {
		return this.fileRequest(url).state == FileRequest.State.Cancelling;
	}
    
	private boolean isFileRequestRetrying(String url) {
		return this.fileRequest(url).state == FileRequest.State.Retrying;
	}
    
	private boolean isFileRequestShouldConnect(String url) {
		FileRequest r = this.fileRequest(url);
		return r.state == FileRequest.State.Enqueued || r.state == FileRequest.State.Retrying;
	}
	
	/**
	 * Called from a worker (processFileRequestDownload) and from the main thread
	 * (removeCancelled); the broadcast goes out from whichever thread removes the entry.
	 */
	private void fileRequestRemove(String url) {
		Log.i(TAG, "FileRequest removing " + url);
		this.fileRequests.remove(url);
		this.updateStatus(url);
	}

	static final class TotalProgress {
        public long expected;
        public long notificationExpected;
        public long received;
        public float progress;
        public float notificationProgress;
        public FileRequest.State state;
        public TotalProgress() {
        	this.expected = 0;
        	this.notificationExpected = 0;
        	this.received = 0;
        	this.progress = 0;
        	this.notificationProgress = 0;
        	this.state = FileRequest.State.NotEnqueued;
        }
    }
	
    /**
     * Sums the map without the lock; each entry is immutable, so each one read is consistent. A
     * failed entry counts its expected as received, so the bar can still reach its end, and
     * received is clamped to the whole size. Example: A finished at 10 MB and B at 5 of 20 MB give
     * received 15 of 30 MB, notificationProgress 0.5 and state Downloading. An empty map gives
     * NotEnqueued.
     */
    private final TotalProgress fileRequestTotalProgress() {
    	TotalProgress tp = new TotalProgress();
    		try {
    			int requestsNumber = this.fileRequests.size();
    			if (requestsNumber > 0) {
					int finished = 0, failed = 0;
    				for (String url : this.fileRequests.keySet()) {
    					FileRequest fr = this.fileRequests.get(url);
    	    			tp.expected += fr.expected;
    	    			tp.notificationExpected += fr.notificationExpected;
    	    			if (fr.state == FileRequest.State.Finished) {
    	    				++finished;
    	    				tp.received += fr.notificationReceived;
    	    			} else if (fr.state == FileRequest.State.Failed) {
    	    				++failed;
    	    				tp.received += fr.expected;
    	    			} else {
    	    				tp.received += fr.notificationReceived;
    	    			}
    	    		}
	    			tp.received = Math.min(tp.received, tp.notificationExpected);
	    			// Only when every entry is terminal is the total terminal, and a single
	    			// failure makes it Failed.
	    			if (finished+failed >= requestsNumber) {
	    				if (failed > 0) {
	    					tp.state = FileRequest.State.Failed;
	    				} else {
	    					tp.state = FileRequest.State.Finished;
	    				}
	    			} else {
	    				tp.state = FileRequest.State.Downloading;
	    			}
    	    		// progress divides by the summed body lengths, while notificationProgress
    	    		// divides by the summed whole-file sizes.
    	    		if (tp.expected <= 0)
	    				tp.progress = 1.0f;
	    			else {
		    			tp.progress = (float)tp.received / (float)tp.expected;
		    			tp.progress = Math.min(tp.progress, 1.0f);
		    		}
	    			if (tp.notificationExpected <= 0)
	    				tp.notificationProgress = 1.0f;
	    			else {
		    			tp.notificationProgress = (float)tp.received / (float)tp.notificationExpected;
		    			tp.notificationProgress = Math.min(tp.notificationProgress, 1.0f);
	    			}
	    	    	Log.d(TAG, String.format("fileRequestTotalProgress finished=%d failed=%d requestsNumber=%d", finished, failed, requestsNumber));
    			} else {
	    			tp.state = FileRequest.State.NotEnqueued;
    			}
    		} catch(Throwable e) {
	    		Log.e(TAG, "fileRequestCalcProgress", e);
    		}
    	
    	return tp;
    }
    
    private final boolean isMainThread() {
    	return Thread.currentThread().getId() == mainThreadId;
    }
    
    private String formattedProgress(TotalProgress tp) {
    	// The cast truncates, so 0.359 shows as 35.
    	String progress100 = String.format("%d", (int) (tp.notificationProgress * 100));
    	String s;
    	s = notificationProgressMessageFormat.replaceFirst("%VALUE1%", bytesToMbString(tp.received));
    	s = s.replaceFirst("%VALUE2%", bytesToMbString(tp.notificationExpected));
    	s = s.replaceFirst("%VALUE3%", progress100);
    	return s;
    }
    
    private final String floatToString(float f) {
    	// Uses the default locale, so the decimal separator can be a comma.
    	return String.format("%.1f", f);
    }
    
    private String bytesToMbString(long bytes) {
    	return floatToString(bytesToMb(bytes));
    }
    
	private static final String ANDROID_CHANNEL_NAME = "SimCity";

    /**
     * Shown only when entries exist and their summed expected is positive. While downloading, the
     * text holds the progress. On a terminal total only the title is shown, and each whole-file
     * size is zeroed, so finished entries stop adding to the size total of any later download.
     */
    private void updateNotification() {
        if (notificationUpdatesEnabled) {
	    	try {
	            TotalProgress tp = this.fileRequestTotalProgress();
	            boolean showNotification = tp.state != FileRequest.State.NotEnqueued && tp.expected > 0;
	            if (showNotification) {
	                String title, text;
	                if (tp.state == FileRequest.State.Downloading) {
	                    title = this.notificationDownloadingTitle;
	                    text = formattedProgress(tp);
	                } else {
	                	if (tp.state == FileRequest.State.Finished) {
		                    title = notificationCompleteMessage;
	                	} else if (tp.state == FileRequest.State.Failed) {
		                    title = notificationStoppedMessage;
	                	} else {
	                		throw new IllegalStateException();
	                	}
	                    resetNotificationExpected();
	                    text = "";
	                }

	                notificationIsVisible = true;
	                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	                notificationManager.notify(NOTIFICATION_ID, buildNotification(title, text));
	            } else {
	            	if (notificationIsVisible) {
	            		hideNotification();
	            	}
	            }
            } catch(Throwable e) {
    			Log.e(TAG, "updateNotification", e);
    		}
        }
        else if (notificationIsVisible) {
    		hideNotification();
        }
    }
    
    /**
     * Static so the static setter can call it. It does nothing before initialization or after
     * suicide, when staticContext is null.
     */
    private static void hideNotification() {
    	try {
			Log.i(TAG, "hideNotification");
            // Hide notification
	    	if (staticContext != null) {
	    		Log.i(TAG, "hideNotification: clearing message (notificationIsVisible=" + notificationIsVisible + ")");
	    		notificationIsVisible = false;
	            NotificationManager notificationManager = (NotificationManager)staticContext.getSystemService(NOTIFICATION_SERVICE);
	            notificationManager.cancel(NOTIFICATION_ID);
	    	}
    	} catch(Throwable e) {
    		Log.e(TAG, "hideNotification", e);
    	}
		}
    
    /**
     * The first call creates the builder with two intents: a delete intent to the notification
     * broadcast receiver and a content intent that launches the app. On Android O and later it
     * also creates a silent channel if one is missing. Later calls only replace the title and
     * text. setOnlyAlertOnce keeps the once-per-second updates from alerting again.
     */
    private final Notification buildNotification(String title, String text) {
		if (notificationBuilder == null) {
            Intent intent = new Intent(this,NetworkClientNotificationBroadcastReceiver.class);
            intent.setAction("notification_cancelled");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0 , intent, PendingIntent.FLAG_IMMUTABLE);

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            PendingIntent contentIntent;

                    PackageManager pm = this.getPackageManager();
                    Intent appStartIntent = pm.getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
                    contentIntent = PendingIntent.getActivity(this, 1, appStartIntent,PendingIntent.FLAG_IMMUTABLE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = "SimCity";
                NotificationChannel channel = notificationManager.getNotificationChannel(channelID);
                if(channel == null) {
                    channel = new NotificationChannel(channelID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("SimCity");
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                }
                notificationBuilder = new NotificationCompat.Builder(this,channelID);
            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }

            notificationBuilder.setContentIntent(contentIntent); // app start intent
            notificationBuilder.setOnlyAlertOnce(true);

            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(false);

            notificationBuilder.setDeleteIntent(pendingIntent);

            // getIdentifier returns 0 when no drawable has that name.
            int resIcon = getResources().getIdentifier("pn_icon","drawable",getApplicationContext().getPackageName());
            notificationBuilder.setSmallIcon(resIcon);
        }


		notificationBuilder.setContentTitle(title).
        setContentText(text);

		notificationStyle.setBigContentTitle(title);
        notificationStyle.bigText(text);

        notificationBuilder.setStyle(notificationStyle);
        return notificationBuilder.build();
	}
    
    /**
     * Runs on the main thread from updateNotification.
     */
    private void resetNotificationExpected() {
		Log.i(TAG, "resetNotificationExpected");
        for (String url : this.fileRequests.keySet()) {
        	this.fileRequestUpdateNotificationExpected(url, 0);
        }
    }
    
    private void runOnMainThread(Runnable r) {
    	try {
    		this.mainThreadHandler.post(r);
    	} catch(Throwable e) {
    		Log.e(TAG, "runOnMainThread", e);
    	}
    }

    private void cancelOnMainThread(Runnable r) {
    	try {
    		this.mainThreadHandler.removeCallbacks(r);
    	} catch(Throwable e) {
    		Log.e(TAG, "cancelOnMainThread", e);
    	}
    }
    
    private float bytesToMb(long bytes) {
    	// Divides by 1024 twice, so 1048576 bytes gives 1.0.
    	return (float)bytes / 1024 / 1024;
    }
}
