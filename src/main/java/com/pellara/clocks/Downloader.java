/*
 * Fetches addresses on a background daemon thread and hands each response stream to its listener.
 * addRequest pushes onto a shared stack, so the newest request is served first, and starts the
 * worker if none is running. The worker ends once the stack empties or stop is set. stopDownloader
 * and startDownloader pause and resume the queue without dropping requests.
 */
package com.pellara.clocks;

import java.io.InputStream;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {
	private static final long RETRY_DELAY = 1000;
	/**
	 * A Thread can be started only once, so after the first start each restart builds a new one.
	 */
	private volatile boolean started = false;
	private Runnable download = new Runnable() {
		public void run() {
			while( !stop && !stack.isEmpty() ) {
				startModify();
				Request request = stack.pop();
				if( null != request ) {
					InputStream stream = download( request.address );
					if( !stop && stream != null ) {
						// The stream is closed as soon as onDownload returns, so the listener must
						// read it before returning.
						if( request.listener != null ) {
							request.listener.onDownload(
									request.requestCode , stream );
						}
					}
					else {
						// A failed or stopped request is pushed back and popped again on the next
						// pass, RETRY_DELAY later, so an unreachable server is not asked in a tight
						// loop. Only stop ends the retries.
						stack.add( request );
						try {
							Thread.sleep( RETRY_DELAY );
						}
						catch( InterruptedException e ) {
						}
					}
					if( stream != null ) {
						try {
							// Closing the stream hands its connection back: the client holds
							// one at a time.
							stream.close();
						}
						catch( Exception e ) {
						}
					}
				}
				stopModify();
			}
		}
	};
	/**
	 * startModify sets this false and stopModify sets it back to true, bracketing each pass of the
	 * worker loop.
	 */
	private volatile boolean modify = true;

	private class Request {
		public int requestCode;
		public String address;
		public IDownloadListener listener;
	}

	/**
	 * Stack is a synchronized Vector, so each single push or pop call runs under the stack's own
	 * lock.
	 */
	private Stack<Request> stack = new Stack<Request>();
	private volatile boolean stop = false;
	private final HttpClient httpclient = new DefaultHttpClient();
	private Thread thread;

	public Downloader() {
		thread = new Thread( download );
		thread.setDaemon( true );
	}

	public void addRequest( int requestCode , final String address ,
			final IDownloadListener listener ) {
		Request request = new Request();
		request.address = address;
		request.requestCode = requestCode;
		request.listener = listener;
		stack.add( request );
		if( !thread.isAlive() ) {
			startThread();
		}
	}

	private InputStream download( String address ) {
		InputStream stream = null;
		try {
			HttpPost httppost = new HttpPost( address );
			HttpResponse response = httpclient.execute( httppost );
			final HttpEntity entity = response.getEntity();
			stream = entity.getContent();
		}
		catch( Exception e ) {
		}
		return stream;
	}

	public void stopDownloader() {
		stop = true;
	}

	public synchronized void startDownloader() {
		stop = false;
		if( !stack.isEmpty() && !thread.isAlive() ) {
			startThread();
		}
	}

	private void startThread() {
		if( started ) {
			thread = new Thread( download );
			thread.setDaemon( true );
			thread.start();
		}
		else {
			started = true;
			thread.start();
		}
	}

	public synchronized void startModify() {
		// Busy-waits until the previous pass has called stopModify.
		while( !modify )
			;
		modify = false;
	}

	public void stopModify() {
		modify = true;
	}
}
