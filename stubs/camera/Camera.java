// Stand-in for the Wi-Fi camera, a device: a small HTTP server of JDK classes (see the class comment).
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi camera, a device that is not rebuilt here: a small HTTP server of JDK
 * classes that reads raw request lines and answers each request the app makes, in the reply form
 * the app parses. It keeps its own state (clock, LED, pan/tilt, levels, link SSID, setup), draws
 * its own pictures (its clock and pan/tilt position), sends a tone as IMA ADPCM, and plays the AVI
 * files of a folder that stands for its card.
 *
 * Run: java stubs/camera/Camera.java [address] [port] [card folder] [option]
 * (defaults 127.0.0.1 80 . 1; option "0" is a camera without LED). Each line typed on its input
 * presses its snapshot button.
 */
public class Camera {
	static final int SAMPLES = 512;                       // one ADPCM block, 64 ms at 8000 Hz
	static final long BLOCK_MS = SAMPLES * 1000L / 8000;
	static final int[] STEP = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
			45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
			337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
			1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
			8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
			32767 };
	static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	public final String option, address;
	public final File card;
	private final InetSocketAddress where;
	private ServerSocket server;

	public volatile boolean led;
	public volatile int pan, tilt;
	public volatile long clockOffset;
	public volatile String name = "wifi-cam", ssid = "wifi-cam-p2p", password = "12345678";
	public volatile String setup = "1=wifi-cam-p2p=3=2=0=12345678=0=6";
	public final int[] levels = new int[5];
	/** While set, the live stream keeps its connection and sends nothing. */
	public volatile boolean stalled;
	/** When set, the text that every text request is answered with. */
	public volatile String answer;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private boolean snapshotPressed;
	private long tonePhase;
	private String pictureKey;
	private byte[] picture;
	// the card file being played: its blocks of {jpeg, pcm}, position and pause
	private String playName;
	private List<byte[][]> playBlocks = new ArrayList<byte[][]>();
	private volatile int playPos;
	private volatile boolean playPaused;

	public Camera(String address, int port, File card, String option) throws IOException {
		where = new InetSocketAddress(InetAddress.getByName(address), port);
		this.address = address;
		this.card = card;
		this.option = option;
	}

	public static void main(String[] args) throws Exception {
		Camera cam = new Camera(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 80,
				new File(args.length > 2 ? args[2] : "."), args.length > 3 ? args[3] : "1").start();
		System.out.println("camera stand-in on " + cam.where + "; a line on the input presses its snapshot button");
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		while (in.readLine() != null) {
			cam.pressSnapshot();
			System.out.println("snapshot button pressed");
		}
		Thread.currentThread().join();
	}

	public Camera start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(where);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread h = new Thread(() -> serve(s), "camera-request");
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "camera");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
	}

	public synchronized void pressSnapshot() {
		snapshotPressed = true;
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			InputStream in = sock.getInputStream();
			String line = readLine(in), header;
			int length = 0;
			while ((header = readLine(in)) != null && !header.isEmpty()) {
				if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
			}
			in.readNBytes(length);
			if (line == null) return;
			requests.add(line);
			String target = line.split(" ")[1];
			int a = target.indexOf("action=");
			answer(sock.getOutputStream(), a < 0 ? "" : target.substring(a + 7));
		} catch (IOException | RuntimeException e) {
			// the app closed the connection
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') b.write(c);
		}
		return c == -1 && b.size() == 0 ? null : b.toString("ISO-8859-1");
	}

	private static String arg(String action, String key) {
		for (String p : action.split("&")) {
			if (p.startsWith(key + "=")) return p.substring(key.length() + 1);
		}
		return "";
	}

	private void answer(OutputStream out, String action) throws IOException {
		String cmd = action.split("&")[0];
		if (cmd.equals("avstream")) {
			streamLive(out);
		} else if (cmd.equals("snapshot") || cmd.equals("tutk_snapshot")) {
			reply(out, "image/jpeg", picture());
		} else if (cmd.equals("command")) {
			text(out, command(arg(action, "command")));
		} else if (cmd.equals("getnameofcam")) {
			text(out, "name=" + name);
		} else if (cmd.equals("GetCAMOPTION")) {
			text(out, "option=" + option);
		} else if (cmd.equals("TimeSetting")) {
			clockOffset = parseTime(arg(action, "Time")) - System.currentTimeMillis();
			text(out, "TimeSetting=0");
		} else if (cmd.equals("LevelSetting")) {
			levels[Integer.parseInt(arg(action, "Type"))] = Integer.parseInt(arg(action, "Level"));
			text(out, "LevelSetting=0");
		} else if (cmd.equals("GetP2PSSIDPWD")) {
			text(out, "SSID=" + ssid + "&appass=" + password + "&");
		} else if (cmd.equals("P2PSetting")) {
			ssid = URLDecoder.decode(arg(action, "SSID"), "UTF-8");
			password = URLDecoder.decode(arg(action, "appass"), "UTF-8");
			text(out, "P2PSetting=0");
		} else if (cmd.equals("writesetup")) {
			String c = URLDecoder.decode(action.substring(action.indexOf("command=") + 8), "UTF-8");
			if (c.equals("LoadSetup")) {
				text(out, "LoadSetup=" + setup);
			} else {
				setup = c.replaceAll("^<|>$", "");
				text(out, "writesetup=0");
			}
		} else if (cmd.equals("GetLocalAviList")) {
			text(out, aviList());
		} else if (cmd.startsWith("SetLocalAviPlay=<")) {
			String[] q = action.substring(17).replace(">", "").split("&");
			cardCommand(out, q[0], Integer.parseInt(q[1]), Integer.parseInt(q[2]));
		} else {
			reply(out, "404 Not Found", "text/plain", new byte[0]);
		}
	}

	private synchronized String command(String c) {
		switch (c) {
		case "Get_SnapshotRemote":
			String r = "Get_SnapshotRemote: " + (snapshotPressed ? 1 : 0);
			snapshotPressed = false;
			return r;
		case "Get_LEDStatus":
			return "Get_LEDStatus: " + (led ? 1 : 0);
		case "Set_LEDON":
		case "Set_LEDOFF":
			led = c.equals("Set_LEDON");
			return c + ": " + (led ? 1 : 0);
		case "Set_MotorLeft1Step":
			pan--;
			break;
		case "Set_MotorRight1Step":
			pan++;
			break;
		case "Set_MotorUp1Step":
			tilt--;
			break;
		case "Set_MotorDown1Step":
			tilt++;
			break;
		default:
			return c + ": unknown";
		}
		return c + ": " + pan + "," + tilt;
	}

	private static long parseTime(String t) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmm").parse(t).getTime();
		} catch (java.text.ParseException e) {
			return System.currentTimeMillis();
		}
	}

	private void text(OutputStream out, String body) throws IOException {
		reply(out, "text/plain", (answer != null ? answer : body).getBytes("ISO-8859-1"));
	}

	private static void reply(OutputStream out, String type, byte[] body) throws IOException {
		reply(out, "200 OK", type, body);
	}

	private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		b.write(body);
		out.write(b.toByteArray());
		out.flush();
	}

	/** The current picture: the camera's clock in segments and a dot at its pan/tilt position. */
	public synchronized byte[] picture() throws IOException {
		long now = System.currentTimeMillis() + clockOffset;
		String time = new SimpleDateFormat("HHmmss").format(new Date(now));
		String key = time + pan + "," + tilt + led;
		if (!key.equals(pictureKey)) {
			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(20, 40, 90));
			g.fillRect(0, 0, 320, 240);
			g.setColor(Color.WHITE);
			for (int i = 0; i < 6; i++) {
				digit(g, time.charAt(i) - '0', 22 + i * 46 + (i / 2) * 8, 20);
			}
			g.setColor(Color.GREEN);
			g.fillOval(Math.floorMod(150 + pan * 10, 300), Math.floorMod(150 + tilt * 10, 80) + 120, 20, 20);
			g.setColor(led ? Color.YELLOW : Color.DARK_GRAY);
			g.fillRect(290, 210, 20, 20);
			g.dispose();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", b);
			picture = b.toByteArray();
			pictureKey = key;
		}
		return picture;
	}

	private static void digit(Graphics2D g, int d, int x, int y) {
		// segments a b c d e f g of a seven-segment digit, 30 x 60
		int[] on = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		int[][] seg = { { 4, 0, 22, 5 }, { 26, 4, 5, 24 }, { 26, 32, 5, 24 }, { 4, 56, 22, 5 }, { 0, 32, 5, 24 },
				{ 0, 4, 5, 24 }, { 4, 28, 22, 5 } };
		for (int i = 0; i < 7; i++) {
			if ((on[d] >> i & 1) != 0) g.fillRect(x + seg[i][0], y + seg[i][1], seg[i][2], seg[i][3]);
		}
	}

	/** The next 64 ms of a 440 Hz tone. */
	private synchronized short[] tone() {
		short[] pcm = new short[SAMPLES];
		for (int i = 0; i < SAMPLES; i++) {
			pcm[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * tonePhase++ / 8000));
		}
		return pcm;
	}

	/**
	 * IMA ADPCM of one block as the app decodes it: a 4-byte header (predictor and step index,
	 * both starting at 0), then two samples a byte, high nibble first.
	 */
	static byte[] adpcm(short[] pcm) {
		byte[] out = new byte[4 + SAMPLES / 2];
		int pred = 0, index = 0;
		for (int i = 0; i < SAMPLES; i++) {
			int step = STEP[index], diff = pcm[i] - pred, code = 0, vpdiff = step >> 3;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
					vpdiff += step;
				}
			}
			pred = Math.max(-32768, Math.min(32767, (code & 8) != 0 ? pred - vpdiff : pred + vpdiff));
			index = Math.max(0, Math.min(88, index + INDEX[code]));
			out[4 + i / 2] |= (byte) (i % 2 == 0 ? code << 4 : code);
		}
		return out;
	}

	/** One frame of the app's framing: start flag, 16-byte header, JPEG, ADPCM block, end flag. */
	static byte[] packet(byte[] jpeg, byte[] adpcm, int mainIndex, int reserve1) {
		ByteBuffer b = ByteBuffer.allocate(4 + 16 + jpeg.length + adpcm.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { '\r', '\n', '\r', '\n' }).putInt(16 + jpeg.length).putInt(mainIndex).putInt(0).putInt(reserve1);
		b.put(jpeg).put(adpcm).put(new byte[] { '\r', '\n', '-', '-' });
		return b.array();
	}

	private static void streamHeader(OutputStream out) throws IOException {
		out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
	}

	/** Combined sound-and-picture frames at the pace of their sound, until the app hangs up. */
	private void streamLive(OutputStream out) throws IOException {
		streamHeader(out);
		long start = System.currentTimeMillis();
		for (int n = 0; server != null && !server.isClosed(); n++) {
			if (!stalled) out.write(packet(picture(), adpcm(tone()), n, 0));
			out.flush();
			pace(start + (n + 1) * BLOCK_MS);
		}
	}

	private static void pace(long until) {
		long wait = until - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** One line per AVI file of the card, as "ls -l" prints it. */
	private String aviList() {
		StringBuilder b = new StringBuilder();
		File[] files = card.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".avi"));
		if (files != null) {
			Arrays.sort(files);
			SimpleDateFormat f = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
			for (File file : files) {
				b.append("-rw-r--r--    1 ").append(file.length()).append(' ')
						.append(f.format(new Date(file.lastModified()))).append(" /mnt/sd/").append(file.getName()).append('\n');
			}
		}
		return b.toString();
	}

	/** SetLocalAviPlay=<name&code&arg>: 6 open, 0 stream, 1 pause, 2 resume, 4 seek, 7 delete. */
	private void cardCommand(OutputStream out, String file, int code, int value) throws IOException {
		File f = new File(card, file);
		switch (code) {
		case 6:
			List<byte[][]> blocks = readBlocks(f);
			if (blocks.isEmpty()) {
				text(out, "5&" + file);
				return;
			}
			synchronized (this) {
				playName = file;
				playBlocks = blocks;
				playPos = 0;
				playPaused = false;
			}
			text(out, "0&" + file + "&" + blocks.size() * BLOCK_MS / 1000 + "&" + (blocks.size() - 1));
			return;
		case 0:
			if (file.equals(playName)) {
				streamCard(out);
			} else {
				text(out, "4&" + file);
			}
			return;
		case 1:
		case 2:
			playPaused = code == 1;
			break;
		case 4:
			playPos = Math.max(0, Math.min(value, playBlocks.size() - 1));
			break;
		case 7:
			text(out, (f.delete() ? "0&" : "1&") + file);
			return;
		default:
			text(out, "3&" + file);
			return;
		}
		text(out, "0&" + file);
	}

	/**
	 * The file's own frames and sound in the live framing, reserve1 = type << 24 | block index:
	 * type 2 while playing, 0 once the file has ended.
	 */
	private void streamCard(OutputStream out) throws IOException {
		streamHeader(out);
		List<byte[][]> blocks = playBlocks;
		long next = System.currentTimeMillis();
		for (int n = 0; server != null && !server.isClosed(); n++) {
			if (playPaused) {
				pace(System.currentTimeMillis() + 20);
				next = System.currentTimeMillis();
				continue;
			}
			int pos = playPos;
			boolean ended = pos >= blocks.size();
			byte[][] block = blocks.get(ended ? blocks.size() - 1 : pos);
			short[] pcm = new short[SAMPLES];
			ByteBuffer.wrap(block[1]).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
			out.write(packet(block[0], adpcm(pcm), n, (ended ? 0 : 2) << 24 | Math.min(pos, blocks.size() - 1)));
			out.flush();
			if (!ended) playPos = pos + 1;
			next += BLOCK_MS;
			pace(next);
		}
	}

	/** An AVI's sound in blocks of 512 samples, each with the latest picture recorded before it. */
	static List<byte[][]> readBlocks(File f) {
		List<byte[][]> blocks = new ArrayList<byte[][]>();
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			byte[] jpeg = null;
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			byte[] riff = new byte[12];
			raf.readFully(riff);
			if (!new String(riff, 0, 4, "ISO-8859-1").equals("RIFF")) return blocks;
			long pos = 12;
			while (pos + 8 <= raf.length()) {
				raf.seek(pos);
				byte[] id = new byte[4];
				raf.readFully(id);
				long size = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
				String fourcc = new String(id, "ISO-8859-1");
				if (fourcc.equals("LIST")) {
					byte[] type = new byte[4];
					raf.readFully(type);
					if (new String(type, "ISO-8859-1").equals("movi")) {
						pos += 12;
						continue;
					}
				} else if (pos + 8 + size <= raf.length() && (fourcc.endsWith("dc") || fourcc.endsWith("wb"))) {
					byte[] data = new byte[(int) size];
					raf.readFully(data);
					if (fourcc.endsWith("dc")) {
						jpeg = data;
					} else if (jpeg != null) {
						pcm.write(data);
						byte[] all = pcm.toByteArray();
						int whole = all.length / (SAMPLES * 2) * SAMPLES * 2;
						for (int i = 0; i < whole; i += SAMPLES * 2) {
							blocks.add(new byte[][] { jpeg, Arrays.copyOfRange(all, i, i + SAMPLES * 2) });
						}
						pcm.reset();
						pcm.write(all, whole, all.length - whole);
					}
				}
				pos += 8 + size + (size & 1);
			}
		} catch (IOException e) {
			blocks.clear();
		}
		return blocks;
	}
}
