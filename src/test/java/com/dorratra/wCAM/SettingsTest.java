/*
 * Drives the app's setting screens under Robolectric against a Camera HTTP server set up before
 * each test, then checks what reached the camera: its request log, its levels, its SSID and
 * password, and its setup string, along with the app's saved preferences and toasts. Each test
 * builds a settings list or CAM setting activity, edits its widgets and clicks the right-hand or
 * save button. Some tests stop the camera partway through to check the failure toast; closing an
 * already closed ServerSocket in tearDown has no effect.
 */
package com.dorratra.wCAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TimePicker;

import camera.Camera;
import host.Phone;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The setting screens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Holds the folder handed to the camera as its card; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Camera cam;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		// Every test reads this camera's fields, so each starts from its defaults, such as the
		// SSID wifi-cam-p2p that the refusal test relies on.
		cam = Phone.startSavedCamera(tmp.newFolder("card"), "1");
	}

	@After
	public void tearDown() throws Exception {
		cam.stop();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; the screens under test write LinkSSID, LinkPwd and
		// WIFI_SSID into this same user_info file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
	}

	/** Taps row i of the settings list and opens the screen it asks for. */
	private static Activity openSetting(int row) {
		// A null clicked view is enough, because the list's click handler works from the position
		// and id, both set to the row.
		WFNewSettingActivity list = Robolectric.buildActivity(WFNewSettingActivity.class).setup().get();
		((ListView) list.findViewById(R.id.listViewSetting)).performItemClick(null, row, row);
		return Phone.follow();
	}

	@Test
	public void settingsListOpensEachSettingScreenWithItsKey() {
		WFNewSettingActivity list = Robolectric.buildActivity(WFNewSettingActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listViewSetting);
		// Row 0 is date and time, rows 1 to 4 share the level screen and row 5 is the SSID screen;
		// each row's index also travels as valueKey.
		Class<?>[] screens = { WFTimeSettingActivity.class, WFLevelSettingActivity.class, WFLevelSettingActivity.class,
				WFLevelSettingActivity.class, WFLevelSettingActivity.class, WFSSIDChangeActivity.class };
		assertEquals(screens.length, lv.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			lv.performItemClick(null, i, i);
			// getNextStartedActivity consumes the recorded intent, so each loop pass sees only the
			// intent its own click started.
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(i, next.getExtras().getInt("valueKey"));
		}
	}

	@Test
	public void timeSettingSendsTheChosenDateAndTimeToTheCamera() throws Exception {
		Activity time = openSetting(WFNewSettingActivity.DATETIME);
		((DatePicker) time.findViewById(R.id.dPicker)).updateDate(2024, 2, 5);
		TimePicker tp = (TimePicker) time.findViewById(R.id.tPicker);
		tp.setCurrentHour(9);
		tp.setCurrentMinute(7);
		time.findViewById(R.id.setting_button_right).performClick();
		assertTrue(cam.requests.toString(), cam.requests.toString().contains("TimeSetting&Time=202403050907&"));
		long set = new SimpleDateFormat("yyyyMMddHHmm").parse("202403050907").getTime();
		// The camera stores the sent time as clockOffset from its own clock, so now plus the
		// offset lands on the chosen minute; 5 seconds covers the time between the request and
		// this line.
		assertTrue(Math.abs(System.currentTimeMillis() + cam.clockOffset - set) < 5000);
		assertTrue(time.isFinishing());
		// a camera out of reach: the screen says so
		cam.stop();
		time = openSetting(WFNewSettingActivity.DATETIME);
		time.findViewById(R.id.setting_button_right).performClick();
		assertEquals("Set time failed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void levelSettingSendsTheChosenLevel() {
		Activity level = openSetting(WFNewSettingActivity.LIGHTNESS);
		((SeekBar) level.findViewById(R.id.level_seekbar)).setProgress(7);
		level.findViewById(R.id.setting_button_right).performClick();
		// The camera files each LevelSetting under its Type, here the row index LIGHTNESS, so
		// progress 7 must arrive unchanged.
		assertEquals(7, cam.levels[WFNewSettingActivity.LIGHTNESS]);
		assertEquals(Activity.RESULT_OK, shadowOf(level).getResultCode());
		assertTrue(level.isFinishing());
	}

	@Test
	public void frequencyLevelIs50Or60Hz() {
		Activity level = openSetting(WFNewSettingActivity.FREQUENCY);
		SeekBar bar = (SeekBar) level.findViewById(R.id.level_seekbar);
		// A bar with max 1 has two positions, and progress 1 must reach the camera as 60.
		assertEquals(1, bar.getMax());
		bar.setProgress(1);
		level.findViewById(R.id.setting_button_right).performClick();
		assertEquals(60, cam.levels[WFNewSettingActivity.FREQUENCY]);
	}

	@Test
	public void ssidChangeShowsTheCameraLinkAndSavesTheNewOne() {
		// a reply longer than one read of 50 bytes
		cam.ssid = "wifi-cam-p2p-in-the-back-garden";
		cam.password = "a-password-of-24-letters";
		Activity change = openSetting(WFNewSettingActivity.CAMERANAME);
		EditText ssid = (EditText) change.findViewById(R.id.edtSSID);
		EditText pwd = (EditText) change.findViewById(R.id.edtPassword);
		// The reply is 69 bytes: SSID= plus 31, &appass= plus 24, and a closing &. Both fields
		// come out whole only if the screen keeps reading.
		assertEquals("wifi-cam-p2p-in-the-back-garden", ssid.getText().toString());
		assertEquals("a-password-of-24-letters", pwd.getText().toString());
		// The space, & and # reach the camera intact only if the app URL-encodes them, because the
		// camera splits arguments on & before URL-decoding each one.
		ssid.setText("garage cam&2");
		pwd.setText("abc#defg h");
		change.findViewById(R.id.setting_button_right).performClick();
		assertEquals("garage cam&2", cam.ssid);
		assertEquals("abc#defg h", cam.password);
		assertEquals("garage cam&2", prefs().getString("LinkSSID", null));
		assertEquals("abc#defg h", prefs().getString("LinkPwd", null));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ssidChangeRefusesTheSameSsidAShortPasswordAndEmptyValues() throws Exception {
		Activity change = openSetting(WFNewSettingActivity.CAMERANAME);
		EditText ssid = (EditText) change.findViewById(R.id.edtSSID);
		EditText pwd = (EditText) change.findViewById(R.id.edtPassword);
		// Each row is SSID, password and expected toast. wifi-cam-p2p is the camera's current
		// SSID, five letters are too few while eight pass, and an empty field of either kind gets
		// the same message.
		String[][] refused = { { "wifi-cam-p2p", "abcdefgh", "Enter the same SSID are not allowed." },
				{ "garage-cam", "short", "Enter Password need more than 8 characters." },
				{ "garage-cam", "", "Null value are not allowed. " }, { "", "abcdefgh", "Null value are not allowed. " } };
		for (String[] r : refused) {
			ssid.setText(r[0]);
			pwd.setText(r[1]);
			change.findViewById(R.id.setting_button_right).performClick();
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
		}
		// No refused entry may change the camera or the saved link.
		assertEquals("wifi-cam-p2p", cam.ssid);
		assertFalse(prefs().contains("LinkSSID"));
		// a camera out of reach keeps the saved link as it is
		cam.stop();
		// These values pass every check above, so the toast can only come from the failed request.
		ssid.setText("garage-cam");
		pwd.setText("abcdefgh");
		change.findViewById(R.id.setting_button_right).performClick();
		assertEquals("Set SSID failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("LinkSSID"));
	}

	/** Row i of the CAM setting list, as the list would show it. */
	private static android.view.View row(WFSettingActivity s, int i) {
		// Each call inflates a new row; the save tests show that edits made on one such row are
		// seen by the save button of another.
		return s.lvAdapter.getView(i, null, s.lvSetting);
	}

	@Test
	public void camSettingLoadsTheSetupAndSavesTheEditedOne() {
		// Fields split on '=': field 2 is the SSID, field 4 the encryption (2 checks WPA) and
		// field 6 the password, shown in rows 1, 2 and 3. Row 10 holds the save button.
		cam.setup = "1=mycam=3=2=0=password1=0=6";
		WFSettingActivity s = Robolectric.buildActivity(WFSettingActivity.class).setup().get();
		EditText ssid = (EditText) row(s, 1).findViewById(R.id.item_setting_et_content);
		assertEquals("mycam", ssid.getText().toString());
		assertTrue(((RadioButton) row(s, 2).findViewById(R.id.item_setting_rb_wpa)).isChecked());
		assertEquals("password1", ((EditText) row(s, 3).findViewById(R.id.item_setting_et_content)).getText().toString());
		ssid.setText("your cam&1");
		row(s, 10).findViewById(R.id.item_setting_but_save).performClick();
		// The whole setup is written back with only the SSID changed; the camera strips the angle
		// brackets and URL-decodes it.
		assertEquals("1=your cam&1=3=2=0=password1=0=6", cam.setup);
		assertEquals("your cam&1", prefs().getString("WIFI_SSID", null));
	}

	@Test
	public void camSettingSavesNoEncryptionAndRefusesAShortPassword() {
		cam.setup = "1=mycam=3=2=0=password1=0=6";
		WFSettingActivity s = Robolectric.buildActivity(WFSettingActivity.class).setup().get();
		((EditText) row(s, 3).findViewById(R.id.item_setting_et_content)).setText("short");
		Button save = (Button) row(s, 10).findViewById(R.id.item_setting_but_save);
		save.performClick();
		// password1 passed validation but five letters do not, so the save is refused and the
		// setup stays as loaded.
		assertEquals("Validate Password is failed!", ShadowToast.getTextOfLatestToast());
		assertEquals("1=mycam=3=2=0=password1=0=6", cam.setup);
		((RadioButton) row(s, 2).findViewById(R.id.item_setting_rb_none)).setChecked(true);
		save.performClick();
		// With no encryption, field 4 becomes 0 and the password field is left empty, so the short
		// password no longer blocks saving.
		assertEquals("1=mycam=3=0=0==0=6", cam.setup);
	}

	@Test
	public void camSettingMoreSettingsOpensTheSettingsList() {
		// a reply that is not a whole setup
		cam.setup = "1=mycam";
		WFSettingActivity s = Robolectric.buildActivity(WFSettingActivity.class).setup().get();
		// Row 5 must still open the list even though the partial reply filled none of the later
		// fields.
		s.lvSetting.performItemClick(null, 5, 5);
		assertEquals(WFNewSettingActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
