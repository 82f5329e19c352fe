/*
 * Plays a recorded clip from external storage, with sound and pictures taken from the same file by
 * a shared index. AviProcessingService is opened on a path built from the "title" extra and gives
 * the total index count, the indices per second, the length in seconds, and audio and image data
 * by index. AudioThread writes one audio block per index to an 8 kHz mono AudioTrack and advances
 * audioIndex, and a Handler updates the seek bar on the UI thread. ImageThread wakes every 100 ms,
 * decodes the image at the current index and draws it into dispRect on the SurfaceView. Floating
 * top and bottom bars over the surface give seek, five-second rewind and forward, pause and
 * volume, and a tap on the surface hides or shows them; playback starts in surfaceCreated and is
 * torn down in onStop.
 */
package com.dorratra.wCAM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class WFMjpegPlayerActivity extends Activity implements View.OnClickListener
{
	private SurfaceHolder holder = null;
	private SurfaceView cameraView = null;
	private ImageThread imageThread = null;
	private AudioThread audioThread = null;

	/**
	 * Playback position counted in audio blocks, shared by both threads and the seek handlers; one
	 * second is intAudioIndexPerSeconds blocks.
	 */
	private int audioIndex = 0;
	/**
	 * Index of the last frame drawn; ImageThread draws only when audioIndex is above it, and the
	 * start value of -1 lets index 0 draw on the first pass.
	 */
	private int prevImgIndex = -1;
	/**
	 * Converts between seek-bar seconds and indices: second = audioIndex /
	 * intAudioIndexPerSeconds.
	 */
	private int intAudioIndexPerSeconds = 0;
	private int intTotalSeconds = 0;

	/**
	 * Counts image requests; used only in log output.
	 */
	int dataImg = 0;
	// Video width and height set (default is 640 * 480)
	static final int DEFAULT_DISPLAY_WIDTH = 640;
	static final int DEFAULT_DISPLAY_HEIGHT = 480;
	/**
	 * Target area on the surface for every frame; recomputed by getDefaultDisplay when the bars
	 * are toggled or the configuration changes.
	 */
	private Rect dispRect = null;

	/**
	 * Total number of indices; once audioIndex reaches it, the audio thread stops writing and the
	 * image thread finishes the activity.
	 */
	int videoSize = 0;
	/**
	 * Read by both threads: while true the audio thread stops advancing audioIndex and the image
	 * thread redraws the last frame.
	 */
	private boolean bPause = false;
	/**
	 * True while the bars are hidden; makes getDefaultDisplay give a taller portrait rectangle.
	 */
	private boolean bInvisible = false;
	/**
	 * Set by the image thread when playback reaches the end, so onDestroy shows the finish toast.
	 */
	private boolean bToastShow = false;

	// Control variables associated with Audio data
	private AudioTrack trackplayer = null;
	private AudioManager audioManager = null;
	int minBufSize = 0;

	private AviProcessingService aviProcessingService;

	// Floating Bar parameters
	private LinearLayout llTop = null;
	private LinearLayout llBottom = null;

	private ImageButton m_ImageButton = null;

	private TextView m_TextView_Begin = null;
	private TextView m_TextView_Length = null;
	private SeekBar m_SeekBarTop = null;
	private SeekBar m_SeekBarBottom = null;
	private ImageButton button_pre = null;
	private ImageButton button_middle = null;
	private ImageButton button_next = null;

	/**
	 * Serial changes come from the audio thread's normal advance, random ones from seeks and
	 * jumps; both refresh the position display the same way.
	 */
	private static final int SEEKBAR_SERIAL_CHANGE = 0;
	private static final int SEEKBAR_RANDOM_CHANGE = 1;

	private static final String TAG = "WFMjpegPlayerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sd_display);

		cameraView = (SurfaceView) findViewById(R.id.SurfaceView);
		cameraView.setOnClickListener(this);

		Intent i = getIntent();
		String strName = i.getStringExtra("title");

		// The path is a plain concatenation, so the save_path resource has to supply any
		// separators around the title.
		aviProcessingService = new AviProcessingService(Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.save_path) + strName);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		dispRect = getDefaultDisplay();

		// Read before the bars are built, since the top bar shows intTotalSeconds and
		// letSeekBarChange divides by intAudioIndexPerSeconds.
		videoSize = aviProcessingService.getTotalSize();
		intAudioIndexPerSeconds = aviProcessingService.getAudioIndexPerSeconds();
		intTotalSeconds = aviProcessingService.getTotalSeconds();
		Log.d(TAG, "videoSize =" + videoSize);

		onCreateFloatTopLayout();
		onCreateFloatBottomLayout();

		holder = cameraView.getHolder();
		// Nothing plays until SurfaceListener.surfaceCreated runs.
		holder.addCallback(new SurfaceListener());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.d(TAG, "=== onRestart");
		// Rebuilds the track and any thread that onStop cleared; threads still present are left as
		// they are.
		onInitMusic();
		if (imageThread == null)
		{
			imageThread = new ImageThread();
			imageThread.start();
		}
		if (audioThread == null)
		{
			audioThread = new AudioThread();
			audioThread.start();
		}
		if (trackplayer != null)
		{
			trackplayer.play();
		}
	}

	protected void onStop()
	{
		Log.d(TAG, "=== onStop");

		// The threads are only signalled and leave at their next loop check; nulling the fields
		// lets onRestart and surfaceCreated start new ones.
		if (imageThread != null)
		{
			imageThread.bRunning = false;
			imageThread = null;
		}
		if (audioThread != null)
		{
			audioThread.bRunning = false;
			audioThread = null;
		}

		// Released after the audio thread is signalled; that thread checks bRunning under the
		// activity lock before making a new track.
		onStopMusic();
		super.onStop();
		finish();
	}

	protected void onDestroy()
	{
		aviProcessingService = null;
		Log.d(TAG, "=== onDestroy()");
		// bToastShow is set only when the image thread reached the end of the clip.
		if (bToastShow)
		{
			Toast toast = Toast
					.makeText(
							WFMjpegPlayerActivity.this,
							"The Video play finished!!!", Toast.LENGTH_SHORT);
			toast.show();
		}
		super.onDestroy();
	}

	// Audio Data Initailzation
	public synchronized void onInitMusic()
	{
		// Synchronized on the activity, the same lock as onPlayMusic, onStopMusic and
		// AudioThread's block, so the track isn't swapped during a write. Any existing track is
		// stopped and released first.
		Log.d(TAG, "onInitMusic()");

		if (trackplayer != null)
		{
			onStopMusic();
		}

		// 16-bit mono PCM at 8000 Hz in stream mode with the smallest buffer the platform reports;
		// a blocking stream write paces the audio thread to the playback rate.
		minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
	}

	public synchronized void onPlayMusic(byte[] data)
	{
		// Null data or no track means nothing is written, but AudioThread still advances the
		// index.
		if (data != null && trackplayer != null)
		{
			if (trackplayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				trackplayer.write(data, 0, data.length);
			}
		}
	}

	private synchronized void onStopMusic()
	{
		// Nulling the field is what lets AudioThread and surfaceCreated notice the release and
		// build a new track.
		if (trackplayer != null)
		{
			trackplayer.stop();
			trackplayer.release();
			trackplayer = null;
		}
	}

	// This section contains the function about Floating Bar Handling
	public void setDisplayRect(Rect rt)
	{
		dispRect = rt;
	}

	// Get Display Size
	public Rect getDefaultDisplay()
	{
		Rect rt;
		// Fits a 4:3 frame to the screen. Landscape 800x480: w = 480*640/480 = 640, l = 80, rect
		// (80,0,720,480). Portrait 480x800: h = 360, t = (800-360)/2-70 = 150, rect
		// (0,150,480,510).
		Display dp = getWindowManager().getDefaultDisplay();
		int width = dp.getWidth();
		int height = dp.getHeight();

		if (bInvisible)
		{
			// With the bars hidden, only the portrait height is enlarged: on 480x800, h = 360*1.2
			// = 432, t = (800-432)/2-70 = 114, rect (0,114,480,546); the landscape branch is the
			// same in both states.
			if (width > height)
			{
				int w = height * DEFAULT_DISPLAY_WIDTH / DEFAULT_DISPLAY_HEIGHT;
				int l = (width - w) / 2;
				rt = new Rect(l, 0, l + w, height);
			}
			else
			{
				int h = width * DEFAULT_DISPLAY_HEIGHT / DEFAULT_DISPLAY_WIDTH;
				h = (int) (h * 1.2);
				int t = (height - h) / 2 - 70;

				rt = new Rect(0, t, width, t + h);
			}
		}
		else
		{
			if (width > height)
			{
				int w = height * DEFAULT_DISPLAY_WIDTH / DEFAULT_DISPLAY_HEIGHT;
				int l = (width - w) / 2;
				rt = new Rect(l, 0, l + w, height);
			}
			else
			{
				int h = width * DEFAULT_DISPLAY_HEIGHT / DEFAULT_DISPLAY_WIDTH;
				int t = (height - h) / 2 - 70;

				rt = new Rect(0, t, width, t + h);
			}
		}
		return rt;
	}

	public void onCreateFloatTopLayout()
	{
		Display dp = getWindowManager().getDefaultDisplay();
		// Bars scale with the screen: 300/320 of its width and 80/480 of its height, so 480x800
		// gives 450x133.
		int width = 300 * dp.getWidth() / 320;
		int height = 80 * dp.getHeight() / 480;

		llTop = onCreateLayout(R.layout.float_top_window_tf_play, width, height,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, new Rect(0, 0, 0, 0));
		m_TextView_Begin = (TextView) llTop.findViewById(R.id.lv_bigin);

		m_TextView_Length = (TextView) llTop.findViewById(R.id.lv_length);
		m_SeekBarTop = (SeekBar) llTop.findViewById(R.id.seekBarTop);
		m_ImageButton = (ImageButton) llTop.findViewById(R.id.ib_strench);

		// Total length as mm:ss with zero padding; minutes are not folded into hours, so 3725 s
		// shows "62:05".
		int intSec = intTotalSeconds % 60;
		int intMinute = intTotalSeconds / 60;

		String strSec = "";
		String strMinute = "";

		if (intSec <= 9)
		{
			strSec = "0" + String.valueOf(intSec);
		}
		else
		{
			strSec = String.valueOf(intSec);
		}

		if (intMinute <= 9)
		{
			strMinute = "0" + String.valueOf(intMinute);
		}
		else
		{
			strMinute = String.valueOf(intMinute);
		}

		m_TextView_Length.setText(" " + strMinute + ":" + strSec);

		// The top bar counts whole seconds, so its progress converts to an index by multiplying by
		// intAudioIndexPerSeconds.
		m_SeekBarTop.setMax(intTotalSeconds);

		letSeekBarChange();

		m_SeekBarTop.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Seconds become an index: 30 s at 25 indices per second gives 750. Setting
				// prevImgIndex to the same value makes ImageThread wait until the audio thread
				// moves past it.
				audioIndex = seekBar.getProgress() * intAudioIndexPerSeconds;
				prevImgIndex = seekBar.getProgress() * intAudioIndexPerSeconds;
				Message msg_seek = new Message();
				msg_seek.what = SEEKBAR_RANDOM_CHANGE;
				// Called directly, so the display refresh happens at once on this UI callback
				// instead of being queued.
				m_Handler.handleMessage(msg_seek);

				button_middle.setImageResource(R.drawable.pause40x40);
				bPause = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				Log.d(TAG, "*** onStartTrackingTouch");

				// Both threads hold still while the thumb is dragged; releasing it resumes
				// playback from the new spot.
				bPause = true;
				button_middle.setImageResource(R.drawable.play40x40);
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Log.d(TAG, "onProgressChanged:" + String.valueOf(progress));

				// Same mm:ss formatting as the total length, applied to the thumb position.
				int intSec = progress % 60;
				int intMinute = progress / 60;

				String strSec = "";
				String strMinute = "";

				if (intSec <= 9)
				{
					strSec = "0" + String.valueOf(intSec);
				}
				else
				{
					strSec = String.valueOf(intSec);
				}

				if (intMinute <= 9)
				{
					strMinute = "0" + String.valueOf(intMinute);
				}
				else
				{
					strMinute = String.valueOf(intMinute);
				}

				m_TextView_Begin.setText(strMinute + ":" + strSec + " ");

			}
		});

		m_ImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onHideOrShowLinearLayout();
			}
		});
	}

	public void onCreateFloatBottomLayout()
	{
		Display dp = getWindowManager().getDefaultDisplay();
		int width = 300 * dp.getWidth() / 320;
		int height = 80 * dp.getHeight() / 480;

		llBottom = onCreateLayout(R.layout.float_botton_window_tf_play, width, height,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new Rect(0, 0, 0, 0));
		button_pre = (ImageButton) llBottom.findViewById(R.id.bottom_float_pre);
		button_middle = (ImageButton) llBottom.findViewById(R.id.bottom_float_middle);
		// Keeps the play icon when the bar is rebuilt after a rotation while paused.
		if (bPause)
		{
			button_middle.setImageResource(R.drawable.play40x40);
		}
		button_next = (ImageButton) llBottom.findViewById(R.id.bottom_float_next);
		m_SeekBarBottom = (SeekBar) llBottom.findViewById(R.id.seekBarBottom);

		button_pre.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d(TAG, "=== PreClick");
				button_middle.setImageResource(R.drawable.pause40x40);

				// Steps back five seconds, clamping audioIndex at 0. With audioIndex 100 and 25
				// per second the target is -25: audioIndex becomes 0 and prevImgIndex -25, so
				// frame 0 is drawn on the next tick.
				int intTmpAudioIndex = audioIndex - intAudioIndexPerSeconds * 5;

				if (intTmpAudioIndex < 0)
					audioIndex = 0;
				else
				{
					audioIndex = intTmpAudioIndex;
				}

				prevImgIndex = intTmpAudioIndex;

				Message msg_seek = new Message();
				msg_seek.what = SEEKBAR_RANDOM_CHANGE;

				// Queued on the handler, so the display refresh runs after this click handler
				// returns.
				m_Handler.sendMessage(msg_seek);

				bPause = false;
			}
		});

		button_pre.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only swaps the pressed and normal icons; returning false lets the click listener
				// still run.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					button_pre.setImageResource(R.drawable.click_rewind40x40);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					button_pre.setImageResource(R.drawable.rewind40x40);
				}

				return false;
			}
		});

		button_middle.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Only the flag flips here; the icon is set by this button's touch listener.
				if (bPause)
				{
					bPause = false;
				}
				else
				{
					bPause = true;
				}
			}
		});

		button_middle.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The icon is chosen from the pause state before the click toggles it, so
				// releasing while paused shows the pause icon for the playback that follows.
				if (bPause)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						button_middle.setImageResource(R.drawable.click_play40x40);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						button_middle.setImageResource(R.drawable.pause40x40);
					}
				}
				else
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						button_middle.setImageResource(R.drawable.click_pause40x40);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						button_middle.setImageResource(R.drawable.play40x40);
					}
				}

				return false;
			}
		});

		button_next.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				button_middle.setImageResource(R.drawable.pause40x40);

				// Jumps ahead five seconds; a target at or past videoSize is ignored and leaves
				// the position and pause state unchanged.
				int intTmpAudioIndex = audioIndex + intAudioIndexPerSeconds * 5;

				if (intTmpAudioIndex < videoSize)
				{
					audioIndex = intTmpAudioIndex;
					prevImgIndex = intTmpAudioIndex;

					Message msg_seek = new Message();
					msg_seek.what = SEEKBAR_RANDOM_CHANGE;

					m_Handler.sendMessage(msg_seek);

					bPause = false;
				}
			}
		});

		button_next.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					button_next.setImageResource(R.drawable.click_forward40x40);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					button_next.setImageResource(R.drawable.forward40x40);
				}

				return false;
			}
		});

		// The bottom bar is the music-stream volume in the platform's own range; flag 0 changes it
		// without showing the system volume panel.
		m_SeekBarBottom.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		m_SeekBarBottom.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		m_SeekBarBottom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{


			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
			}
		});
	}

	public void letSeekBarChange()
	{
		// Integer division drops the fraction: index 760 at 25 per second is second 30, shown as
		// "00:30".
		int intNowSecond = audioIndex / intAudioIndexPerSeconds;

		int intSec = intNowSecond % 60;
		int intMinute = intNowSecond / 60;

		String strSec = "";
		String strMinute = "";

		if (intSec <= 9)
		{
			strSec = "0" + String.valueOf(intSec);
		}
		else
		{
			strSec = String.valueOf(intSec);
		}

		if (intMinute <= 9)
		{
			strMinute = "0" + String.valueOf(intMinute);
		}
		else
		{
			strMinute = String.valueOf(intMinute);
		}

		if (m_TextView_Begin != null)
		{
			m_TextView_Begin.setText(strMinute + ":" + strSec + " ");
		}

		if (m_SeekBarTop != null)
		{
			// setProgress also fires the top bar's onProgressChanged, which writes the same label
			// again.
			m_SeekBarTop.setProgress(intNowSecond);
		}
	}

	public LinearLayout onCreateLayout(int res, int w, int h, int gravity, Rect rtMargin)
	{
		LayoutInflater inflate = LayoutInflater.from(this);
		// Inflated without a parent, then added as an extra content view over the surface, placed
		// by the gravity and margin rect passed in.
		LinearLayout ll = (LinearLayout) inflate.inflate(res, null);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.gravity = gravity;
		params.bottomMargin = rtMargin.bottom;
		params.topMargin = rtMargin.top;
		params.leftMargin = rtMargin.left;
		params.rightMargin = rtMargin.right;

		addContentView(ll, params);

		return ll;
	}

	/**
	 * Created on the UI thread with the activity, so messages sent from AudioThread are handled
	 * there, where the views may be changed.
	 */
	private Handler m_Handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SEEKBAR_SERIAL_CHANGE:
				Log.d("test1", "=== EEKBAR_SERIAL_CHANGE " + String.valueOf(m_SeekBarTop.getProgress() + 1) + " "
						+ String.valueOf(audioIndex));
				letSeekBarChange();
				break;

			case SEEKBAR_RANDOM_CHANGE:
				letSeekBarChange();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		// A tap anywhere on the video toggles both bars.
		onHideOrShowLinearLayout();
	}

	public void onHideOrShowLinearLayout()
	{
		// Top Bar Setting
		if (llTop.getVisibility() == View.VISIBLE)
		{
			// bInvisible has to change before getDefaultDisplay runs below, since it picks the
			// portrait rectangle.
			bInvisible = true;
			llTop.setVisibility(View.INVISIBLE);
			llBottom.setVisibility(View.INVISIBLE);
		}
		else
		{
			bInvisible = false;
			llTop.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.VISIBLE);
		}

		// The old area is painted black before the new rect is computed, so no stale frame stays
		// outside a smaller new area; a copy is passed because lockCanvas may adjust its dirty
		// rect.
		Canvas canvas = holder.lockCanvas(new Rect(dispRect));
		if (canvas != null)
		{
			canvas.drawColor(0xFF000000); // default: black

			dispRect = getDefaultDisplay();

			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Clears and recomputes the frame area as on a bar toggle, then rebuilds the bars at the
		// new screen size.
		Canvas canvas = holder.lockCanvas(new Rect(dispRect));

		if (canvas != null)
		{
			Log.d(TAG, "=== canvas != null");

			canvas.drawColor(0xFF000000); // default: black

			dispRect = getDefaultDisplay();

			holder.unlockCanvasAndPost(canvas);
		}

		onOrientationReloadFloat();
	}

	public void onOrientationReloadFloat()
	{
		// Top Bar
		if (llTop != null && llTop.getVisibility() == View.VISIBLE)
		{
			llTop.setVisibility(View.GONE);
			llTop = null;
			onCreateFloatTopLayout();
		}

		// Bottom Bar
		if (llBottom != null && llBottom.getVisibility() == View.VISIBLE)
		{
			llBottom.setVisibility(View.GONE);
			llBottom = null;
			onCreateFloatBottomLayout();
		}
		System.gc();
	}

	private class SurfaceListener implements SurfaceHolder.Callback
	{
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		public void surfaceCreated(SurfaceHolder holder)
		{
			// Each new surface gets a fresh ImageThread, with any old one stopped; an existing
			// AudioThread is kept.
			Log.d(TAG, " surfaceCreated");

			if (trackplayer == null)
			{
				onInitMusic();
			}

			// The track plays before the audio thread starts: blocks written to a stopped track
			// are dropped while the index still moves on.
			if (trackplayer != null)
			{
				trackplayer.play();
			}

			if (imageThread != null)
			{
				imageThread.stopRequest();
			}

			imageThread = new ImageThread();
			imageThread.start();
			if (audioThread == null)
			{
				audioThread = new AudioThread();
				audioThread.start();
			}
			else
			{
				audioThread.bRunning = true;
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.d(TAG, "surfaceDestroyed");
		}
	}

	public class ImageThread extends Thread
	{
		public int mCountConnect = 0;
		private boolean isWait = false;
		public boolean bRunning = true;
		public Bitmap bmp = null;
		public Bitmap bmpCamera = null;
		/**
		 * Placeholder drawn when the file has no image at the current index.
		 */
		public Bitmap bmpPrev = BitmapFactory.decodeResource(getResources(), R.drawable.display_default);
		public boolean bCamera;

		public ImageThread()
		{
		}

		public void stopRequest()
		{
			// The interrupt wakes the sleep in run, whose catch breaks out of the loop.
			bRunning = false;
			interrupt();
		}

		public synchronized void threadWait()
		{
			// The isWait flag pairs waits and notifies one to one: a second wait call while
			// waiting is skipped, and notify happens only if a wait is pending.
			if (!isWait)
			{
				try
				{
					isWait = true;
					wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		public synchronized void threadNotify()
		{
			if (isWait)
			{
				isWait = false;
				notify();
			}
		}

		public void run()
		{
			// Image decoding parameter
			byte[] data = null;

			while (bRunning)
			{
				try
				{
					// Caps drawing near ten frames a second; the audio thread may advance several
					// indices in between, and those images are skipped.
					sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					break;
				}

				Canvas canvas = null;
				Rect rtSrc = null;

				synchronized (holder)
				{
					try
					{
						if (holder != null)
						{
							if (null != dispRect)
							{
								// Locks only the frame area, using a copy so dispRect itself isn't
								// changed by the lock.
								canvas = holder.lockCanvas(new Rect(dispRect));
							}
							else
							{
								canvas = null;
							}

							if (canvas != null)
							{
								// At the end the activity finishes; with no new index since the
								// last draw nothing is drawn and the canvas is posted unchanged.
								if ((audioIndex >= videoSize) || (audioIndex <= prevImgIndex))
								{
									if (audioIndex >= videoSize)
									{
										bToastShow = true;
										WFMjpegPlayerActivity.this.finish();
									}
								}
								else
								{
									if (!bPause)
									{
										prevImgIndex = audioIndex;
										Log.d(TAG, "+++++++++ audioIndex = " + audioIndex);

										// The image is fetched by the audio index, which keeps the
										// picture in step with the sound.
										data = aviProcessingService.getImage(audioIndex);
										dataImg++;

										if (data != null)
										{
											bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

											if (bmp != null)
											{
												rtSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
												Log.d(TAG, " drawImg : " + dataImg);
												canvas.drawBitmap(bmp, rtSrc, dispRect, null);

												// keep the last frame for redrawing while paused
												bmpCamera = bmp;
												bmp = null;
											}
										}
										else
										{
											// Unless a rewind lowered audioIndex after
											// prevImgIndex was set above, the placeholder is drawn
											// when the index has no image.
											if (audioIndex >= prevImgIndex)
											{
												Log.d(TAG, "=== else");
												if (null == bmpPrev)
												{
													bmpPrev = BitmapFactory.decodeResource(getResources(),
															R.drawable.display_default);
												}

												rtSrc = new Rect(0, 0, bmpPrev.getWidth(), bmpPrev.getHeight());
												canvas.drawBitmap(bmpPrev, rtSrc, dispRect, null);
											}
											else
											{
												Log.d(TAG, "=== audioIndex <= prevImgIndex");
											}
										}
									}
									else
									{
										// While paused, the last decoded frame in bmpCamera is
										// drawn again, once one has been decoded. rtSrc is still
										// null at this point, so the whole bitmap is used as the source.
										if (bmpCamera != null)
											canvas.drawBitmap(bmpCamera, rtSrc, dispRect, null);
									}
								}
							}
							else
							{
								// Without a canvas the surface isn't usable, so the thread ends
								// and a later surfaceCreated starts a new one.
								break;
							}
						}
						else
						{
							break;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// Posting in finally keeps every successful lock paired with an unlock
						// even after a decode or draw exception, which the catch only logs.
						if (holder != null && canvas != null)
						{
							holder.unlockCanvasAndPost(canvas);
							canvas = null;

							try
							{
								if (holder != null)
								{
									canvas = holder.lockCanvas(new Rect(0, 0, 0, 0));

									if (null != canvas)
									{
										holder.unlockCanvasAndPost(canvas);
									}
								}

							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	public class AudioThread extends Thread
	{
		private boolean isWait = false;
		/**
		 * Volatile so a value set by onStop on the UI thread is seen by the running loop.
		 */
		public volatile boolean bRunning = true;

		public synchronized void threadWait()
		{
			if (!isWait)
			{
				try
				{
					isWait = true;
					wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		public synchronized void threadNotify()
		{
			if (isWait)
			{
				isWait = false;
				notify();
			}
		}

		public void run()
		{
			// While paused or at the end, the loop repeats without writing or sleeping.
			while (bRunning)
			{
				// Under the activity's lock, so onStop's release can't come between the check, the
				// new track and play, and no track is made once onStop has stopped this thread.
				synchronized (WFMjpegPlayerActivity.this)
				{
					// Rebuilds and starts the track whenever it was released while this thread
					// keeps running.
					if (bRunning && trackplayer == null)
					{
						onInitMusic();
						trackplayer.play();
					}
				}
				if (audioIndex < videoSize)
				{
					if (!bPause)
					{
						// One block per index; the blocking write holds the index to the audio
						// rate, and each step posts a serial change so the seek bar follows.
						onPlayMusic(aviProcessingService.getAudio(audioIndex));
						audioIndex++;

						Message msg_seek = new Message();
						msg_seek.what = SEEKBAR_SERIAL_CHANGE;

						m_Handler.sendMessage(msg_seek);
					}
				}
			}
		}
	}
}
