package com.dorratra.wCAM;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the live view into a RIFF AVI: an MJPG video stream and a PCM audio stream (8000 Hz,
 * mono, 16-bit, as the player plays it). Chunks are written in the order they arrive from the
 * player's two threads; the idx1 index and the headers' counts, sizes and rates are filled in at
 * stop.
 */
public class WFMJPEGEncoder {
	private static final String TAG = "WFMJPEGEncoder";
	static final int AUDIO_BYTES_PER_SECOND = 16000;
	// RIFF header, hdrl list (avih, video strl, audio strl) and the movi list header
	private static final int HEADER_SIZE = 326;
	/**
	 * Offset of the "movi" fourcc: 12 for RIFF + 302 for the hdrl list + 8 for the list header =
	 * 322. The idx1 offsets count from here.
	 */
	private static final int MOVI_FOURCC_POS = HEADER_SIZE - 4;

	private String strAviPathName;
	private int nRecordeFrame = 0;
	private boolean bRecording = false;
	private RandomAccessFile raf;
	private ByteArrayOutputStream baIndex;
	private int nVideoFrames, nAudioBytes, nMaxChunk;
	private int nWidth, nHeight;

	public void setAviPathName(String strPathName) {
		strAviPathName = strPathName;
	}

	/** The most video frames seen between two sound blocks of 1024 bytes. */
	public void setRecordeFrame(int nFrame) {
		nRecordeFrame = nFrame;
	}

	public synchronized boolean getRecoderStatus() {
		return bRecording;
	}

	/**
	 * Truncates any earlier file and writes a header with zero counts. If this fails, recording
	 * stays off.
	 */
	public synchronized boolean onStartRecorde() {
		try {
			raf = new RandomAccessFile(strAviPathName, "rw");
			raf.setLength(0);
			raf.write(buildHeader(HEADER_SIZE, 0));
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			return false;
		}
		baIndex = new ByteArrayOutputStream();
		nVideoFrames = nAudioBytes = nMaxChunk = nWidth = nHeight = 0;
		bRecording = true;
		return true;
	}

	public synchronized void addVideoFrame(byte[] jpeg, int len) {
		if (bRecording) {
			// The size comes from the first frame that decodes. A failed decode reports -1, which
			// is kept as 0, so the next frame tries again.
			if (nWidth == 0) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(jpeg, 0, len, opts);
				nWidth = Math.max(opts.outWidth, 0);
				nHeight = Math.max(opts.outHeight, 0);
			}
			if (writeChunk("00dc", jpeg, len)) nVideoFrames++;
		}
	}

	public synchronized void addAudioFrame(byte[] pcm, int len) {
		if (bRecording && writeChunk("01wb", pcm, len)) {
			nAudioBytes += len;
		}
	}

	public synchronized void onStopRecorde() {
		if (!bRecording) return;
		bRecording = false;
		try {
			long indexPos = raf.getFilePointer();
			ByteBuffer b = le(8).put("idx1".getBytes()).putInt(baIndex.size());
			raf.write(b.array());
			raf.write(baIndex.toByteArray());
			raf.seek(0);
			// Rewrites the header now that the counts, sizes and the end of movi are known. Until
			// this runs, the header holds zeros.
			raf.write(buildHeader(indexPos, 8 + baIndex.size()));
			raf.close();
		} catch (IOException e) {
			Log.d(TAG, e.toString());
		}
	}

	private boolean writeChunk(String id, byte[] data, int len) {
		try {
			long pos = raf.getFilePointer();
			raf.write(le(8).put(id.getBytes()).putInt(len).array());
			raf.write(data, 0, len);
			// RIFF chunks are word-aligned, so an odd length gets one pad byte that the size does
			// not count.
			if ((len & 1) != 0) raf.write(0);
			// Flag 0x10 marks a key frame. The offset counts from the movi fourcc.
			ByteBuffer entry = le(16).put(id.getBytes()).putInt(0x10).putInt((int) (pos - MOVI_FOURCC_POS)).putInt(len);
			baIndex.write(entry.array());
			nMaxChunk = Math.max(nMaxChunk, len);
			return true;
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			return false;
		}
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** indexPos: where the movi list ends; indexSize: the bytes of idx1 after it. */
	private byte[] buildHeader(long indexPos, int indexSize) {
		// Frames per second over the sound's length; without sound, the player's hint of frames
		// per 1024-byte sound block
		double fps = nAudioBytes > 0 ? nVideoFrames * (double) AUDIO_BYTES_PER_SECOND / nAudioBytes
				: nRecordeFrame * (double) AUDIO_BYTES_PER_SECOND / 1024;
		// The rate is over a scale of 1000. For example, 40 frames with 40960 sound bytes give 40
		// * 16000 / 40960 = 15.625 fps, a rate of 15625 and 64000 microseconds a frame. Kept at no
		// less than 1 fps so the division below never meets zero.
		int nRate = (int) Math.round(Math.max(fps, 1) * 1000);
		ByteBuffer b = le(HEADER_SIZE);
		b.put("RIFF".getBytes()).putInt((int) (indexPos + indexSize - 8)).put("AVI ".getBytes());
		b.put("LIST".getBytes()).putInt(294).put("hdrl".getBytes());
		b.put("avih".getBytes()).putInt(56).putInt((int) (1000000000L / nRate)).putInt(nMaxChunk * 16)
				.putInt(0).putInt(0x10).putInt(nVideoFrames).putInt(0).putInt(2).putInt(nMaxChunk)
				.putInt(nWidth).putInt(nHeight).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put("LIST".getBytes()).putInt(116).put("strl".getBytes());
		b.put("strh".getBytes()).putInt(56).put("vids".getBytes()).put("MJPG".getBytes()).putInt(0).putInt(0)
				.putInt(0).putInt(1000).putInt(nRate).putInt(0).putInt(nVideoFrames).putInt(nMaxChunk).putInt(-1)
				.putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) nWidth).putShort((short) nHeight);
		b.put("strf".getBytes()).putInt(40).putInt(40).putInt(nWidth).putInt(nHeight).putShort((short) 1)
				.putShort((short) 24).put("MJPG".getBytes()).putInt(nWidth * nHeight * 3).putInt(0).putInt(0)
				.putInt(0).putInt(0);
		b.put("LIST".getBytes()).putInt(94).put("strl".getBytes());
		// A scale of 2 over 16000 bytes a second gives 8000 samples a second. The length counts
		// 2-byte samples.
		b.put("strh".getBytes()).putInt(56).put("auds".getBytes()).putInt(0).putInt(0).putInt(0).putInt(0)
				.putInt(2).putInt(AUDIO_BYTES_PER_SECOND).putInt(0).putInt(nAudioBytes / 2).putInt(nMaxChunk)
				.putInt(-1).putInt(2).putLong(0);
		b.put("strf".getBytes()).putInt(18).putShort((short) 1).putShort((short) 1).putInt(8000)
				.putInt(AUDIO_BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16).putShort((short) 0);
		// Counts from the movi fourcc to the end of the last chunk.
		b.put("LIST".getBytes()).putInt((int) (indexPos - MOVI_FOURCC_POS)).put("movi".getBytes());
		return b.array();
	}
}
