/*
 * Robolectric tests of the play lists, the AVI and card players, the photo and video viewer and
 * the device search. record() builds a real AVI through WFMJPEGEncoder with one picture and 1024
 * bytes of silence per block, which AviProcessingService reads back as one sound block each; at
 * 16000 bytes per second that rounds to 16 blocks per second. setUp starts the camera over a
 * temporary card folder and makes the phone's save folder. written collects every byte sent to any
 * AudioTrack for the whole test, so sound checks compare it before and after.
 */
package com.dorratra.wCAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.Camera;
import host.Phone;
import host.ShadowScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/** The play lists, the players and the device search, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Camera cam;
	private File card, saves;
	private ActivityController<? extends Activity> player;
	/**
	 * An array so the audio listener lambda can change the count.
	 */
	private final int[] written = { 0 };

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		card = tmp.newFolder("card");
		cam = Phone.startSavedCamera(card, "1");
		saves = new File(Environment.getExternalStorageDirectory(), "dorratra");
		saves.mkdirs();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
	}

	@After
	public void tearDown() throws Exception {
		// Only tests that open a player set this; the player is paused and stopped before the
		// camera goes.
		if (player != null) player.pause().stop();
		cam.stop();
	}

	/** A recording as the live view makes it: a picture and 1024 bytes of sound per block. */
	private File record(File f, int blocks) throws Exception {
		WFMJPEGEncoder rec = new WFMJPEGEncoder();
		rec.setAviPathName(f.getPath());
		assertTrue(rec.onStartRecorde());
		byte[] jpeg = cam.picture();
		for (int i = 0; i < blocks; i++) {
			// The picture goes first so every sound block has one; a block before any picture
			// would have no image.
			rec.addVideoFrame(jpeg, jpeg.length);
			rec.addAudioFrame(new byte[1024], 1024);
		}
		// Until this rewrite the RIFF size is 326 - 8 = 318, so a reader stops at byte 326 and
		// finds no blocks.
		rec.onStopRecorde();
		return f;
	}

	private File photo(String name) throws Exception {
		File f = new File(saves, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(cam.picture());
		}
		return f;
	}

	private static String started(Activity a) {
		// getNextStartedActivity consumes the intent, so successive calls see successive starts.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run(50);
	}

	private static boolean showsCameraPicture(View surface) {
		Bitmap screen = ((ShadowScreen) Shadow.extract(surface)).getPosted();
		// The probe sits 70 px higher than LiveViewTest's, inside the players' picture area.
		int px = screen.getPixel(5, (screen.getHeight() - screen.getWidth() * 3 / 4) / 2 - 70 + 5);
		// As in the live view test, blue must exceed red by more than 40.
		return (px & 0xFF) > ((px >> 16) & 0xFF) + 40;
	}

	@Test
	public void playListOpensThePhoneListOrTheCameraCard() {
		WFVideoPlayListActivity list = Robolectric.buildActivity(WFVideoPlayListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listViewSetting);
		lv.performItemClick(null, 0, 0);
		assertEquals(WFVideoListActivity.class.getName(), started(list));
		// Row 0 opens the phone's list and row 1 the camera card's list.
		lv.performItemClick(null, 1, 1);
		assertEquals(WFTFDisplayActivity.class.getName(), started(list));
	}

	@Test
	public void phoneListShowsPhotosWithThumbnailsThenVideosAndOpensThem() throws Exception {
		record(new File(saves, "IMG_0000.avi"), 2);
		photo("IMG_0001.jpg");
		WFVideoListActivity list = Robolectric.buildActivity(WFVideoListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lv_video_list);
		assertEquals(2, lv.getAdapter().getCount());
		View first = lv.getAdapter().getView(0, null, lv);
		// Photos come first, so the jpg is row 0 even though the avi was written earlier.
		assertEquals("IMG_0001.jpg", ((TextView) first.findViewById(R.id.tvtitle_video_list_cell)).getText().toString());
		// The thumbnail is scaled to 40 px wide.
		assertEquals(40, ((BitmapDrawable) first.findViewById(R.id.iv_video_list_cell).getBackground()).getBitmap().getWidth());
		lv.performItemClick(null, 0, 0);
		Intent photo = shadowOf(list).getNextStartedActivity();
		assertEquals(WFMediaDisplayActivity.class.getName(), photo.getComponent().getClassName());
		// Only the file name travels in "title"; WFMediaDisplayActivity joins it to the save
		// folder.
		assertEquals("IMG_0001.jpg", photo.getStringExtra("title"));
		lv.performItemClick(null, 1, 1);
		assertEquals(WFMjpegPlayerActivity.class.getName(), started(list));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		// The long press asks first; only the confirmation deletes the file and drops its row.
		confirm();
		assertFalse(new File(saves, "IMG_0000.avi").exists());
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void aviPlayerPlaysARecordingToItsEnd() throws Exception {
		record(new File(saves, "IMG_0002.avi"), 40);
		player = Robolectric.buildActivity(WFMjpegPlayerActivity.class, new Intent().putExtra("title", "IMG_0002.avi")).setup();
		Activity avi = player.get();
		SeekBar seek = (SeekBar) avi.findViewById(R.id.seekBarTop);
		// 40 blocks at 16 per second gives 2 seconds in integer division.
		assertEquals(40 / 16, seek.getMax());
		Phone.run(1000);
		assertTrue(showsCameraPicture(avi.findViewById(R.id.SurfaceView)));
		assertTrue(Phone.until(avi::isFinishing, 8000));
		// Exactly 40 blocks of 1024 bytes: each block's sound is played once and none twice.
		assertEquals(40 * 1024, written[0]);
		assertEquals(2, seek.getProgress());
	}

	@Test
	public void aviPlayerPausesAndSkipsFiveSeconds() throws Exception {
		record(new File(saves, "IMG_0002.avi"), 200);
		player = Robolectric.buildActivity(WFMjpegPlayerActivity.class, new Intent().putExtra("title", "IMG_0002.avi")).setup();
		Activity avi = player.get();
		Phone.run(300);
		// The middle button pauses, so the next 500 must add no sound.
		avi.findViewById(R.id.bottom_float_middle).performClick();
		Phone.run(200);
		int paused = written[0];
		Phone.run(500);
		assertEquals(paused, written[0]);
		avi.findViewById(R.id.bottom_float_next).performClick();
		Phone.run(100);
		SeekBar seek = (SeekBar) avi.findViewById(R.id.seekBarTop);
		// Next skips at least 5 seconds ahead.
		assertTrue("" + seek.getProgress(), seek.getProgress() >= 5);
		avi.findViewById(R.id.bottom_float_pre).performClick();
		Phone.run(100);
		// Previous goes back 5 seconds, which from about 5 leaves at most 1.
		assertTrue("" + seek.getProgress(), seek.getProgress() <= 1);
		assertTrue(written[0] > paused);
	}

	@Test
	public void mediaViewerShowsAPhotoOrPlaysAnMp4() throws Exception {
		photo("IMG_0001.jpg");
		Activity view = Robolectric.buildActivity(WFMediaDisplayActivity.class, new Intent().putExtra("title", "IMG_0001.jpg")).setup().get();
		assertEquals(320, ((BitmapDrawable) ((android.widget.ImageView) view.findViewById(R.id.media_image)).getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, view.findViewById(R.id.media_video).getVisibility());
		// An empty file is enough, as only which view is visible is checked.
		new File(saves, "clip.mp4").createNewFile();
		view = Robolectric.buildActivity(WFMediaDisplayActivity.class, new Intent().putExtra("title", "clip.mp4")).setup().get();
		assertEquals(View.VISIBLE, view.findViewById(R.id.media_video).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.media_image).getVisibility());
	}

	private String cardRow(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void cardListShowsTheCameraFilesAndPlaysOne() throws Exception {
		// Placed in the card folder, so the camera lists it rather than the phone.
		record(new File(card, "rec.avi"), 40);
		WFTFDisplayActivity list = Robolectric.buildActivity(WFTFDisplayActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lv_tf_display);
		assertEquals("rec.avi", cardRow(lv, 0, R.id.tv_tf_display_item));
		lv.performItemClick(null, 0, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(WFTFMyPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(cam.address, play.getStringExtra("HostIP"));
		assertEquals("rec.avi", play.getStringExtra("Filename"));
		// 40 blocks give indexes 0 to 39, so the last index is passed, not the count.
		assertEquals("39", play.getStringExtra("MaxAudioIndex"));
	}

	@Test
	public void cardListShowsDateAndSizeAndDeletesOnLongPress() throws Exception {
		long[] sizes = { 500, 12345, 1234567, 2500000 };
		// shown[i] is the text expected for sizes[i]; K and M step by 1000 here (12345 gives
		// 12.34K) and 500 bytes still shows 1.0K.
		String[] shown = { "1.0K", "12.34K", "1.23M", "2.5M" };
		long when = new SimpleDateFormat("yyyyMMddHHmm").parse("202603151230").getTime();
		for (int i = 0; i < sizes.length; i++) {
			File f = new File(card, i + ".avi");
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
				raf.setLength(sizes[i]);
			}
			f.setLastModified(when);
		}
		WFTFDisplayActivity list = Robolectric.buildActivity(WFTFDisplayActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lv_tf_display);
		for (int i = 0; i < sizes.length; i++) {
			// Each row shows month-day hour:minute, two spaces, then the size.
			assertEquals("03-15 12:30  " + shown[i], cardRow(lv, i, R.id.tv_tf_display_item2));
		}
		lv.performItemClick(null, 0, 0);
		// These zero-filled files start no player when clicked.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		confirm();
		assertFalse(new File(card, "1.avi").exists());
		assertEquals(3, lv.getAdapter().getCount());
		// After deleting "1.avi" the rows shift up, so row 1 is now "2.avi".
		assertEquals("2.avi", cardRow(lv, 1, R.id.tv_tf_display_item));
		// a header and a blank line make no rows
		cam.answer = "total 8\n\n-rw-r--r--    1 500 Mar 15 12:30 /mnt/sd/a.avi\n";
		list = Robolectric.buildActivity(WFTFDisplayActivity.class).setup().get();
		lv = (ListView) list.findViewById(R.id.lv_tf_display);
		// Only the line naming a file becomes a row.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("03-15 12:30  1.0K", cardRow(lv, 0, R.id.tv_tf_display_item2));
	}

	private Activity playFromCard(int blocks) throws Exception {
		// Records on the card, then follows the first row's intent into WFTFMyPlayer.
		record(new File(card, "rec.avi"), blocks);
		WFTFDisplayActivity list = Robolectric.buildActivity(WFTFDisplayActivity.class).setup().get();
		((ListView) list.findViewById(R.id.lv_tf_display)).performItemClick(null, 0, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		player = Robolectric.buildActivity(WFTFMyPlayer.class, play).setup();
		return player.get();
	}

	@Test
	public void cardPlayerPlaysTheFileUntilTheStreamEnds() throws Exception {
		Activity tf = playFromCard(64);
		SeekBar seek = (SeekBar) tf.findViewById(R.id.seekBarTop);
		// 64 blocks give a last index of 63, and 63 / 16 + 1 = 4 steps on the bar.
		assertEquals(63 / 16 + 1, seek.getMax());
		Phone.run(1500);
		assertTrue(showsCameraPicture(tf.findViewById(R.id.SurfaceView)));
		assertTrue(seek.getProgress() >= 1);
		assertTrue(Phone.until(tf::isFinishing, 10000));
		// At least 50 of the 64 blocks' sound must arrive, allowing a few lost at the ends.
		assertTrue(written[0] >= 50 * 1024);
		assertEquals(seek.getMax(), seek.getProgress());
	}

	@Test
	public void cardPlayerPausesResumesAndSeeks() throws Exception {
		Activity tf = playFromCard(200);
		Phone.run(500);
		View middle = tf.findViewById(R.id.bottom_float_middle);
		middle.performClick();
		// Pausing sends mode 1 for the file, "&1&0".
		assertTrue(cam.requests.toString().contains("rec.avi&1&0>"));
		Phone.run(300);
		int paused = written[0];
		Phone.run(500);
		// Up to two 1024-byte blocks may still play after the pause request.
		assertTrue(written[0] - paused <= 2048);
		middle.performClick();
		// Resuming sends mode 2.
		assertTrue(cam.requests.toString().contains("rec.avi&2&0>"));
		tf.findViewById(R.id.bottom_float_next).performClick();
		// Next asks for block 80 or 96: five seconds at 16 blocks per second from second 0 or 1.
		assertTrue(cam.requests.toString(), cam.requests.toString().matches(".*rec\\.avi&4&(80|96)>.*"));
		Phone.run(500);
		assertTrue(((SeekBar) tf.findViewById(R.id.seekBarTop)).getProgress() >= 5);
	}

	@Test
	public void deviceSearchFindsTheCameraAndSelectsIt() throws Exception {
		Camera onSubnet = Phone.startCamera(card, "1");
		ActivityController<WFSearchDeviceActivity> c = Robolectric.buildActivity(WFSearchDeviceActivity.class).setup();
		WFSearchDeviceActivity search = c.get();
		// Waits up to 5000 for the first answer from the subnet.
		Phone.until(() -> search.lvData.size() > 0, 5000);
		// Destroyed before the checks, so the search stops adding rows.
		c.destroy();
		onSubnet.stop();
		assertEquals(1, search.lvData.size());
		assertEquals(Phone.CAMERA_IP, search.lvData.get(0).get("ipaddress"));
		search.lvDevices.performItemClick(null, 0, 0);
		// Selecting a found device saves its address as IPADDRESS, where the other screens read
		// it.
		assertEquals(Phone.CAMERA_IP, RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).getString("IPADDRESS", ""));
		assertNotNull(search.lvAdapter.getView(0, null, search.lvDevices));
	}
}
