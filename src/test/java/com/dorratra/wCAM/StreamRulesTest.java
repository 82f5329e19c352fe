/*
 * Checks the byte-level pieces under the screens without a camera. These are the live and card
 * parsers' framing of the stream, the data pipes when full and across threads, the three ADPCM
 * decoders against one hand-worked block, and the AVI file the MJPEG recorder writes. frame()
 * builds bytes in the same layout the Camera class sends. They are fed to an AnalyzeDataThread
 * through onAnalyzeData, and the results are read back from the interface's picture and frame
 * pipes. The AVI is read both through AviProcessingService and byte by byte.
 */
package com.dorratra.wCAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on: the stream's framing, the pipes, ADPCM and the AVI file. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Ten bytes that open with the JPEG start-of-image marker FF D8 and close with end-of-image FF
	 * D9; the tests expect them back byte for byte.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, (byte) 0xFF, (byte) 0xD9 };

	/** Start flag, header, payload and end flag, as the camera frames them. */
	private static byte[] frame(int audioOffset, int reserve1, byte[]... parts) {
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// After the 4-byte start flag come the sound offset, main index 7, a zero and reserve1.
		// The offset counts from the header's first byte, so 16 + JPEG.length puts the sound right
		// after the 10-byte picture, 16 means sound only and 0 means picture only.
		b.put("\r\n\r\n".getBytes()).putInt(audioOffset).putInt(7).putInt(0).putInt(reserve1);
		for (byte[] p : parts) b.put(p);
		b.put("\r\n--".getBytes());
		return Arrays.copyOf(b.array(), b.position());
	}

	private static byte[] sound() {
		// A 4-byte block header plus 256 bytes of nibbles gives 512 samples, which decode to 1024
		// bytes of 16-bit PCM; the content does not matter here.
		return new byte[260];
	}

	private static byte[] join(byte[]... parts) {
		ByteBuffer b = ByteBuffer.allocate(8192);
		for (byte[] p : parts) b.put(p);
		return Arrays.copyOf(b.array(), b.position());
	}

	private static void feed(WFHTTPDataInterface.AnalyzeDataThread t, byte[] data) {
		// put leaves the position at the end, and the parser takes the bytes before the position,
		// as the card test sets by hand.
		ByteBuffer bb = ByteBuffer.allocate(data.length);
		bb.put(data);
		assertTrue(t.onAnalyzeData(bb));
	}

	private static byte[] jpegOf(Object node) {
		return ((WFHTTPDataInterface.WFJPGDataNode) node).bbData.array();
	}

	@Test
	public void liveFramingYieldsPicturesAndSoundFromEachKindOfFrame() {
		WFHTTPDataInterface in = new WFHTTPDataInterface(null);
		WFHTTPDataInterface.AnalyzeDataThread t = in.new AnalyzeDataThread();
		// combined frames, the second split across three reads
		feed(t, frame(16 + JPEG.length, 0, JPEG, sound()));
		byte[] second = frame(16 + JPEG.length, 0, JPEG, sound());
		// Reads ending at byte 9 and byte 100 split the 294-byte frame inside its header and
		// inside its sound, so the parser must carry partial frames between calls.
		feed(t, Arrays.copyOfRange(second, 0, 9));
		feed(t, Arrays.copyOfRange(second, 9, 100));
		// The third frame, sound only, arrives in the same read as the second frame's tail.
		feed(t, join(Arrays.copyOfRange(second, 100, second.length), frame(16, 0, sound())));
		assertArrayEquals(JPEG, jpegOf(in.getJpgPipe().getNext()));
		assertArrayEquals(JPEG, jpegOf(in.getJpgPipe().getNext()));
		// three blocks of 1024 bytes of sound: the pipe passes them on once more than 1024 are held
		WFHTTPDataInterface.WFFrameNode node = (WFHTTPDataInterface.WFFrameNode) in.getFrameDataPipe().getNext();
		assertEquals(1024, node.btSoundData.length);
		assertEquals(2, node.jpgPipe.getCount());
		assertEquals(1, in.getFrameDataPipe().getCount());
		// picture only, then a frame whose offset is too small, which is dropped
		feed(t, join(frame(0, 0, JPEG), frame(8, 0, new byte[300]), frame(16 + JPEG.length, 0, JPEG, sound()), "\r\n\r\n".getBytes()));
		assertArrayEquals(JPEG, jpegOf(in.getJpgPipe().getNext()));
		assertArrayEquals(JPEG, jpegOf(in.getJpgPipe().getNext()));
		assertNull(in.getJpgPipe().getNext());
	}

	@Test
	public void framingDropsDataThatFillsItsBufferWithoutAnEndFlag() {
		WFHTTPDataInterface.AnalyzeDataThread live = new WFHTTPDataInterface(null).new AnalyzeDataThread();
		WFHTTPTFDataInterface.AnalyzeDataThread card = new WFHTTPTFDataInterface(null).new AnalyzeDataThread();
		ByteBuffer junk = ByteBuffer.allocate(0x10000);
		junk.position(junk.limit());
		int tries = 0;
		while (live.onAnalyzeData(junk) & card.onAnalyzeData(junk)) tries++;
		// Sixteen reads, 16 × 65536 = 1048576 bytes, are held; the 17th is refused by at least one
		// parser, and since both accept again afterwards the held data was thrown away.
		assertEquals(16, tries);
		assertTrue(live.onAnalyzeData(junk));
		assertTrue(card.onAnalyzeData(junk));
	}

	@Test
	public void cardFramingCarriesTheStreamTypeAndBlockIndex() {
		WFHTTPTFDataInterface in = new WFHTTPTFDataInterface(null);
		WFHTTPTFDataInterface.AnalyzeDataThread t = in.new AnalyzeDataThread();
		// reserve1 carries the type in its top byte and the block index below it: type 2 with
		// index 48.
		ByteBuffer bb = ByteBuffer.wrap(join(frame(16 + JPEG.length, 2 << 24 | 48, JPEG, sound()), frame(16, 2 << 24 | 48, sound())));
		bb.position(bb.limit());
		t.onAnalyzeData(bb);
		assertFalse(in.getIsP2P());
		// Block 48 reads back as 3, which matches 48 / 16, and type 2 leaves getIsP2P false.
		assertEquals(3, in.getAudioIndex());
		bb = ByteBuffer.wrap(frame(16, 0 << 24 | 64, sound()));
		bb.position(bb.limit());
		// Type 0, which the camera sends once a file has ended, sets getIsP2P true.
		t.onAnalyzeData(bb);
		assertTrue(in.getIsP2P());
	}

	@Test
	public void pipesWaitDropTheOldestOrDropTheNewestWhenFull() {
		// Each pipe holds 2 items. The one-argument pipe refuses a third with a negative result,
		// DROP_PREV accepts it by discarding the oldest, and DROP accepts it by discarding the new
		// one.
		WFHTTPDataInterface.WFDataPipe wait = new WFHTTPDataInterface.WFDataPipe(2);
		WFHTTPDataInterface.WFDataPipe prev = new WFHTTPDataInterface.WFDataPipe(2, WFHTTPDataInterface.WFDataPipe.DATA_FULL_DROP_PREV);
		WFHTTPDataInterface.WFDataPipe drop = new WFHTTPDataInterface.WFDataPipe(2, WFHTTPDataInterface.WFDataPipe.DATA_FULL_DROP);
		for (String s : new String[] { "a", "b" }) {
			wait.addData(s);
			prev.addData(s);
			drop.addData(s);
		}
		assertTrue(wait.addData("c") < 0);
		assertEquals(0, prev.addData("c"));
		assertEquals(0, drop.addData("c"));
		assertEquals("a", wait.getNext());
		assertEquals("b", prev.getNext());
		assertEquals("c", prev.getNext());
		assertEquals("a", drop.getNext());
		assertEquals("b", drop.getNext());
		assertNull(drop.getNext());
		// The card pipe is an inner class, so it needs an interface instance; it drops the oldest
		// item the same way.
		WFHTTPTFDataInterface.WFDataPipe card = new WFHTTPTFDataInterface(null).new WFDataPipe(2, WFHTTPTFDataInterface.WFDataPipe.DATA_FULL_DROP_PREV);
		card.addData("a");
		card.addData("b");
		assertEquals(0, card.addData("c"));
		assertEquals("b", card.getNext());
	}

	@Test
	public void pipesPassEachItemOnceBetweenTheirThreads() throws Exception {
		// A capacity of 40 against 200000 items makes the producer hit a full pipe often, spinning
		// until addData stops returning a negative.
		WFHTTPDataInterface.WFDataPipe live = new WFHTTPDataInterface.WFDataPipe(40);
		WFHTTPTFDataInterface.WFDataPipe card = new WFHTTPTFDataInterface(null).new WFDataPipe(40);
		Thread producer = new Thread(() -> {
			for (int i = 0; i < 200000; i++) {
				Integer n = i;
				while (live.addData(n) < 0) {
				}
				while (card.addData(n) < 0) {
				}
			}
		});
		producer.start();
		int nextLive = 0, nextCard = 0;
		// Busy-polls both pipes, where null means empty for now; every item must arrive once and
		// in order, so a lost, duplicated or reordered item fails.
		while (nextLive < 200000 || nextCard < 200000) {
			Object o = live.getNext();
			if (o != null) assertEquals(nextLive++, o);
			o = card.getNext();
			if (o != null) assertEquals(nextCard++, o);
		}
		producer.join();
	}

	@Test
	public void adpcmDecodersAgreeOnAKnownBlock() {
		// codes 7, 0, 15, 0 from predictor 0 and step index 0
		byte[] block = { 0, 0, 0, 0, 0x70, (byte) 0xF0 };
		short[] expected = { 11, 13, -12, -9 };
		byte[][] out = new byte[3][8];
		// Six bytes in and eight bytes out, four little-endian 16-bit samples; the returned 8
		// matches the output size.
		assertEquals(8, new WFHTTPDataInterface(null).adpcm_decorder(block, 6, out[0], 8, 0, 0, 100));
		assertEquals(8, new WFMyPlayer(null).adpcm_decorder(block, 6, out[1], 8, 0, 0, 100));
		assertEquals(8, new WFHTTPTFDataInterface(null).adpcm_decorder(block, 6, out[2], 8, 0, 0, 100));
		for (byte[] pcm : out) {
			short[] got = new short[4];
			ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(got);
			assertArrayEquals(expected, got);
		}
		// at half volume each sample is halved, and the decoding goes on as at full volume
		short[] half = { 5, 6, -6, -4 };
		new WFHTTPDataInterface(null).adpcm_decorder(block, 6, out[0], 8, 0, 0, 50);
		new WFMyPlayer(null).adpcm_decorder(block, 6, out[1], 8, 0, 0, 50);
		new WFHTTPTFDataInterface(null).adpcm_decorder(block, 6, out[2], 8, 0, 0, 50);
		for (byte[] pcm : out) {
			short[] got = new short[4];
			ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(got);
			assertArrayEquals(half, got);
		}
	}

	@Test
	public void aviWrittenByTheRecorderReadsBackBlockByBlock() throws Exception {
		File f = new File(tmp.getRoot(), "IMG_0000.avi");
		WFMJPEGEncoder rec = new WFMJPEGEncoder();
		rec.setAviPathName(f.getPath());
		rec.setRecordeFrame(1);
		assertTrue(rec.onStartRecorde());
		byte[][] pcm = new byte[4][1024];
		// The written order is sound 0, a 10-byte picture, sound 1, an 11-byte picture, sound 2, a
		// 12-byte picture, sound 3: four sound blocks, each filled with its own index, and three
		// pictures.
		for (int i = 0; i < 4; i++) {
			Arrays.fill(pcm[i], (byte) i);
			rec.addAudioFrame(pcm[i], 1024);
			if (i < 3) rec.addVideoFrame(Arrays.copyOf(JPEG, JPEG.length + i), JPEG.length + i);
		}
		rec.onStopRecorde();
		assertFalse(rec.getRecoderStatus());

		AviProcessingService avi = new AviProcessingService(f.getPath());
		assertEquals(4, avi.getTotalSize());
		assertEquals(16, avi.getAudioIndexPerSeconds());
		assertArrayEquals(pcm[2], avi.getAudio(2));
		// A block's image is the latest picture written before its sound: none before block 0, 11
		// bytes before block 2 and 12 bytes before block 3.
		assertNull(avi.getImage(0));
		assertEquals(JPEG.length + 1, avi.getImage(2).length);
		assertEquals(JPEG.length + 2, avi.getImage(3).length);

		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			// The RIFF header (12 bytes), the hdrl LIST header (12) and the avih chunk header (8)
			// put the total frame count at byte 48; reverseBytes is needed because RIFF is
			// little-endian and readInt is big-endian.
			raf.seek(48);
			assertEquals(3, Integer.reverseBytes(raf.readInt()));  // avih total frames
			// idx1 is the last chunk: an 8-byte header, then 7 entries of 16 bytes, one for each
			// of the three pictures and four sound chunks.
			raf.seek(raf.length() - 7 * 16 - 8);
			byte[] idx = new byte[4];
			raf.readFully(idx);
			assertEquals("idx1", new String(idx));
			assertEquals(7 * 16, Integer.reverseBytes(raf.readInt()));
			raf.seek(4);
			// The RIFF size at byte 4 counts everything after its own 8-byte header.
			assertEquals(raf.length() - 8, Integer.reverseBytes(raf.readInt()));
		}
	}
}
