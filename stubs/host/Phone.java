// The start: the host's part of running the app under Robolectric, shared with the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import camera.Camera;
import com.dorratra.wCAM.R;
import com.dorratra.wCAM.WFCameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: runs the app under Robolectric as a phone would, doing only the host's part (the
 * camera stand-in on loopback, storage mounted, Wi-Fi with the camera's hotspot in range, what the
 * radio sends, the speaker's pace, each activity the app asks for). Run it with
 * "mvn test -Dtest=Phone"; the default test run leaves it out. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	public static final String HOTSPOT = "wifi-cam-p2p";
	/** The phone's address: the camera is ".1" on its subnet. */
	public static final String PHONE_IP = "127.0.0.2";
	public static final String CAMERA_IP = "127.0.0.1";

	/** Storage mounted, Wi-Fi on with the hotspot in range, the phone on the camera's subnet. */
	public static WifiManager boot() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		ScanResult hotspot = ShadowScanResult.newInstance(HOTSPOT, "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2437);
		shadowOf(wm).setScanResults(Collections.singletonList(hotspot));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
		shadowOf(wm).setConnectionInfo(info);
		// the speaker takes sound at its own pace: 8000 samples of 2 bytes a second
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sleep(data.length / 16));
		return wm;
	}

	private static int nextCamera = 10;

	/** The camera on ".1" of the phone's subnet, as the app finds it. */
	public static Camera startCamera(File card, String option) throws Exception {
		card.mkdirs();
		return new Camera(CAMERA_IP, 80, card, option).start();
	}

	/**
	 * A camera on an address of its own (127.0.0.10 and up), saved as the app's IPADDRESS, so that
	 * what an earlier run left behind does not reach it.
	 */
	public static Camera startSavedCamera(File card, String option) throws Exception {
		card.mkdirs();
		Camera cam = new Camera("127.0.0." + nextCamera++, 80, card, option).start();
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putString("IPADDRESS", cam.address).commit();
		return cam;
	}

	/** What the radio sends: scan results, then, once the app has enabled a network, connected. */
	public static void radio() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		run(100);
		if (shadowOf(wm).getLastEnabledNetwork() != null) {
			shadowOf(wm.getConnectionInfo()).setSSID(HOTSPOT);
			NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
			run(100);
		}
	}

	/** Lets the app's threads and its main looper run for about ms of real time. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs as run() does until done holds, for ms at the most; says whether it held. */
	public static boolean until(java.util.function.BooleanSupplier done, long ms) {
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
			run(50);
		}
		return done.getAsBoolean();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Starts the activity that the app last asked for, as the system would; null if none. */
	public static Activity follow() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) return null;
		try {
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void start() throws Exception {
		boot();
		Camera cam = startCamera(new File("target/card"), "1");
		Activity screen = Robolectric.buildActivity(WFCameraActivity.class).setup().get();
		System.out.println("launched " + screen.getLocalClassName());
		run(1000);
		for (int i = 0; i < 20 && screen.getLocalClassName().equals("WFCameraActivity"); i++) {
			radio();
			run(500);
			Activity next = follow();
			if (next != null) screen = next;
		}
		System.out.println("now showing " + screen.getLocalClassName());
		run(5000);
		TextView tv = (TextView) screen.findViewById(R.id.top_float_tv_title);
		System.out.println("title: " + (tv == null ? "(none)" : tv.getText().toString().trim()));
		System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", last: " + ShadowToast.getTextOfLatestToast());
		System.out.println("camera saw " + cam.requests.size() + " requests, e.g. " + cam.requests.subList(0, Math.min(6, cam.requests.size())));
		Bitmap picture = ShadowScreen.lastPosted;
		if (picture != null) {
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen written to target/screen.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");
		}
		screen.finish();
		cam.stop();
	}
}
