/*
 * Streams a camera's HTTP feed and turns it into chunks of 16-bit audio, each carrying the images
 * that arrived before it. ReceiveDataThread reads raw chunks from the shared connection into
 * receiveDataPipe. AnalyzeDataThread drains that pipe into a 1 MB buffer and cuts out frames that
 * start with CRLFCRLF and a 16-byte header. It decodes each 260-byte audio block with
 * adpcm_decorder and publishes WFFrameNode objects through getFrameDataPipe and the newest images
 * through getJpgPipe. A main-thread Handler runs connectRunnable every 5 s as a watchdog that
 * tears down and reopens the stream, while CheckThread polls the camera each second for a remote
 * snapshot request. onConnection must run first, on a thread with a Looper, and onDisconnection
 * stops the workers by clearing their flags.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WFHTTPDataInterface {

	private static final String TAG = "WFHTTPDataInterface";

	private boolean isConnection = false;
	/**
	 * Set by the analyzer when it parses a combined video+audio frame and cleared by each watchdog
	 * tick; a tick that finds it false counts as a miss.
	 */
	private boolean isRecvData = false;
	/**
	 * When false, the next connectRunnable run neither checks nor reschedules itself, ending the
	 * watchdog chain.
	 */
	public boolean bisConnectedTimeRun = true;
	/**
	 * Grows by 5 on each watchdog tick and is only logged.
	 */
	private int connectTime = 0;
	/**
	 * Missed watchdog ticks; reaching 3 triggers a teardown or an activity restart, after which it
	 * resets to 0.
	 */
	private int RecvDataTime = 0;
	/**
	 * Size of the read buffer, so each received chunk holds at most 2048 bytes.
	 */
	public static final int HTTP_MAX_INPUT_BUFFER = 2048;
	/**
	 * Connect timeout in milliseconds for the stream; its read timeout is set separately to 5000
	 * ms.
	 */
	public static final int HTTP_TIME_OUT = 7000;
	public static final int HTTP_READ_TIME_OUT = 500;
	private boolean isDebug = false;

	private ReceiveDataThread receiveThread;
	private AnalyzeDataThread analyzeThread;

	private Context context;
	/**
	 * The stream connection, opened and nulled by the receive thread and read by the watchdog,
	 * which treats null as having no open connection.
	 */
	private HttpURLConnection ucon;

	/**
	 * Keeps the 4 newest frame nodes, overwriting the oldest when full.
	 */
	private WFDataPipe usedDataPipe;
	private WFDataPipe jpgDataPipe;
	/**
	 * Hand-off from the receive thread to the analyzer: 40 slots in wait mode, so the producer
	 * spins while it is full.
	 */
	private WFDataPipe receiveDataPipe;

	private int preMainIdx;
	private int preSubIdx;
	/**
	 * Consecutive IOExceptions in the receive loop, reset by each successful read; it is static,
	 * so all instances share it, and it is only logged.
	 */
	private static int counter = 0;
	/**
	 * Loop flag shared by every CheckThread started; clearing it stops them all after their
	 * current poll.
	 */
	private boolean checkThreadIsRunning = false;
	
	private Thread checkThread = null;
	private WFMyPlayer.PlayThread playThread = null;

	/**
	 * Marks the start of a frame; the 16-byte header follows it.
	 */
	public static final byte[] btStartSplitFlag = { '\r', '\n', '\r', '\n' };

	/**
	 * Marks the end of a video part.
	 */
	public static final  byte[] btEndSplitFlag = { '\r', '\n', '-', '-' };
	private SoundPool snd;

	/**
	 * Fixed-size ring buffer with synchronized access: head is the next write slot, and the oldest
	 * item sits count slots behind it. The drop mode decides what addData does when the buffer is
	 * full.
	 */
	public static class WFDataPipe {
		/**
		 * When full, addData stores nothing and returns -1, leaving callers to retry.
		 */
		public static final int DATA_FULL_WAIT = 0;
		/**
		 * When full, the new item overwrites the oldest and count stays at size.
		 */
		public static final int DATA_FULL_DROP_PREV = 1;
		/**
		 * When full, the item is discarded but addData still returns 0, which callers read as
		 * success.
		 */
		public static final int DATA_FULL_DROP = 2;

		private Object[] obj;
		private int head;
		private int count;
		private int size;
		private int drop;

		public WFDataPipe(int sz) {
			size = sz;
			obj = new Object[size];
			count = 0;
			head = 0;
			drop = DATA_FULL_WAIT;
		}

		public WFDataPipe(int sz, int full) {
			size = sz;
			obj = new Object[size];
			count = 0;
			head = 0;
			drop = full;
		}

		public int getSize() {
			return size;
		}

		public synchronized int getCount() {
			return count;
		}

		/**
		 * Resets the indexes only; the stored references stay in the array until they are
		 * overwritten.
		 */
		public synchronized void clear() {
			count = 0;
			head = 0;
		}

		/**
		 * Returns the slot index written (0..size-1), or -1 when full in wait mode. Example with
		 * size 4 and head 3: the item goes to slot 3, head wraps to 0, and ret is (0-1+4)%4 = 3.
		 * When the pipe is full in drop-previous mode its oldest item sits at head, so writing
		 * there replaces it.
		 */
		public synchronized int addData(Object o) {
			int ret = -1;

			if (count < size) {
				obj[head] = o;
				head = ++head % size;
				count++;
				ret = (head - 1 + size) % size;
			} else {
				switch (drop) {
				case DATA_FULL_DROP_PREV:
					obj[head] = o;
					head = ++head % size;
					ret = (head - 1 + size) % size;
					break;
				case DATA_FULL_DROP:
					ret = 0;
					break;
				}
			}
			return ret;
		}

		/**
		 * Removes and returns the oldest item, or null when empty. Example: size 4, head 1 and
		 * count 3 give slot (1-3+4)%4 = 2 first, then slots 3 and 0 on later calls.
		 */
		public synchronized Object getNext() {
			Object o = null;
			if (count > 0) {
				int end = (head - count + size) % size;
				count--;
				o = obj[end];
			}
			return o;
		}
	}

	/**
	 * The four little-endian ints that follow the start flag; audioOffset selects the frame layout
	 * in onAnalyzeCheckData.
	 */
	public static class WFDataHeader {
		int audioOffset;
		int mainIndex;
		int subIndex;
		int reserve1;

	}

	/**
	 * One received image: bbData holds bytes copied out of the stream, tagged with the header's
	 * indexes. data and bmp are not filled here.
	 */
	public static class WFJPGDataNode {
		ByteBuffer bbData;
		byte[] data;
		Bitmap bmp;
		int mainIdx;
		int subIdx;
	}

	/**
	 * Analyzer output. btSoundData is one PCM chunk of the audio buffer size, and jpgPipe holds
	 * the images received before that chunk was cut, or is null when none were pending. The
	 * analyzer's own node uses soundData and jpgPipe as accumulators.
	 */
	public static class WFFrameNode {
		public ByteBuffer soundData;
		public byte[] btSoundData;
		int mainIdxMax;
		int mainIdxMin;
		public WFDataPipe jpgPipe;
	}

	/**
	 * context must be a WFDisplayActivity, since several methods cast it. The http.keepAlive
	 * system property is process-wide and stops HttpURLConnection from reusing pooled sockets.
	 */
	public WFHTTPDataInterface(Context con) {
		context = con;
		ucon = null;
		usedDataPipe = new WFDataPipe(4, WFDataPipe.DATA_FULL_DROP_PREV);
		jpgDataPipe = new WFDataPipe(4, WFDataPipe.DATA_FULL_DROP_PREV);
		receiveDataPipe = new WFDataPipe(40);
		System.setProperty("http.keepAlive", "false");
		preMainIdx = 0;
		preSubIdx = 0;
	}

	public boolean isConnection() {
		return isConnection;
	}

	private String strMyUrl;

	/**
	 * Starts any missing worker threads, the watchdog and one more CheckThread, then returns
	 * isConnection as it is now; the stream itself is opened later by the receive thread. This
	 * must run on a thread with a Looper, because new Handler() binds to it.
	 */
	public boolean onConnection(String strUri) {
		Log.d(TAG, "onConnection...");
		Log.e(TAG,"receiveThread == null =>"+receiveThread);
		Log.e(TAG,"analyzeThread == null =>"+analyzeThread);
		strMyUrl = strUri;


		// The threads are kept across calls and recreated only after onDisconnection has nulled
		// them.
		if (receiveThread == null) {
			receiveThread = new ReceiveDataThread();
			receiveThread.start();
		}
		if (analyzeThread == null) {
			analyzeThread = new AnalyzeDataThread();
			analyzeThread.start();
		}

		Log.e(TAG,"isConnection1  ="+isConnection);
		WFDisplayActivity cont = (WFDisplayActivity) context;
		cont.setHttpConnectStatus(isConnection);

		mHandler = new Handler();
		mHandler.post(connectRunnable);

		// Each call starts another CheckThread; all of them share this one flag.
		checkThreadIsRunning = true;
		checkThread = new Thread(new CheckThread());
		checkThread.start();
		
		

		Log.e(TAG,"isConnection2  ="+isConnection);

		return isConnection;
	}

	/**
	 * Same start-up as onConnection, run by reconnectRunnable after a watchdog teardown. Removing
	 * pending connectRunnable posts first leaves a single watchdog chain, because the old chain
	 * reposted itself after calling onDisconnection.
	 */
	public boolean reconnection(String strUri) {
		Log.w(TAG, "reconnection...");
		Log.w(TAG, "=== strUri: " + strUri);
		strMyUrl = strUri;
		if (receiveThread == null) {
			receiveThread = new ReceiveDataThread();
			receiveThread.start();
		}
		if (analyzeThread == null) {
			analyzeThread = new AnalyzeDataThread();
			analyzeThread.start();
		}

		WFDisplayActivity cont = (WFDisplayActivity) context;
		cont.setHttpConnectStatus(isConnection);

		if (mHandler != null) {
			mHandler.removeCallbacks(connectRunnable);
		}
		mHandler = new Handler();
		mHandler.post(connectRunnable);

		checkThreadIsRunning = true;
		checkThread = new Thread(new CheckThread());
		checkThread.start();
		

		return isConnection;
	}

	/**
	 * Stops the workers by flag, not by interrupt: each finishes its current step before exiting,
	 * and the analyzer is notified so it leaves its wait. Pending reconnects are cancelled, but
	 * the watchdog chain is not. Nulling the thread fields lets the next onConnection or
	 * reconnection start fresh threads.
	 */
	public void onDisconnection() {
		Log.d(TAG, "onDisconnection...");
		if (mHandler != null) {
			mHandler.removeCallbacks(reconnectRunnable);
		}
		if (ucon != null) {
			ucon.disconnect();
		}
		if (receiveThread != null) {
			receiveThread.isRunning = false;
			receiveThread = null;
		}
		if (analyzeThread != null) {
			analyzeThread.isRunning = false;
			analyzeThread.threadNotify();
			analyzeThread = null;
		}
		if(checkThread != null ){
			checkThreadIsRunning = false;
			checkThread = null;
		}
		// Queued raw chunks and frame nodes are discarded; jpgDataPipe keeps its last images.
		usedDataPipe.clear();
		receiveDataPipe.clear();
	}

	private Bitmap bmpSnapShot;

	/**
	 * Polls the camera once a second. When the response body is exactly "Get_SnapshotRemote: 1",
	 * it downloads and saves a picture on this same thread before polling again.
	 */
	public class CheckThread implements Runnable {
		
		private int len = 0;
		private String snapShotMsg = null;
		/**
		 * Built once, when the CheckThread is created, from the IP the activity has stored, so a
		 * later IP change needs a new CheckThread.
		 */
		private String snapshotUrl = "http://" + ((WFDisplayActivity) context).ReadSharedPreferencesIP() + "/?action=command&command=Get_SnapshotRemote";

		@Override
		public void run() {
			
			while (checkThreadIsRunning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				// A new client for each poll, shut down on every path, so no connection outlives
				// one iteration.
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(snapshotUrl);
				HttpResponse response = null;
				snapShotMsg = null;
				try {
					response = client.execute(get);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// With no response, the loop skips straight to the next poll.
				if (response == null) {
					client.getConnectionManager().shutdown();
					continue;
				}
				try {
					HttpEntity resEntity = response.getEntity();
					snapShotMsg = EntityUtils.toString(resEntity);
					Log.w("Robin", "snapShotMsg = " + snapShotMsg);
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				client.getConnectionManager().shutdown();
				if ("Get_SnapshotRemote: 1".equals(snapShotMsg)) {
					Log.w("Robin", "take a picture");
					getSnapshot();
				}
			}
			

		}

	}

	/**
	 * Runs on a CheckThread. It reads the whole response into memory, decodes it as a bitmap and
	 * passes a non-null result to the UI thread; any failure is logged and nothing is saved. The
	 * local ucon shadows the stream field, so the live stream connection is untouched.
	 */
	private void getSnapshot() {
		Log.d(TAG, "getSnapshot().....");
		int len = 0;
		byte[] buf = new byte[1024];
		String cmdGetSnapshot = "http://" + ((WFDisplayActivity) context).ReadSharedPreferencesIP() + "/?action=tutk_snapshot";
		HttpURLConnection ucon = null;
		try {
			URL urlGetSnapshot = new URL(cmdGetSnapshot);
			ucon = (HttpURLConnection) urlGetSnapshot
					.openConnection();
			// The 5 s connect and read timeouts bound how long a stuck snapshot delays the next
			// poll.
			ucon.setConnectTimeout(5000);
			ucon.setReadTimeout(5000);
			ucon.connect();
			InputStream is = ucon.getInputStream();

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while ((len = is.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}

			byte[] dataBuf = outputStream.toByteArray();
			Log.d(TAG, "dataBuf.size() =" + dataBuf.length);

			// decodeByteArray returns null for bytes it cannot decode, which skips the save below.
			bmpSnapShot = BitmapFactory.decodeByteArray(dataBuf, 0,
					dataBuf.length);

			outputStream.close();
			is.close();

			// Saved on the main thread, where its toasts can show.
			if (bmpSnapShot != null) {
				// Copied into a final local for the runnable, since bmpSnapShot may be replaced by
				// the next snapshot before the UI thread runs.
				final Bitmap bmp = bmpSnapShot;
				((WFDisplayActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						onSaveCameraPicture(bmp);
					}
				});
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, e.toString());
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			if (ucon != null)
				ucon.disconnect();
		}

	}

	/**
	 * Consumer side of the analyzer's output: PCM chunks, each with the images that preceded it.
	 */
	public WFDataPipe getFrameDataPipe() {
		return usedDataPipe;
	}

	/**
	 * Holds only the 4 newest images, separate from the frame nodes.
	 */
	public WFDataPipe getJpgPipe() {
		return jpgDataPipe;
	}

	private Handler mHandler = null;
	/**
	 * Posted by the watchdog 5 s after a teardown and reuses the last URL.
	 */
	private Runnable reconnectRunnable = new Runnable() {
		public void run() {
			reconnection(strMyUrl);
		}
	};
	/**
	 * Watchdog that runs every 5 s on the handler's thread. Each tick without a combined frame
	 * since the previous tick adds one to RecvDataTime. At 3 it tears down an open stream and
	 * schedules a reconnect, or, with no open connection, marks the activity disconnected and
	 * restarts it.
	 */
	private Runnable connectRunnable = new Runnable() {

		@Override
		public void run() {
			Log.v(TAG, "bisConnectedTimeRun = " + bisConnectedTimeRun);
			if (bisConnectedTimeRun) {
				Log.d(TAG, "connectTime =" + connectTime);
				Log.v(TAG, "isRecvData = " + isRecvData);
				// Clearing the flag makes the next tick judge only the coming 5 s.
				if (isRecvData) {
					isRecvData = false;
				} else {
					// This count is reset only on reaching 3, not when data comes back, so misses
					// in separate intervals add up.
					RecvDataTime++;
					Log.d(TAG, "RecvDataTime =" + RecvDataTime);
					if (RecvDataTime >= 3) {
						Log.d(TAG, "=== RecvDataTime >= 3, ucon = "
								+ String.valueOf(ucon));
						if (ucon != null) {
							Log.d(TAG, "=== onDisconnection");
							// onDisconnection cancels pending reconnects, so the new one has to be
							// posted after it.
							onDisconnection();
							// Reconnects after 5 s without holding the main thread.
							mHandler.postDelayed(reconnectRunnable, 5000);
						} else {
							WFDisplayActivity cont = (WFDisplayActivity) context;
							cont.setHttpConnectStatus(false);
							cont.reStartActivity();
						}
						RecvDataTime = 0;
					}
				}

				connectTime = connectTime + 5;

				Log.v(TAG, "mHandler.postDelayed(connectRunnable, 5000); >>>> entry");
				// Reposts itself even after a teardown; reconnection removes this pending post
				// before starting a new chain.
				mHandler.postDelayed(connectRunnable, 5000);
			}

		}
	};

	/**
	 * Producer thread: each loop iteration does one read from ucon, opening the connection first
	 * when it is null, and passes the bytes to the analyzer through receiveDataPipe.
	 */
	public class ReceiveDataThread extends Thread {
		private boolean isWait = false;
		private byte[] input_buffer = new byte[HTTP_MAX_INPUT_BUFFER];
		public boolean isRunning = true;

		ReceiveDataThread() {

		}

		/**
		 * Blocks the caller on this thread object until threadNotify is called; a call made while
		 * already marked waiting returns at once.
		 */
		public synchronized void threadWait() {
			if (!isWait) {

				isWait = true;
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Wakes a waiter only when one is marked, so a notify with nobody waiting is dropped.
		 */
		public synchronized void threadNotify() {
			if (isWait) {
				isWait = false;
				notify();
			}
		}

		public void run() {
			while (isRunning) {
				onReceiveDataToBuffer(input_buffer);
			}
		}

		/**
		 * Pauses the caller for up to 2 s. A daemon timer then calls threadNotify on whatever
		 * receiveThread refers to at that moment, and an earlier notify ends the wait sooner.
		 */
		public synchronized void onRecreateThread() {
			Timer reTimer = new Timer(true);
			reTimer.schedule(new TimerTask() {

				public void run() {
					if (receiveThread != null) {
						receiveThread.threadNotify();
					}
				}
			}, 2000);

			threadWait();
			reTimer.cancel();
		}

		/**
		 * One read per call. A successful read copies the bytes into a ByteBuffer sized to the
		 * read, queues it, marks the activity connected and wakes the analyzer. A read failure
		 * closes and nulls the connection and sleeps 2 to 5 s. A failure to open sleeps 3 s when a
		 * connection object exists. In each case the next iteration opens a new connection.
		 */
		public synchronized void onReceiveDataToBuffer(byte[] buf) {
			int len = 0;
			InputStream is = null;

			WFDisplayActivity cont = (WFDisplayActivity) context;
			try {
				if (ucon != null) {
					if (isDebug)
						Log.d(TAG, "=== != null");

					is = ucon.getInputStream();
				} else {
					Log.d(TAG, "=== counter: " + counter);
					Log.d(TAG, "=== openConnection");
					Log.d(TAG, "=== strMyUrl: " + strMyUrl);
					ucon = (HttpURLConnection) new URL(strMyUrl)
							.openConnection();
					ucon.setConnectTimeout(HTTP_TIME_OUT);
					// With a 5 s read timeout, a stream that stalls longer throws in read and
					// takes the reconnect path.
					ucon.setReadTimeout(5000);
					is = ucon.getInputStream();
				}
				try {

					// An end-of-stream result of -1 does nothing here and leaves ucon in place for
					// the next call.
					if ((len = is.read(buf)) != -1) {
						counter = 0;
						if (isDebug)
							Log.d("test", "=== len:" + len);
						cont.setHttpConnectStatus(true);
						ByteBuffer bbData = ByteBuffer.allocate(len);
						bbData.put(buf, 0, len);

						// Busy-waits while all 40 slots are full, until the analyzer frees one.
						while (receiveDataPipe.addData(bbData) < 0) {
						}
						if (analyzeThread != null) {
							analyzeThread.threadNotify();
						}
					}

				} catch (IOException e) {
					Log.d(TAG, "=== Internal IOException");
					counter++;
					cont.setHttpConnectStatus(false);
					if (ucon != null) {
						ucon.disconnect();
						ucon = null;
					}
					if (is != null) {
						is.close();
						is = null;
						Log.w(TAG, "=== is.close");
					}
					// Random back-off of 2000, 3000, 4000 or 5000 ms, since nextInt(4) gives 0 to
					// 3.
					int intSleep = (2 + (new Random()).nextInt(4)) * 1000;

					try {
						Thread.sleep(intSleep);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Log.d(TAG, "=== sleep " + intSleep);

					Log.d(TAG, e.toString());
				}

			} catch (IOException e) {
				Log.d(TAG, "=== catch (IOException");
				counter++;
				if (ucon != null) {
					Log.d(TAG, "=== External IOException");
					if (ucon == null) {
						Log.d(TAG, "=== ucon == null");
					} else {
						Log.d(TAG, "=== ucon != null");
					}
					if (ucon != null) {
						ucon.disconnect();
						ucon = null;
					}
					Log.d(TAG, "=== ucon.disconnect");
					try {
						if (is != null) {
							is.close();
						}

						Log.w(TAG, "=== is.close");
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					Log.d(TAG, "=== Thread sleep 3000");
					try {
						// Fixed 3 s pause before the next attempt to open.
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Log.d(TAG, "=== Thread sleep 3000 end");
				}
			}

		}
	}

	/**
	 * Consumer thread: appends each raw chunk to a 1 MB buffer, extracts complete frames from its
	 * front, and routes video to the image pipes and decoded audio into frame nodes.
	 */
	public class AnalyzeDataThread extends Thread {
		/**
		 * A frame longer than this buffer can never be extracted.
		 */
		private static final int DATA_BUFFER_SIZE = 0x100000;

		private WFDataPipe jpgPipe;

		private int maxIdx;
		private int minIdx;
		private byte[] bDecodeAudio = new byte[1024];
		private boolean isWait = false;
		public boolean isRunning = true;

		private ByteBuffer bbSoundData;
		private ByteBuffer bbDataBuffer;
		/**
		 * Accumulator node: soundData collects decoded PCM and jpgPipe collects images until there
		 * is enough audio to cut a chunk.
		 */
		private WFFrameNode frameNode;

		AnalyzeDataThread() {
			bbSoundData = ByteBuffer.allocate(getSoundBufferSize());
			bbDataBuffer = ByteBuffer.allocate(DATA_BUFFER_SIZE);
			frameNode = new WFFrameNode();
			// Holds 20 pending images in wait mode; further images are not added here until a
			// chunk is cut, though they still reach jpgDataPipe.
			frameNode.jpgPipe = new WFDataPipe(20);
			frameNode.soundData = ByteBuffer.allocate(getSoundBufferSize() * 4);
			jpgPipe = new WFDataPipe(20);
		}

		/**
		 * Called when receiveDataPipe is empty. The receive thread's notify after each queued
		 * chunk ends the wait, and so does onDisconnection.
		 */
		public synchronized void threadWait() {
			if (!isWait) {

				try {
					isWait = true;
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public synchronized void threadNotify() {
			if (isWait) {

				isWait = false;
				notify();
			}
		}

		public void run() {
			while (isRunning) {
				onAnalyzeDataFromBuffer();
			}
		}

		/**
		 * Takes the oldest chunk, or waits when there is none. A chunk that did not fit is offered
		 * again after the buffer was emptied, until it fits or the thread is stopped.
		 */
		public void onAnalyzeDataFromBuffer() {
			ByteBuffer bbData = (ByteBuffer) receiveDataPipe.getNext();

			if (bbData != null) {
				while ((isRunning) && (onAnalyzeData(bbData) == false)) {
					;
				}
			} else {
				threadWait();
			}
		}

		/**
		 * Returns false only when the chunk would overflow the buffer. Otherwise it appends the
		 * chunk and extracts every complete frame now buffered before returning true.
		 */
		public boolean onAnalyzeData(ByteBuffer bbData) {

			if (bbDataBuffer.position() + bbData.limit() <= DATA_BUFFER_SIZE) {
				bbDataBuffer.put(bbData.array(), 0, bbData.position());

				while (onAnalyzeCheckData() == true) {
					;
				}
			} else {
				// Data that found no end flag in a full buffer is dropped, so the next try fits.
				bbDataBuffer.clear();
				return false;
			}

			return true;
		}

		/**
		 * Extracts at most one frame from the buffer and returns true when it consumed one, so
		 * callers loop until false. An audioOffset of 0x10 means 260 audio bytes follow the
		 * header, and 0 means video runs up to the end flag. Any other value means video of
		 * audioOffset-16 bytes followed by 260 audio bytes at audioOffset. After a frame, or after
		 * a dropped malformed one, everything from endPos+2 moves to the front, which also
		 * discards bytes before the start flag.
		 */
		public boolean onAnalyzeCheckData() {

			boolean b = false;
			int len = bbDataBuffer.position();
			byte[] data = bbDataBuffer.array();
			// len-4 bounds the scan so the 4-byte comparison stays inside the buffered data.
			int startPos = onSearchStartSplitFlag(data, 0, len - 4);

			// Needs the 4 flag bytes plus the 16-byte header; otherwise the buffer is left
			// untouched until more data arrives.
			if ((startPos >= 0) && (startPos + 20 <= len)) {
				startPos += 4;

				WFDataHeader dh = new WFDataHeader();
				dh.audioOffset = byteAryToInt(data, startPos);
				dh.mainIndex = byteAryToInt(data, startPos + 4);
				dh.subIndex = byteAryToInt(data, startPos + 8);
				dh.reserve1 = byteAryToInt(data, startPos + 12);
				int endPos = 0;
				int tlen;
				switch (dh.audioOffset) {
				case 0x10:
					// Audio-only frame. Example: a flag at 0 gives startPos 4, audio at 20..279,
					// and endPos 4+16+260 = 280.
					endPos = startPos + 16 + 260;
					if (endPos > len) {
						return false;
					} else {
						if (data[endPos] != '\r' && data[endPos + 1] != '\n'
								&& len > endPos) {

							Log.w("audio_data", "end is failed!\n");
						}
						ByteBuffer bbAudio = ByteBuffer.allocate(260);
						bbAudio.put(data, startPos + 16, 260);
						// Turns the block into 1024 bytes (512 samples), starting from value 0 and
						// index 0 at volume 100.
						adpcm_decorder(bbAudio.array(), bbAudio.limit(),
								bDecodeAudio, 1024, 0, 0, 100);
						onCheckAudioDataToPipe(bDecodeAudio, 0, 1024, dh);
					}
					break;
				case 0:
					if(isDebug)
					Log.d(TAG, "=== video");
					endPos = onSearchEndSplitFlag(data, startPos + 16, len
							- startPos - 16);
					if (endPos < 0) {
						return false;
					} else {
						onCheckVideoDataToPipe(data, startPos + 16, endPos
								- startPos - 16, dh);
					}
					break;
				default:
					// Combined frame. Example with startPos 4 and audioOffset 5016: the video is
					// the 5000 bytes at 20..5019, the audio is the 260 bytes at 5020..5279, and
					// the end flag must start at 5280.
					endPos = dh.audioOffset + 260 + startPos;
					// Set before validation, so even a frame dropped below counts as data for the
					// watchdog.
					isRecvData = true;
					
					if(isDebug){
					Log.d(TAG, "=== video+audio");
				
					Log.d(TAG, "=== endPos:" + endPos);
					Log.d(TAG, "=== dh.audioOffset:" + dh.audioOffset);
					Log.d(TAG, "=== startPos:" + startPos);
					}

					// Returns false, as for an incomplete frame, until the end flag's four bytes
					// can be present. A negative endPos from a negative or very large offset
					// returns false the same way.
					if (endPos >= len - 4) {
						return false;
					} else if (endPos < 0) {

						Log.d(TAG, "=== JackError");
						return false;
					} else if (dh.audioOffset < 16) {
						Log.w("audio_video_data", "offset is failed!\n");
						break;
					} else {
						tlen = onSearchEndSplitFlag(data, dh.audioOffset
								+ startPos, len - dh.audioOffset - startPos);
						// The end flag must sit exactly after the audio block; otherwise the frame
						// is dropped the same way.
						if (tlen != endPos) {
							Log.w("audio_video_data", "end is failed!\n");
							break;
						}
						onCheckVideoDataToPipe(data, startPos + 16,
								dh.audioOffset - 16, dh);

						ByteBuffer bbAudio = ByteBuffer.allocate(260);
						bbAudio.put(data, dh.audioOffset + startPos, 260);
						adpcm_decorder(bbAudio.array(), bbAudio.limit(),
								bDecodeAudio, 1024, 0, 0, 100);
						onCheckAudioDataToPipe(bDecodeAudio, 0, 1024, dh);
					}
					break;
				}

				// Skips the first two bytes at endPos; for frames ending in the end flag, this
				// leaves its "--" at the front, ahead of the next start flag.
				endPos += 2;
				// clear() resets only the position; the array still holds the old bytes, which the
				// put below shifts down.
				bbDataBuffer.clear();
				if (endPos < len) {
					
					if(isDebug){
					Log.d(TAG, "=== endPos < len");
					Log.d(TAG, "=== data.length:" + data.length);
					Log.d(TAG, "=== endPos:" + endPos);
					Log.d(TAG, "=== len - endPos:" + (len - endPos));
					}
					bbDataBuffer.put(data, endPos, len - endPos);
				}
				b = true;
			}

			return b;
		}

		/**
		 * Copies the image bytes out, since the shared buffer is overwritten by later data.
		 */
		public void onCheckVideoDataToPipe(byte[] src, int start, int len,
				WFDataHeader dh) {

			ByteBuffer bbData = ByteBuffer.allocate(len);
			bbData.put(src, start, len);

			WFJPGDataNode jpgData = new WFJPGDataNode();
			jpgData.bbData = bbData;
			jpgData.mainIdx = dh.mainIndex;
			jpgData.subIdx = dh.subIndex;
			// jpgDataPipe keeps the newest 4. frameNode.jpgPipe collects images until the next
			// audio cut, but in wait mode it stores nothing once 20 are pending.
			jpgDataPipe.addData(jpgData);
			frameNode.jpgPipe.addData(jpgData);
		}

		/**
		 * Appends decoded PCM, then cuts chunks of getSoundBufferSize bytes while more than one
		 * chunk's worth is buffered, moving all pending images into each node. Example with a
		 * 1600-byte size: the first 1024 bytes stay; the next block makes 2048, so one 1600-byte
		 * node is queued and 448 bytes carry over.
		 */
		public void onCheckAudioDataToPipe(byte[] src, int start, int len,
				WFDataHeader dh) {

			frameNode.soundData.put(src, start, len);

			ByteBuffer bbData = ByteBuffer.allocate(len);
			bbData.put(src, start, len);

			int nMiniBufferSize = getSoundBufferSize();

			if (frameNode.soundData.position() > 0) {
				byte[] data = new byte[frameNode.soundData.position()];
				frameNode.soundData.flip();
				frameNode.soundData.get(data);
				WFFrameNode node;
				int startRead = 0;
				int dataLen = data.length - startRead;
				// The test is strictly greater, so exactly one chunk's worth stays buffered until
				// more audio arrives.
				while (dataLen > nMiniBufferSize) {
					node = new WFFrameNode();

					// Sized to the pending count so every image fits; a node cut with no images
					// pending keeps a null jpgPipe.
					if (frameNode.jpgPipe.getCount() > 0) {
						node.jpgPipe = new WFDataPipe(
								frameNode.jpgPipe.getCount());
					}
					ByteBuffer bbSData = ByteBuffer
							.allocate(nMiniBufferSize);
					bbSData.put(data, startRead, nMiniBufferSize);
					node.btSoundData = bbSData.array();
					dataLen -= nMiniBufferSize;
					startRead += nMiniBufferSize;
					Object obj;
					while ((obj = frameNode.jpgPipe.getNext()) != null) {
						node.jpgPipe.addData(obj);
					}

					// usedDataPipe drops its oldest node when full, so this loop ends on the first
					// try.
					while (usedDataPipe.addData(node) < 0) {
						;
					}
				}
				// Keeps the uncut remainder at the front for the next block.
				frameNode.soundData.clear();
				frameNode.soundData.put(data, startRead, dataLen);
			}

			frameNode.mainIdxMax = dh.mainIndex;
		}

		/**
		 * Returns the absolute index of the first start flag at offsets start..start+len-1, or -1
		 * when there is none, including when len is zero or negative.
		 */
		private int onSearchStartSplitFlag(byte[] data, int start, int len) {
			int equal = 0;
			int startPos = -1;
			if (start < data.length) {
				equal = 0;

				while ((equal < len)
						&& ((btStartSplitFlag[0] != data[start + equal + 0])
								|| (btStartSplitFlag[1] != data[start + equal
										+ 1])
								|| (btStartSplitFlag[2] != data[start + equal
										+ 2]) || (btStartSplitFlag[3] != data[start
								+ equal + 3]))) {
					equal++;
				}
				if (equal < len) {
					startPos = start + equal;
				}
			}
			return startPos;
		}

		/**
		 * Same scan for the end flag; a start outside the array returns -1.
		 */
		private int onSearchEndSplitFlag(byte[] data, int start, int len) {
			int equal = 0;
			int startPos = -1;
			
			if(isDebug){
			Log.d("test1", "=== data.length: "+ data.length);
			Log.d("test1", "=== start: "+ start);
			Log.d("test1", "=== len: "+ len);
			}
			if ((start < data.length) && (start >= 0)) {

				while ((equal < len)
						&& ((btEndSplitFlag[0] != data[start + equal + 0])
								|| (btEndSplitFlag[1] != data[start + equal + 1])
								|| (btEndSplitFlag[2] != data[start + equal + 2]) || (btEndSplitFlag[3] != data[start
								+ equal + 3]))) {
					equal++;
				}

				if (equal < len) {
					startPos = start + equal;
				}
			}
			return startPos;
		}

		/**
		 * Minimum AudioTrack buffer for 8 kHz mono 16-bit PCM, doubled when it is below 1024
		 * bytes; this is the size of each audio chunk cut into frame nodes.
		 */
		private int getSoundBufferSize() {
			int miniLen = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			if (miniLen < 1024) {
				miniLen *= 2;
			}
			return miniLen;
		}

		/**
		 * Little-endian, with data[from] as the low byte; for example, bytes 10 00 00 00 give
		 * 0x10. Masking after each shift removes the sign extension of Java's signed bytes.
		 */
		private int byteAryToInt(byte[] data, int from) {
			int addr = data[from + 0] & 0xFF;
			addr |= ((data[from + 1] << 8) & 0xFF00);
			addr |= ((data[from + 2] << 16) & 0xFF0000);
			addr |= ((data[from + 3] << 24) & 0xFF000000);
			return addr;
		}
	}

	/**
	 * 89 step sizes, indexed 0..88 by the decoder's clamped index.
	 */
	int adpcm_stepTable[] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23,
			25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107,
			118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
			408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282,
			1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,
			4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
			11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
			27086, 29794, 32767 };
	/**
	 * Index change for each 4-bit code; entries repeat every 8 codes, so the top bit does not
	 * alter it.
	 */
	int adpcm_indexTable[] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2,
			4, 6, 8 };

	/**
	 * Turns packed 4-bit codes into 16-bit little-endian samples and returns the number of bytes
	 * written. The first 4 input bytes are skipped, and each later byte yields two samples, high
	 * nibble first. value and indedx seed the prediction and step index, and volset scales samples
	 * in percent. Example: a 260-byte block gives (260-4)*2 = 512 samples, or 1024 bytes.
	 */
	public int adpcm_decorder(byte[] compress, int compress_lens,
			byte[] decompress, int decompress_lens, int value, int indedx,
			int volset) {

		int step, delta;
		int vpdiff;
		int valpred, T_Lens, Target_Idx, Source_Idx, index;
		int sample;
		byte R_TargetBuffer[];
		byte buffer_step;

		R_TargetBuffer = decompress;
		buffer_step = 0;
		valpred = value;
		index = indedx;

		Source_Idx = 4;
		Target_Idx = 0;
		step = adpcm_stepTable[index];
		vpdiff = 0;

		for (T_Lens = (compress_lens - 4) * 2; T_Lens > 0; T_Lens--) {
			// The byte is signed; for the high nibble, the mask below removes the shift's sign
			// extension.
			delta = compress[Source_Idx];
			if (buffer_step == 0)
				delta = delta >> 4;
			else
				Source_Idx++;

			delta &= 0x0F;
			buffer_step ^= 1;
			index += adpcm_indexTable[delta];
			if (index < 0)
				index = 0;
			else if (index > 88)
				index = 88;

			// Example: with step 7 and code 5, vpdiff is 0 + 7 + 1 = 8, and the index rises by 4,
			// so the next step is 11.
			vpdiff = step >> 3;
			if ((delta & 4) != 0)
				vpdiff += step;
			if ((delta & 2) != 0)
				vpdiff += step >> 1;
			if ((delta & 1) != 0)
				vpdiff += step >> 2;
			if (delta > 7)
				valpred -= vpdiff;
			else
				valpred += vpdiff;
			// Clamped to the 16-bit range before it is stored.
			if (valpred > 0x7FFF)
				valpred = 0x7FFF;
			else if (valpred < -0x8000)
				valpred = -0x8000;

			// The next step uses the updated index; the current sample used the previous step.
			step = adpcm_stepTable[index];
			if ((Target_Idx + 2) <= decompress_lens) {
				sample = (short) valpred;
				// Only the output is scaled; valpred stays unscaled for the next prediction.
				if (volset != 100) {
					sample = (short) ((valpred * volset) / 100);
				}

				// Low byte first.
				R_TargetBuffer[Target_Idx++] = (byte) (sample);
				sample = sample >> 8;
				R_TargetBuffer[Target_Idx++] = (byte) (sample);
			} else
				break;
		}
		return Target_Idx;
	}

	/**
	 * Runs on the UI thread, posted from getSnapshot. It checks that storage is mounted and
	 * writable, creates the save folder with a single mkdir, then writes the bitmap as a
	 * quality-100 JPEG named from a stored counter.
	 */
	public void onSaveCameraPicture(Bitmap bmp) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "Please insert sdcard!", Toast.LENGTH_LONG)
					.show();
			return;
		}

		String strPath = Environment.getExternalStorageDirectory().getPath();
		File testFile = new File(strPath);
		if (!testFile.canWrite()) {
			Toast.makeText(context, "File " + strPath + " can't write!\n",
					Toast.LENGTH_LONG).show();
			return;
		}

		strPath += context.getResources().getString(R.string.save_path);
		testFile = new File(strPath);
		if (!testFile.exists()) {
			testFile.mkdir();
		}
		if (!testFile.canWrite()) {
			Toast.makeText(context, "File " + strPath + " can't write!\n",
					Toast.LENGTH_LONG).show();
			return;
		}

		int fileNo = ReadSharedPreferencesNameCount();
		// Zero-padded to 4 digits, so 7 gives IMG_0007.jpg; the "," flag adds the locale's
		// grouping separator from 1000 on.
		String strPathName = strPath + String.format("IMG_%1$,04d", fileNo)
				+ ".jpg";
		File file = new File(strPathName);
		// The counter advances before the write, so a failed write still uses up its number.
		WriteSharedPreferencesNameCount(++fileNo);

		try {
			FileOutputStream outStream;
			outStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counter stored under "ImageCount" in the private "user_info" preferences, starting at 0.
	 */
	public int ReadSharedPreferencesNameCount() {
		SharedPreferences user = context.getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);

		return user.getInt("ImageCount", 0);
	}

	public void WriteSharedPreferencesNameCount(int Count) {
		SharedPreferences user_info = context.getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread.
		user_info.edit().putInt("ImageCount", Count).commit();
	}

}
