package com.dorratra.wCAM;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Reads an AVI that WFMJPEGEncoder wrote, for WFMjpegPlayerActivity. The player's clock is the
 * sound block index: block i is the i-th sound chunk of the file, and its picture is the latest
 * video frame recorded up to it.
 */
public class AviProcessingService {
	private static final String TAG = "AviProcessingService";

	private String strPath;
	private int nAvgBytesPerSec = WFMJPEGEncoder.AUDIO_BYTES_PER_SECOND;
	private String strStreamType = "";
	private long[] lastImage = null;
	// file offset and length of each sound block, and of the picture shown with it
	private ArrayList<long[]> audioChunks = new ArrayList<long[]>();
	private ArrayList<long[]> imageChunks = new ArrayList<long[]>();

	public AviProcessingService(String path) {
		strPath = path;
		try {
			RandomAccessFile raf = new RandomAccessFile(path, "r");
			onParseChunks(raf, 0, raf.length());
			raf.close();
		} catch (IOException e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Walks the chunks from pos to end and descends into RIFF and LIST. A sound or picture chunk
	 * that runs past its parent is dropped.
	 */
	private void onParseChunks(RandomAccessFile raf, long pos, long end) throws IOException {
		end = Math.min(end, raf.length());
		while (pos + 8 <= end) {
			raf.seek(pos);
			String id = readFourcc(raf);
			long size = readInt(raf) & 0xFFFFFFFFL;
			if (id.equals("RIFF") || id.equals("LIST")) {
				// Its children start 12 bytes in, after the id, the size and the list type.
				onParseChunks(raf, pos + 12, pos + 8 + size);
			} else if (id.equals("strh")) {
				strStreamType = readFourcc(raf);
			} else if (id.equals("strf") && strStreamType.equals("auds")) {
				// Skips the format tag, channel count and sample rate (2 + 2 + 4 bytes) to reach
				// the bytes per second.
				raf.skipBytes(8);
				nAvgBytesPerSec = readInt(raf);
			} else if (id.endsWith("dc") && pos + 8 + size <= end) {
				lastImage = new long[] { pos + 8, size };
			} else if (id.endsWith("wb") && pos + 8 + size <= end) {
				audioChunks.add(new long[] { pos + 8, size });
				// Null until the first picture arrives.
				imageChunks.add(lastImage);
			}
			// Odd sizes are padded to even, so 1023 bytes of data take 1032 bytes in all.
			pos += 8 + size + (size & 1);
		}
	}

	private static String readFourcc(RandomAccessFile raf) throws IOException {
		byte[] id = new byte[4];
		raf.readFully(id);
		return new String(id, "US-ASCII");
	}

	private static int readInt(RandomAccessFile raf) throws IOException {
		return Integer.reverseBytes(raf.readInt());
	}

	private byte[] readChunk(long[] chunk) {
		if (chunk == null) return null;
		try {
			RandomAccessFile raf = new RandomAccessFile(strPath, "r");
			byte[] data = new byte[(int) chunk[1]];
			raf.seek(chunk[0]);
			raf.readFully(data);
			raf.close();
			return data;
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			return null;
		}
	}

	/** The number of sound blocks. */
	public int getTotalSize() {
		return audioChunks.size();
	}

	public int getAudioIndexPerSeconds() {
		int nBlock = audioChunks.isEmpty() ? 1024 : (int) audioChunks.get(0)[1];
		// For example, 16000 / 1024 = 15.6, which rounds to 16 blocks a second. It is at least 1,
		// so getTotalSeconds never divides by zero.
		return Math.max(1, Math.round(nAvgBytesPerSec / (float) nBlock));
	}

	public int getTotalSeconds() {
		return getTotalSize() / getAudioIndexPerSeconds();
	}

	public byte[] getAudio(int index) {
		return index < audioChunks.size() ? readChunk(audioChunks.get(index)) : null;
	}

	public byte[] getImage(int index) {
		return index < imageChunks.size() ? readChunk(imageChunks.get(index)) : null;
	}
}
