/*
 * Shows a content item's video in a VideoView with an attached MediaController. onCreateView
 * creates the view and its controls, and updateDisplay and onPause both use the view it stores, so
 * neither may run before onCreateView.
 */
package com.welledex.qmf.fragment.content;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welledex.qmf.R;
import com.welledex.qmf.model.ContentItem;

import java.io.File;

/**
 * Plays a video item with the standard media controls: the downloaded file when there is one,
 * else the item's URL, streamed.
 */
public class VideoContentFragment extends ContentFragment
{
	private VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_video_content, container, false);

		videoView = view.findViewById(R.id.video_view);
		// The controller is anchored to the video view so that its playback controls are placed
		// over the video.
		MediaController controller = new MediaController(getActivity());
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses playback when the fragment leaves the foreground, so the video does not keep
		// playing out of sight.
		videoView.pause();
	}

	@Override
	protected void updateDisplay(ContentItem contentItem)
	{
		File localFile = contentItem.getAssetFile();
		// The local file takes precedence; the item's URL is read only when no file is given.
		if(localFile != null)
			videoView.setVideoPath(localFile.getPath());
		else
			videoView.setVideoURI(Uri.parse(contentItem.getUrl()));
	}
}
