/*
 * Robolectric tests of joining the camera's hotspot from WFCameraActivity and of the live view
 * WFDisplayActivity, run against a Camera that Phone starts over a temporary card folder. setUp
 * boots the phone's Wi-Fi and starts the camera, and tearDown closes the live view if a test
 * opened it and stops the camera. open() builds and resumes the live view and calls
 * Phone.run(1500) so it can connect before any assertion. Tests read results through the camera's
 * recorded state (requests, led, pan, tilt), the bitmap posted to the surface and the files under
 * the save folder.
 */
package com.dorratra.wCAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.Camera;
import host.Phone;
import host.ShadowScreen;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** Joining the camera and the live view, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Gives each test a fresh directory, removed afterwards, which serves as the camera's card.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Camera cam;
	private WifiManager wm;
	private ActivityController<WFDisplayActivity> ctl;
	private WFDisplayActivity live;

	@Before
	public void setUp() throws Exception {
		wm = Phone.boot();
		// "1" is the argument cameraWithoutLedGetsTheBarWithoutLed swaps for "0", which leaves the
		// bar without the LED button.
		cam = Phone.startSavedCamera(tmp.newFolder("card"), "1");
	}

	@After
	public void tearDown() throws Exception {
		// Skipped when no test opened the live view, or when the test already destroyed it, as
		// lostCameraWhileRecordingStopsTheRecordingAndSaysSo does.
		if (ctl != null && !live.isDestroyed()) ctl.pause().stop().destroy();
		cam.stop();
	}

	private WFDisplayActivity open() {
		// setup() drives the activity through create, start and resume, so the view is showing
		// before Phone.run.
		ctl = Robolectric.buildActivity(WFDisplayActivity.class).setup();
		live = ctl.get();
		Phone.run(1500);
		return live;
	}

	private static File saved(String name) {
		// The same "dorratra" folder under external storage that MediaTest's setUp creates for
		// saved files.
		return new File(Environment.getExternalStorageDirectory().getPath() + "/dorratra/" + name);
	}

	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Gives the work the click posts a chance to run before the test reads its effect.
		Phone.run(50);
	}

	private void clickBar(int id) {
		live.findViewById(id).performClick();
	}

	@Test
	public void launcherJoinsTheHotspotWithTheSavedPasswordAndOpensTheLiveView() {
		prefs().edit().putString("LinkPwd", "secret99").commit();
		WFCameraActivity launcher = Robolectric.buildActivity(WFCameraActivity.class).setup().get();
		Phone.run(700);
		Phone.radio();
		WifiConfiguration joined = wm.getConfiguredNetworks().get(0);
		// WifiConfiguration holds a plain SSID and passphrase inside double quotes, so the quotes
		// show the saved values were used as given.
		assertEquals("\"wifi-cam-p2p\"", joined.SSID);
		assertEquals("\"secret99\"", joined.preSharedKey);
		assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		Phone.radio();
		Phone.run(1200);
		// getNextStartedActivity returns the intent of the next started activity, here the live
		// view opened after joining.
		assertEquals(WFDisplayActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void getNewDeviceFindsTheFirstSsidHoldingTheSavedName() {
		WFCameraActivity launcher = Robolectric.buildActivity(WFCameraActivity.class).create().get();
		// The second result matches because its SSID contains the default name "wifi-cam-p2p"; a
		// list with no such SSID, or an empty one, gives -1.
		assertEquals(1, launcher.getNewDevice(Arrays.asList(ShadowScanResult.newInstance("home", "a", "[WPA2]", -40, 2412),
				ShadowScanResult.newInstance("my-wifi-cam-p2p-2", "b", "", -40, 2412))));
		assertEquals(-1, launcher.getNewDevice(Arrays.asList(ShadowScanResult.newInstance("home", "a", "", -40, 2412))));
		assertEquals(-1, launcher.getNewDevice(Collections.emptyList()));
	}

	@Test
	public void linkTimeoutDialogOffersTheChangeSsidScreen() {
		WFCameraActivity launcher = Robolectric.buildActivity(WFCameraActivity.class).setup().get();
		Phone.run(700);
		// the hotspot is in range, but the join never completes: no CONNECTED broadcast
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Phone.run(100);
		// the 60 s of ticks leave the main thread free
		long start = System.nanoTime();
		// Moves the looper clock 61 s, just past a 60 s wait, without sleeping for real.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Under 10 s of real time shows the ticks are scheduled on the looper rather than slept on
		// the main thread.
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Link time out"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(WFSSIDChangeActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launcherSearchesOnceAndLeavesTheMainThreadFreeWhileTheRadioComesUp() {
		// closed before its search starts
		Robolectric.buildActivity(WFCameraActivity.class).setup().pause().stop().destroy();
		Phone.run(700);
		// The launcher destroyed before its search began must never show the search dialog.
		assertNull(ShadowDialog.getLatestDialog());
		ActivityController<WFCameraActivity> launcher = Robolectric.buildActivity(WFCameraActivity.class).setup();
		// With Wi-Fi off the launcher has to switch it on, which the check after Phone.run
		// confirms.
		wm.setWifiEnabled(false);
		long start = System.nanoTime();
		Phone.run(700);
		// The 3 s real-time bound shows the wait for the radio does not block the main thread.
		assertTrue(System.nanoTime() - start < 3_000_000_000L);
		assertTrue(wm.isWifiEnabled());
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search.isShowing());
		// Coming back from stop must not start a second search: the same dialog instance is still
		// the latest.
		launcher.pause().stop().restart().resume();
		Phone.run(700);
		assertSame(search, ShadowDialog.getLatestDialog());
		launcher.pause().stop().destroy();
	}

	@Test
	public void liveViewDrawsTheCameraPictureAndPlaysItsSoundUnderItsName() {
		int[] written = { 0 };
		// Adds up the bytes written to every AudioTrack, so any sound played by the live view
		// makes the count positive.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
		open();
		Phone.run(1000);
		Bitmap screen = ((ShadowScreen) Shadow.extract(live.findViewById(R.id.mysurfaceview))).getPosted();
		// the picture's top left corner, inside the 4:3 area in the middle of the screen
		int px = screen.getPixel(5, (screen.getHeight() - screen.getWidth() * 3 / 4) / 2 + 5);
		// Blue must exceed red by more than 40 at that pixel.
		assertTrue("camera's dark blue", (px & 0xFF) > ((px >> 16) & 0xFF) + 40);
		assertTrue(written[0] > 0);
		String title = ((TextView) live.findViewById(R.id.top_float_tv_title)).getText().toString();
		// The title begins with "wCAM_" followed by the camera's SSID.
		assertTrue(title, title.startsWith("wCAM_wifi-cam"));
		assertNotNull(live.findViewById(R.id.bottom_float_ledlight));
	}

	@Test
	public void liveViewComesBackAfterTheHomeKey() {
		int[] written = { 0 };
		open();
		WFDisplayView view = (WFDisplayView) live.findViewById(R.id.mysurfaceview);
		ViewGroup parent = (ViewGroup) view.getParent();
		int at = parent.indexOfChild(view);
		// Passes the home key straight to onKeyDown, as a dispatched home key would not reach it.
		live.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		// the surface goes with the screen, and comes back with it
		parent.removeView(view);
		Phone.run(500);
		parent.addView(view, at);
		// Keeps the last posted bitmap so the check below can require a newer one after the
		// surface returns.
		Bitmap before = ((ShadowScreen) Shadow.extract(view)).getPosted();
		// Added only after the surface is back, so the count holds just the sound played after the
		// return.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
		Phone.run(1000);
		assertTrue(((ShadowScreen) Shadow.extract(view)).getPosted() != before);
		assertTrue(written[0] > 0);
	}

	@Test
	public void stalledStreamIsReconnectedWithoutHoldingTheMainThread() {
		open();
		cam.stalled = true;
		// split gives one more piece than there are "avstream" requests, so comparing lengths
		// compares request counts.
		int seen = cam.requests.toString().split("avstream").length;
		// four watchdog ticks of 5 s without data
		long start = System.nanoTime();
		// 21 s covers four 5 s watchdog ticks with a second to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(System.nanoTime() - start < 3_000_000_000L);
		cam.stalled = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Polls for up to 8000 until a new stream request appears after the stall ends.
		assertTrue(Phone.until(() -> cam.requests.toString().split("avstream").length > seen, 8000));
	}

	@Test
	public void cameraWithoutLedGetsTheBarWithoutLed() throws Exception {
		// This camera, started with "0", lets the test check the bar built when the LED is absent.
		Camera noLed = Phone.startSavedCamera(tmp.newFolder("card0"), "0");
		open();
		assertNull(live.findViewById(R.id.bottom_float_ledlight));
		assertNotNull(live.findViewById(R.id.bottom_float_setting));
		noLed.stop();
	}

	@Test
	public void recordWritesAnAviOfTheFramesAndSoundReceived() {
		open();
		clickBar(R.id.bottom_float_record);
		Phone.run(2500);
		String shown = ((TextView) live.findViewById(R.id.record_time_disp)).getText().toString();
		// Either 2 or 3 seconds is accepted, allowing for timing around the 2500 run.
		assertTrue(shown, shown.matches("00:0[23]"));
		clickBar(R.id.bottom_float_record);
		assertFalse(live.findViewById(R.id.record_time_disp).isShown());
		AviProcessingService avi = new AviProcessingService(saved("IMG_0000.avi").getPath());
		// More than 15 sound blocks are expected from about 2.5 s of recording.
		assertTrue(avi.getTotalSize() > 15);
		byte[] last = avi.getImage(avi.getTotalSize() - 1);
		// The last block's picture decodes to the camera's 320-pixel-wide frame, so pictures reach
		// the file whole.
		assertEquals(320, BitmapFactory.decodeByteArray(last, 0, last.length).getWidth());
		// the phone's list shows it, and its player plays it to the end
		WFVideoListActivity list = Robolectric.buildActivity(WFVideoListActivity.class).setup().get();
		((ListView) list.findViewById(R.id.lv_video_list)).performItemClick(null, 0, 0);
		Activity player = Phone.follow();
		// The player finishes by itself once it reaches the last block; 10000 bounds the wait.
		assertTrue(Phone.until(player::isFinishing, 10000));
		// At the end the seek bar shows the total seconds, i.e. blocks divided by blocks per
		// second.
		assertEquals(avi.getTotalSeconds(), ((SeekBar) player.findViewById(R.id.seekBarTop)).getProgress());
		((WFMjpegPlayerActivity) player).onStop();
	}

	@Test
	public void photoSavesTheFrameOnScreen() {
		open();
		clickBar(R.id.bottom_float_camera);
		// No Phone.run is needed: the photo is on disk as soon as the click returns.
		Bitmap photo = BitmapFactory.decodeFile(saved("IMG_0000.jpg").getPath());
		assertEquals(320, photo.getWidth());
		assertEquals(240, photo.getHeight());
	}

	private static int iconColour(ImageButton b) {
		// Samples one pixel of the icon bitmap to tell which drawable the button shows.
		return ((BitmapDrawable) b.getDrawable()).getBitmap().getPixel(20, 20);
	}

	@Test
	public void ledButtonSwitchesTheCameraLedAndItsIconFollows() {
		open();
		ImageButton led = (ImageButton) live.findViewById(R.id.bottom_float_ledlight);
		int off = iconColour(led);
		led.performClick();
		assertTrue(cam.led);
		assertTrue(iconColour(led) != off);
		led.performClick();
		assertFalse(cam.led);
		assertEquals(off, iconColour(led));
		// a reply without a number leaves the icon as it is
		cam.answer = "OK";
		led.performClick();
		assertEquals(off, iconColour(led));
	}

	@Test
	public void zoomScalesThePictureAboutItsCentre() {
		open();
		WFDisplayView view = (WFDisplayView) live.findViewById(R.id.mysurfaceview);
		Rect full = view.getDefaultDisplay();
		// Half zoom should give half the default width about the same centre, e.g. 800 px wide
		// becomes 400 px.
		view.fZoomSize = 0.5f;
		view.updateViewDispPos();
		assertEquals(full.centerX(), view.dispRect.centerX());
		assertEquals(full.centerY(), view.dispRect.centerY());
		assertEquals(full.width() / 2, view.dispRect.width());
	}

	private static MotionEvent at(float x, float y) {
		// The fling velocities are passed as 0, so only these positions decide the result.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
	}

	@Test
	public void swipesMoveTheCameraMotor() {
		open();
		// A 100 px leftward swipe with 10 px of vertical drift moves the pan to -1.
		assertTrue(live.onFling(at(200, 100), at(100, 110), 0, 0));
		assertEquals(-1, cam.pan);
		assertTrue(live.onFling(at(100, 100), at(200, 90), 0, 0));
		assertTrue(live.onFling(at(100, 100), at(200, 90), 0, 0));
		assertEquals(1, cam.pan);
		// An upward swipe of 200 px sets tilt to -1, and one downward swipe below brings it back
		// to 0.
		assertTrue(live.onFling(at(100, 300), at(105, 100), 0, 0));
		assertEquals(-1, cam.tilt);
		assertTrue(live.onFling(at(100, 100), at(105, 300), 0, 0));
		assertEquals(0, cam.tilt);
		// A 10 by 5 px movement counts as no swipe and is not consumed.
		assertFalse(live.onFling(at(100, 100), at(110, 105), 0, 0));
	}

	@Test
	public void cameraSnapshotButtonSavesItsPicture() {
		open();
		// The camera's own snapshot button, not the app's, triggers this save.
		cam.pressSnapshot();
		assertTrue(Phone.until(saved("IMG_0000.jpg")::exists, 5000));
		// Lets the file finish being written before it is decoded.
		Phone.run(300);
		Bitmap photo = BitmapFactory.decodeFile(saved("IMG_0000.jpg").getPath());
		assertEquals(320, photo.getWidth());
	}

	@Test
	public void backThenShutDownStopsRecordingAndTheStream() {
		open();
		clickBar(R.id.bottom_float_record);
		Phone.run(1000);
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back only opens a confirmation dialog; the screen keeps running until the positive
		// button.
		assertFalse(live.isFinishing());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(((WFDisplayView) live.findViewById(R.id.mysurfaceview)).wfPlayer.getRecoderStatus());
		assertTrue(live.isFinishing());
		// The recording stopped by the shutdown still holds sound blocks.
		assertTrue(new AviProcessingService(saved("IMG_0000.avi").getPath()).getTotalSize() > 0);
		int seen = cam.requests.size();
		Phone.run(1500);
		// At most one more request may follow the close, so the stream has stopped.
		assertTrue(cam.requests.size() <= seen + 1);
	}

	@Test
	public void powerLaterKeepsTheStream() {
		open();
		live.findViewById(R.id.top_float_button_left).performClick();
		// The negative button of the power dialog must leave the live view running.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(live.isFinishing());
	}

	@Test
	public void lostCameraWhileRecordingStopsTheRecordingAndSaysSo() throws Exception {
		open();
		clickBar(R.id.bottom_float_record);
		Phone.run(500);
		// Stopping the camera mid-recording cuts the stream the recording reads from.
		cam.stop();
		assertTrue(Phone.until(() -> !((WFDisplayView) live.findViewById(R.id.mysurfaceview)).wfPlayer.getRecoderStatus(), 8000));
		// The user is told by this toast text that recording stopped.
		assertEquals("Stop Record", ShadowToast.getTextOfLatestToast());
		// closed, it leaves no thread of the stream waiting
		ctl.pause().stop().destroy();
		Phone.run(300);
		// no thread of the stream is left waiting
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			assertFalse(Arrays.toString(stack).contains("AnalyzeDataThread.threadWait"));
		}
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, and "user_info" is the preferences file the app reads its link
		// settings from.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
	}

	@Test
	public void resetPutsLinkAndAddressBackToDefaults() {
		prefs().edit().putString("LinkSSID", "other").putString("LinkPwd", "abcdefgh").commit();
		open();
		live.resetOnClick(null);
		click(DialogInterface.BUTTON_POSITIVE);
		// The first confirmation restores the default SSID and an empty password and address
		// default.
		assertEquals("wifi-cam-p2p", prefs().getString("LinkSSID", null));
		assertEquals("", prefs().getString("LinkPwd", null));
		assertEquals("192.168.11.1", prefs().getString("IPADDRESS", null));
		// A second confirmation closes the live view.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(live.isFinishing());
	}

	@Test
	public void menuItemZeroOpensTheChangeSsidScreen() {
		open();
		RoboMenu menu = new RoboMenu(live);
		live.onCreateOptionsMenu(menu);
		// Item id 0 of the options menu opens the SSID change screen.
		live.onOptionsItemSelected(menu.findItem(0));
		assertEquals(WFSSIDChangeActivity.class.getName(),
				shadowOf(live).getNextStartedActivity().getComponent().getClassName());
	}
}
