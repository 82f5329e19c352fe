/*
 * Plays a camera's live video and sound by pulling one HTTP POST response stream and splitting it
 * into frames. A receive thread reads chunks of up to 2048 bytes and queues them in
 * receiveDataPipe. An analyze thread appends those chunks to a 1 MB buffer and finds frames
 * between a four-byte start flag and a four-byte end flag, each frame opening with a 16-byte
 * header. It passes each JPEG image on and decodes each ADPCM block to 16-bit PCM. Images go to
 * jpgDataPipe, and they also go, grouped with the sound chunk they preceded, to usedDataPipe;
 * callers read these through getJpgPipe and getFrameDataPipe. onConnection starts both threads,
 * and onDisconnection stops them, so onDisconnection must only be called after onConnection.
 */
package com.dorratra.wCAM;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 透過自定義預處理http流的數據接口實現視頻、聲音的實時播放
 */

public class WFHTTPTFDataInterface {
	private static final String TAG = "WFHTTPTFDataInterface";

	/**
	 * Owns the connection. Each pass of run reads one chunk, copies it, queues it and wakes the
	 * analyze thread. Its own monitor guards isWait and is held during each read cycle.
	 */
	public class ReceiveDataThread extends Thread {

		/**
		 * True while the thread is parked in threadWait, so threadNotify skips the notify when no
		 * one waits.
		 */
		private boolean isWait = false;
		/**
		 * Reused for every read; each chunk is copied out before it is queued, so the next read
		 * may overwrite it.
		 */
		private byte[] input_buffer = new byte[HTTP_MAX_INPUT_BUFFER];
		public boolean isRunning = true;

		ReceiveDataThread() {
		}

		public synchronized boolean isWait() {
			return isWait;
		}

		/**
		 * Waits on this thread object's monitor. Its caller runs inside the synchronized
		 * onReceiveDataToBuffer, and wait releases that monitor while parked.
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
		 * Backs off after a failed connection: a daemon timer calls threadNotify after 2000 ms,
		 * and the thread sleeps in threadWait until then, so these retries come at most every two
		 * seconds. Cancelling the timer afterwards ends its background thread.
		 */
		public synchronized void onRecreateThread() {
			Timer reTimer = new Timer(true);
			reTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (receiveThread != null)
						receiveThread.threadNotify();
				}
			}, 2000);
			threadWait();
			reTimer.cancel();
		}

		/**
		 * One read cycle. It reuses the open connection; with none, it opens a POST connection
		 * with a 5 s connect timeout and a 500 ms read timeout. A failed read drops the
		 * connection, so the next cycle reconnects. A failure while opening the stream takes the
		 * outer path instead, which reconnects at once and then waits two seconds.
		 */
		public synchronized void onReceiveDataToBuffer(byte[] buf) {
			WFTFMyPlayer cont = (WFTFMyPlayer) context;
			int len = 0;
			try {
				InputStream is = null;
				if (null != ucon) {
					is = ucon.getInputStream();
				} else {
					URL url = new URL(strMyUrl);
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setConnectTimeout(HTTP_TIME_OUT);
					ucon.setReadTimeout(HTTP_READ_TIME_OUT);
					ucon.setRequestMethod("POST");
					is = ucon.getInputStream();
				}

				if (is != null && buf != null) {
					try {
						// Read the next chunk of the stream into the buffer.
						len = is.read(buf);
						isConnection = true;
						cont.setHttpConnectStatus(true);
					} catch (Exception ex) {
						ex.printStackTrace();
						cont.setHttpConnectStatus(false);
						ucon.disconnect();
						ucon = null;
					}
				}

				// A read that returns -1 at end of stream, or 0, queues nothing.
				if (len > 0) {
					// A buffer of exactly len bytes ends with its position at len, and
					// onAnalyzeData uses that position as the chunk length.
					ByteBuffer bbData = ByteBuffer.allocate(len);
					bbData.put(buf, 0, len);
					// addData returns -1 while all 40 slots are full, so this loops until the
					// analyze thread frees one. It ends early once isRunning is cleared, or once
					// isReturn makes addData return 0.
					while (isRunning && receiveDataPipe.addData(bbData) < 0)
						;
					if (analyzeThread != null)
						analyzeThread.threadNotify();
				}
			} catch (IOException e) {
				cont.setHttpConnectStatus(false);
				if (ucon != null)
					ucon.disconnect();
				// This only prepares ucon; the next cycle reads from it.
				try {
					URL url = new URL(strMyUrl);
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setConnectTimeout(HTTP_TIME_OUT);
					ucon.setReadTimeout(HTTP_READ_TIME_OUT);
					ucon.setRequestMethod("POST");
					ucon.connect();
					isConnection = true;
					cont.setHttpConnectStatus(true);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				onRecreateThread();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the queued chunks. Chunks build up in bbDataBuffer, whose position marks the end of
	 * the unparsed bytes. Each complete frame is consumed, and the leftover tail moves to the
	 * front of the buffer.
	 */
	public class AnalyzeDataThread extends Thread {

		private byte[] bDecodeAudio = new byte[1024];
		private boolean isWait = false;
		public boolean isRunning = true;
		private static final int DATA_BUFFER_SIZE = 1048576; // 1024*1024;
		private WFDataPipe jpgPipe = new WFDataPipe(20);

		private int minIdx, maxIdx;
		private ByteBuffer bbSoundData = ByteBuffer.allocate(getSoundBufferSize());
		private ByteBuffer bbDataBuffer = ByteBuffer.allocate(DATA_BUFFER_SIZE);
		/**
		 * Gathers decoded sound and images until enough sound has built up to emit one
		 * WFFrameNode.
		 */
		private WFFrameNode frameNode = new WFFrameNode();

		AnalyzeDataThread() {
			frameNode.jpgPipe = new WFDataPipe(20);
			frameNode.soundData = ByteBuffer.allocate(getSoundBufferSize() * 4);
		}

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
		 * Takes one chunk, or parks when the pipe is empty until the receive thread or
		 * onDisconnection wakes it. A chunk that does not fit is passed again; the second try
		 * fits, because the buffer was cleared and no chunk exceeds 2048 bytes.
		 */
		public void onAnalyzeDataFromBuffer() {
			ByteBuffer bbData = (ByteBuffer) receiveDataPipe.getNext();
			if (bbData != null) {
				while (isRunning) {
					if (!onAnalyzeData(bbData))
						continue;
					else
						break;
				}
			} else {
				threadWait();
			}
		}

		/**
		 * Returns false only when the chunk would overflow the buffer, after discarding all
		 * unparsed bytes. After an append, every complete frame in the buffer is parsed before it
		 * returns.
		 */
		public boolean onAnalyzeData(ByteBuffer bbData) {
			boolean ret = true;
			if ((bbDataBuffer.position() + bbData.limit()) <= DATA_BUFFER_SIZE) {
				bbDataBuffer.put(bbData.array(), 0, bbData.position());
				while (onAnalyzeCheckData())
					;
			} else {
				// Data that found no end flag in a full buffer is dropped, so the next try fits.
				bbDataBuffer.clear();
				ret = false;
			}
			return ret;
		}

		/**
		 * Parses at most one frame from the front of bbDataBuffer. It returns false when no full
		 * frame is present yet, leaving the buffer as it is. It returns true after consuming a
		 * frame or skipping a bad header, so the caller loops; bytes before the start flag are
		 * discarded along with the frame.
		 */
		public boolean onAnalyzeCheckData() {
			boolean ret = true;
			int len = bbDataBuffer.position();
			byte[] data = bbDataBuffer.array();
			// start
			int startPos = onSearchStartSplitFlag(data, 0, len - btStartSplitFlag.length);
			if (!(startPos >= 0 && (startPos + 20) <= len)) // audio offset[4],
															// main idx[4], sub
															// idx[4], 得当前[4]
			{
				ret = false;
				return ret;
			}

			// startPos now points at the header: four little-endian ints, 16 bytes in all.
			startPos += btStartSplitFlag.length;
			// analyze header
			WFDataHeader dh = new WFDataHeader();
			dh.audioOffset = byteAryToInt(data, startPos);
			dh.mainIndex = byteAryToInt(data, startPos + 4);
			dh.subIndex = byteAryToInt(data, startPos + 8);
			dh.reserve1 = byteAryToInt(data, startPos + 12);
			// reserve1 holds a 24-bit index in its low bits and a stream type in its top byte;
			// e.g. 0x01000020 gives index 32 and type 1. An index with all 24 bits set is read as
			// 0.
			intIndex = dh.reserve1 % 16777216;
			intStreamType = dh.reserve1 / 16777216;
			if (intIndex == 16777215) {
				intIndex = 0;
			}
			if (intStreamType == 0 || intStreamType == 1) {
				isP2P = true;
			} else {
				isP2P = false;
			}
			int endPos;
			// audioOffset picks the layout. 0 means an image alone, up to the end flag. 16 means a
			// 260-byte ADPCM block alone. Any other value means an image of audioOffset - 16 bytes
			// followed by a 260-byte block, with audioOffset counted from the start of the header.
			switch (dh.audioOffset) {
			case 0: // 1.vga jpg data.(all)
			{
				endPos = onSearchEndSplitFlag(data, startPos + 16, len - startPos - 16); // [16]
																							// for
																							// audioOffset,
																							// mainIndex,
																							// subIndex,
																							// reserve1
				if (endPos < 0) {
					return false;
				} else {
					onCheckVideoDataToPipe(data, startPos + 16, endPos - startPos - 16, dh);
				}

				break;
			}
			case 16:// 2.audio data.(all)
			{
				// An audio-only frame has a fixed length, so its end is computed rather than
				// searched. A missing end mark is only logged, and the block is still decoded.
				endPos = startPos + 16 + 260;
				if (endPos > len) {
					return false;
				} else {
					if ((data[endPos] != 13) && (data[endPos + 1] != 10)){
						if(len > endPos){
							Log.w("audio_data", "end is failed!\n");
						}
					}
					ByteBuffer bbAudio = ByteBuffer.allocate(260);
					bbAudio.put(data, startPos + 16, 260);
					// The 260-byte block decodes to 512 samples, exactly the 1024 bytes of
					// bDecodeAudio. The predictor and step index restart at zero for every block.
					adpcm_decorder(bbAudio.array(), bbAudio.limit(), bDecodeAudio, 1024, 0, 0, 100);
					onCheckAudioDataToPipe(bDecodeAudio, 0, bDecodeAudio.length, dh);
				}
				break;
			}
			default: // audioOffset:JPG length. 3.audio,video data.(combine)
			{
				if (dh.audioOffset < 16 || dh.audioOffset > DATA_BUFFER_SIZE) {
					// offset cannot describe a frame inside the buffer: drop this header
					Log.w("audio_video_data", "offset is failed!\n");
					// Together with the += 2 below, this keeps every byte after the start flag, so
					// the next search starts past this header.
					endPos = startPos - 2;
					break;
				}
				// The end flag is expected exactly after the 260 audio bytes; a frame with its
				// flag elsewhere is skipped and emits nothing. E.g. audioOffset 5016 means a
				// 5000-byte image.
				endPos = dh.audioOffset + 260 + startPos;
				// Returns false to wait for more data until the whole end flag is in the buffer.
				if (endPos >= len - btEndSplitFlag.length){
					return false;
				}else {
					int tlen = onSearchEndSplitFlag(data, dh.audioOffset + startPos, len - dh.audioOffset - startPos);
					if (tlen != endPos){
						Log.w("audio_video_data", "end is failed!\n");
					}else {

						onCheckVideoDataToPipe(data, startPos + 16, dh.audioOffset - 16, dh);

						ByteBuffer bbAudio = ByteBuffer.allocate(260);
						bbAudio.put(data, dh.audioOffset + startPos, 260);

						adpcm_decorder(bbAudio.array(), bbAudio.limit(), bDecodeAudio, 1024, 0, 0, 100);
						onCheckAudioDataToPipe(bDecodeAudio, 0, bDecodeAudio.length, dh);
					}
				}

				break;
			}
			}
			// skip the leading "\r\n" of the end flag, keep the rest for the next frame
			endPos += 2;
			// Moves the unconsumed tail to the front of the buffer; e.g. with len 3000 and endPos
			// 2800, 200 bytes remain and the position becomes 200.
			bbDataBuffer.clear();
			if (endPos < len) {
				bbDataBuffer.put(data, endPos, len - endPos);
			}
			return ret;
		}

		/**
		 * Copies the image out, since later frames overwrite bbDataBuffer. The same node goes to
		 * the display pipe, which replaces its oldest entry when full. It also goes to the pending
		 * pipe, which refuses new images while it holds 20.
		 */
		public void onCheckVideoDataToPipe(byte[] src, int start, int len, WFDataHeader dh) {
			ByteBuffer bbData = ByteBuffer.allocate(len);
			bbData.put(src, start, len);

			WFJPGDataNode jpgData = new WFJPGDataNode();
			jpgData.bbData = bbData;
			jpgData.mainIdx = dh.mainIndex;
			jpgData.subIdx = dh.subIndex;
			jpgDataPipe.addData(jpgData);
			frameNode.jpgPipe.addData(jpgData);
		}

		/**
		 * Appends decoded PCM and cuts off chunks of playback size. A chunk is cut only while more
		 * than one chunk's worth remains, and each cut chunk takes along every image queued so
		 * far. E.g. with a chunk size of 1500, the first block leaves 1024 bytes pending. The
		 * second brings that to 2048, which emits one node of 1500 bytes and keeps 548.
		 */
		public void onCheckAudioDataToPipe(byte[] src, int start, int len, WFDataHeader dh) {
			// audio data buffer.
			frameNode.soundData.put(src, start, len);
			ByteBuffer bbData = ByteBuffer.allocate(len);
			bbData.put(src, start, len);
			byte[] data;
			int dataLen;
			int nMiniBufferSize = getSoundBufferSize();	// 缓存数据大小
			if (frameNode.soundData.position() > 0) {
				data = new byte[frameNode.soundData.position()];
				frameNode.soundData.flip();
				frameNode.soundData.get(data);
				int startRead = 0;
				dataLen = (data.length - startRead);
				while (dataLen > nMiniBufferSize) {
					WFFrameNode node = new WFFrameNode();
					// With no images pending, the node's jpgPipe stays null, and the drain loop
					// below stops at once without touching it. Readers of a node must therefore
					// allow a null jpgPipe.
					if (frameNode.jpgPipe.getCount() > 0) {
						node.jpgPipe = new WFDataPipe(frameNode.jpgPipe.getCount());
					}
					Object obj;
					ByteBuffer bbSData = ByteBuffer.allocate(nMiniBufferSize);
					bbSData.put(data, startRead, nMiniBufferSize);
					node.btSoundData = bbSData.array();
					dataLen -= nMiniBufferSize;
					startRead += nMiniBufferSize;
					while (true) {
						obj = frameNode.jpgPipe.getNext();
						if (obj == null) {
							break;
						}
						node.jpgPipe.addData(obj);
					}
					// usedDataPipe overwrites its oldest node when full, so this add is not
					// refused with -1.
					while (isRunning && (usedDataPipe.addData(node) < 0))
						;
				}
				// Keeps the uncut tail, at most one chunk long, for the next block.
				frameNode.soundData.clear();
				frameNode.soundData.put(data, startRead, dataLen);
			}
			// jpg data buffer
			frameNode.mainIdxMax = dh.mainIndex;
		}

		/**
		 * Checks the offsets from start to start + len - 1 and returns the index where the start
		 * flag begins. It returns -1 if no flag is found or if start lies past the array.
		 */
		private int onSearchStartSplitFlag(byte[] data, int start, int len) {
			int ret = -1;
			if (start < data.length) {
				int offset = 0;
				while (offset < len) {
					if (btStartSplitFlag[0] == data[start + offset + 0] && btStartSplitFlag[1] == data[start + offset + 1]
							&& btStartSplitFlag[2] == data[start + offset + 2] && btStartSplitFlag[3] == data[start + offset + 3]) {
						break;
					}
					offset++;
				}
				if (offset < len) {
					ret = start + offset;
				}
			}
			return ret;
		}

		/**
		 * Searches like onSearchStartSplitFlag, but for the end flag, and it also rejects a
		 * negative start.
		 */
		private int onSearchEndSplitFlag(byte[] data, int start, int len) {
			int ret = -1;
			if (start < data.length && start >= 0) {
				int offset = 0;
				while (offset < len) {
					if (btEndSplitFlag[0] == data[start + offset + 0] && btEndSplitFlag[1] == data[start + offset + 1]
							&& btEndSplitFlag[2] == data[start + offset + 2] && btEndSplitFlag[3] == data[start + offset + 3]) {
						break;
					}
					offset++;
				}
				if (offset < len) {
					ret = start + offset;
				}
			}
			return ret;
		}

		/**
		 * Chunk size for 8000 Hz mono 16-bit playback: AudioTrack's minimum buffer size when that
		 * is at least 1024 bytes, otherwise twice that minimum.
		 */
		private int getSoundBufferSize() {
			int nMiniBufferSize = 1024;
			int miniLen = android.media.AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (miniLen >= nMiniBufferSize) {
				nMiniBufferSize = miniLen;
			} else {
				nMiniBufferSize = miniLen * 2;
			}
			return nMiniBufferSize;
		}

		/**
		 * Reads four bytes with the lowest byte first; e.g. bytes 16, 0, 0, 0 give 16. The masks
		 * strip each byte's sign extension.
		 */
		private int byteAryToInt(byte[] data, int from) {
			int addr = (data[from + 0] & 0xff);
			addr |= ((data[from + 1] << 8) & 0xff00); // |表示按位或
			addr |= ((data[from + 2] << 16) & 0xff0000);
			addr |= ((data[from + 3] << 24) & 0xff000000);
			return addr;
		}
	};

	public static class WFDataHeader {
		int audioOffset;
		int mainIndex;
		int subIndex;
		int reserve1;
	}

	/**
	 * Only bbData, mainIdx and subIdx are filled in here.
	 */
	public static class WFJPGDataNode {
		ByteBuffer bbData;
		byte[] data;
		Bitmap bmp;
		int mainIdx;
		int subIdx;
	}

	/**
	 * One playback unit: btSoundData holds one chunk of PCM, and jpgPipe holds the images received
	 * before it. The analyze thread's own instance uses soundData and jpgPipe to collect pending
	 * data instead.
	 */
	public static class WFFrameNode {
		int mainIdxMin;
		int mainIdxMax;
		public WFDataPipe jpgPipe;
		public ByteBuffer soundData;
		public byte[] btSoundData;
	}

	/**
	 * Fixed-size ring buffer shared between threads, with every state change synchronized. head is
	 * the next slot to write, and the oldest entry sits count slots behind it. It is an inner
	 * class because addData reads the enclosing isReturn flag.
	 */
	public class WFDataPipe {
		/**
		 * Chooses what addData does when the buffer is full: WAIT refuses with -1, DROP_PREV
		 * overwrites the oldest entry, and DROP discards the new one and returns 0.
		 */
		public static final int DATA_FULL_WAIT = 0;
		public static final int DATA_FULL_DROP_PREV = 1;
		public static final int DATA_FULL_DROP = 2;

		private int size;
		private int count;
		private int head;
		private int drop;
		private Object[] obj;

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

		public synchronized void clear() {
			count = 0;
			head = 0;
		}

		/**
		 * Returns the slot written, which may be 0, so only -1 means a refusal. Once isReturn is
		 * set, every call returns 0 without storing anything. When the buffer is full under
		 * DROP_PREV, head already points at the oldest entry, so that entry is overwritten and
		 * count stays at size.
		 */
		public synchronized int addData(Object o) {
			int ret = 0;
			if (isReturn == true) {
				return ret;
			}
			if (count < size) // There is free space.
			{
				// Do the insert.
				obj[head] = o;
				head = ++head % size;
				++count;
				ret = (head - 1 + size) % size;
			} else {
				switch (drop) {
				case DATA_FULL_DROP_PREV:
					obj[head] = o;
					head = ++head % size;
					ret = (head - 1 + size) % size;
					break;
				case DATA_FULL_DROP:
					break;
				case DATA_FULL_WAIT:
				default:
					ret = -1;
					break;
				}
			}
			return ret;
		}

		/**
		 * Removes and returns the oldest entry, or null when the buffer is empty. E.g. with size 4
		 * after three adds, head is 3 and count is 3, so slot 0 is read; the next call reads (3 -
		 * 2 + 4) % 4 = 1.
		 */
		public synchronized Object getNext() {
			Object ret = null;
			int start = 0;
			if (count > 0) {
				start = (head - count + size) % size;
				--count;
				ret = obj[start];
			} else {
				ret = null;
			}
			return ret;
		}
	};

	public static final byte[] btStartSplitFlag = { 0x0d, 0x0a, 0x0d, 0x0a };
	public static final byte[] btEndSplitFlag = { 0x0d, 0x0a, 0x2d, 0x2d };

	/**
	 * Bytes per read, so no queued chunk is longer than this.
	 */
	public static final int HTTP_MAX_INPUT_BUFFER = 2048;
	public static final int HTTP_TIME_OUT = 5000;
	/**
	 * A stalled read fails after 500 ms, which drops the connection and returns control to the
	 * receive loop's isRunning check.
	 */
	public static final int HTTP_READ_TIME_OUT = 500;

	private String strMyUrl;
	private HttpURLConnection ucon;
	private int intIndex = 0; // 数据document index
	private int intStreamType = 0;
	private boolean isConnection = false;
	private boolean isP2P = false;

	private Context context;

	private WFDataPipe receiveDataPipe;
	private WFDataPipe usedDataPipe;
	private WFDataPipe jpgDataPipe;

	private ReceiveDataThread receiveThread;
	private AnalyzeDataThread analyzeThread;

	/**
	 * Once onDisconnection sets this, every WFDataPipe of this instance ignores addData.
	 */
	public boolean isReturn = false;

	public boolean isConnection() {
		return isConnection;
	}

	/**
	 * The frame and display pipes hold four entries and overwrite the oldest when full, so readers
	 * get the newest data. The receive pipe holds 40 chunks and holds the receiver back when full.
	 */
	public WFHTTPTFDataInterface(Context con) {
		context = con;
		ucon = null;
		usedDataPipe = new WFDataPipe(4, WFDataPipe.DATA_FULL_DROP_PREV);
		jpgDataPipe = new WFDataPipe(4, WFDataPipe.DATA_FULL_DROP_PREV);
		receiveDataPipe = new WFDataPipe(40);
	}

	/**
	 * Starts each thread only if it does not exist yet. The connection opens on the receive
	 * thread, so the returned status reflects the receive thread's latest read, not the outcome of
	 * this call.
	 */
	public boolean onConnection(String strUri) {
		strMyUrl = strUri;
		if (receiveThread == null) {
			receiveThread = new ReceiveDataThread();
			receiveThread.start();
		}
		if (analyzeThread == null) {
			analyzeThread = new AnalyzeDataThread();
			analyzeThread.start();
		}
		WFTFMyPlayer cont = (WFTFMyPlayer) context;
		cont.setHttpConnectStatus(isConnection);
		return isConnection;
	}

	/**
	 * Has the same body as onConnection. When the threads already run, only the URL changes, and
	 * it takes effect at the next new connection.
	 */
	public boolean onReconnection(String strUri) {
		strMyUrl = strUri;
		if (receiveThread == null) {
			receiveThread = new ReceiveDataThread();
			receiveThread.start();
		}
		if (analyzeThread == null) {
			analyzeThread = new AnalyzeDataThread();
			analyzeThread.start();
		}
		WFTFMyPlayer cont = (WFTFMyPlayer) context;
		cont.setHttpConnectStatus(isConnection);
		return isConnection;
	}

	/**
	 * Stops both threads and polls every 200 ms until both end. The analyze thread is woken if
	 * parked, so it sees isRunning cleared; the receive thread ends after its current read,
	 * failure or two-second back-off. Only then are the connection and the receive and frame pipes
	 * cleared.
	 */
	public void onDisconnection() {
		Log.d(TAG, "=== onDisconnection");
		isReturn = true;
		receiveThread.isRunning = false;
		analyzeThread.isRunning = false;
		while (true) {
			Log.d(TAG, "== WFHTTPTFDataInterface1 " + receiveThread.getState());
			Log.d(TAG, "== WFHTTPTFDataInterface2 " + analyzeThread.getState());
			if (analyzeThread.getState() == Thread.State.WAITING)
				analyzeThread.threadNotify();
			if (receiveThread.getState() == Thread.State.TERMINATED && analyzeThread.getState() == Thread.State.TERMINATED) {
				receiveThread = null;
				analyzeThread = null;
				if (ucon != null)
					ucon.disconnect();
				usedDataPipe.clear();
				receiveDataPipe.clear();
				ucon = null;
				break;
			} else {

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/***
     * 根据二进制数据 转换为 十六进制字符串
     */
    public static String byte2hex(byte[] b) {
        // Each byte becomes two uppercase hex digits; e.g. 10 gives "0A".
        String hs = "";
        String stmp;

        for (int n = 0; n < b.length; n++) {
            stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));

            if (stmp.length() == 1) hs = hs + "0" + stmp;
            else hs = hs + stmp;
        }

        return hs.toUpperCase();
    }

	public WFDataPipe getFrameDataPipe() {
		return usedDataPipe;
	}

	public WFDataPipe getJpgPipe() {
		return jpgDataPipe;
	}


	/**
	 * Step sizes for indexes 0 to 88; the decoder clamps its index to this range.
	 */
	int adpcm_stepTable[] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
			307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
			7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	/**
	 * Index change for each 4-bit code. The last eight entries repeat the first eight, so the sign
	 * bit does not change the step.
	 */
	int adpcm_indexTable[] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8, };

	/**
	 * Decodes 4-bit ADPCM codes into 16-bit little-endian PCM and returns the number of bytes
	 * written. The first four input bytes are skipped; each later byte gives two samples, high
	 * nibble first. So 260 input bytes give 512 samples, or 1024 bytes. Decoding stops early when
	 * R_TargetBuffer has no room left, and _nVol scales each sample as a percentage.
	 */
	public int adpcm_decorder(byte[] InputBuffer, int InputLen, byte[] R_TargetBuffer, int OutBufferLen, int valpred, int index, int _nVol) {
		int Source_Idx = 4;
		int Target_Idx = 0;
		int delta, vpdiff, step;
		int inputbuffer = 0;
		int bufferstep = 0;
		int nLen = InputLen;

		step = adpcm_stepTable[index];

		nLen = (nLen - 4) * 2;
		while (nLen-- > 0) {
			// Step 1 - get the delta value
			if (bufferstep == 0) {
				inputbuffer = InputBuffer[Source_Idx];
				delta = (inputbuffer >> 4) & 0xf;
			} else {
				Source_Idx++;
				delta = inputbuffer & 0xf;
			}
			// Alternates between 0 and 1, so Source_Idx advances after every second code.
			bufferstep = (bufferstep * (-1)) + 1;

			// Step 2 - Find new index value (for later)
			index += adpcm_indexTable[delta];
			if (index < 0)
				index = 0;
			else if (index > 88)
				index = 88;

			// Step 3 - Compute difference and new predicted value
			// Computes 'vpdiff = (delta+0.5)*step/4'
			vpdiff = step >> 3;
			// Each magnitude bit adds part of the old step; e.g. code 5 with step 16 gives 2 + 16
			// + 4 = 22.
			if ((delta & 4) != 0)
				vpdiff += step;
			if ((delta & 2) != 0)
				vpdiff += step >> 1;
			if ((delta & 1) != 0)
				vpdiff += step >> 2;

			// bit 3 of delta is the sign
			if (delta > 7)
				valpred -= vpdiff;
			else
				valpred += vpdiff;

			// Step 4 - clamp output value
			if (valpred > 32767)
				valpred = 32767; // (0x8000-1)
			else if (valpred < -32768)
				valpred = -32768;// (0x8000)

			// Step 5 - Update step value
			step = adpcm_stepTable[index];

			// Step 6 - Output value
			if (Target_Idx + 2 > OutBufferLen)
				break;

			// valpred is already clamped to the short range, so this cast keeps its value.
			int tmp = (short) valpred;
			if (_nVol != 100) {
				tmp = (short) (valpred * _nVol / 100);
			}

			// Low byte first.
			R_TargetBuffer[Target_Idx++] = (byte) (tmp);
			R_TargetBuffer[Target_Idx++] = (byte) (tmp >>= 8);
		}
		return Target_Idx;
	}

	/**
	 * True when the latest header's stream type was 0 or 1.
	 */
	public boolean getIsP2P() {
		return isP2P;
	}

	/**
	 * Divides the latest header's 24-bit index by 16; e.g. 35 gives 2.
	 */
	public int getAudioIndex() {
		return intIndex / 16;
	}
}
