package com.dorratra.wCAM;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Shows a file of the save folder that WFVideoListActivity names in "title": a .jpg photo, or an
 * .mp4 video played in a VideoView.
 */
public class WFMediaDisplayActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_display);
		// title is appended with no separator, so save_path must begin and end with one.
		String strPathName = Environment.getExternalStorageDirectory().getPath()
				+ getResources().getString(R.string.save_path) + getIntent().getStringExtra("title");
		ImageView ivPhoto = (ImageView) findViewById(R.id.media_image);
		VideoView vvVideo = (VideoView) findViewById(R.id.media_video);
		// Only an .mp4 ending, in any case, picks the video. Everything else is decoded as a
		// picture.
		if (strPathName.toLowerCase().endsWith(".mp4")) {
			ivPhoto.setVisibility(View.GONE);
			vvVideo.setVideoPath(strPathName);
			vvVideo.start();
		} else {
			vvVideo.setVisibility(View.GONE);
			ivPhoto.setImageBitmap(BitmapFactory.decodeFile(strPathName));
		}
	}
}
