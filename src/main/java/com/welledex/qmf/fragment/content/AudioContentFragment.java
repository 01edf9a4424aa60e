package com.welledex.qmf.fragment.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.UserStateManager;
import com.welledex.qmf.model.ContentItem;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Presents audio-type content.
 * 
 * <p>This fragment handles full media playback including audio focus, persistence of the playback
 * position, etc. Note that you should allow configuration changes (such as screen rotations) to be
 * handled by the fragment/activity hierarchy for best results because this fragment will take care
 * of persisting the audio state across the changes.</p>
 */
public class AudioContentFragment extends ContentFragment
	implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener,
	SeekBar.OnSeekBarChangeListener
{
	/**
	 * Volume used while another app holds focus that lets us duck: 0.1 is 10% of full scale. The
	 * GAIN branch restores the stored volume.
	 */
	private static final float DUCKING_VOLUME = 0.1f;
	private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	
	private static final String TAG = "AudioContentFragment";
	
	/**
	 * Keys are prefixed with TAG so they don't clash with other entries in the same Bundle.
	 */
	private static final String STATE_IS_PLAYING = TAG + ".IsPlaying";
	private static final String STATE_PLAYBACK_POSITION = TAG + ".PlaybackPosition";
	private static final String STATE_CONTENT_PATH = TAG + ".ContentPath";
	
	//Positions within this many milliseconds of the start or end are not saved for resuming
	private static final int MINIMUM_PLAY_TIME_FOR_RESUME = 5000;
	
	private ProgressBar progressBar;
	private ImageView backgroundImage;
	private ImageButton playPauseButton;
	private SeekBar seekBar;
	private TextView elapsedTimeView;
	private TextView totalTimeView;
	
	private String contentPath; //The path of the audio file to play
	private boolean hasFocus = false; //Do we have audio focus currently?
	
	private MediaPlayer player; //Plays the audio
	private boolean isPrepared = false; //Are we prepared to play the audio file?
	private boolean isPlaying = false; //Are we doing any audio playback?
	private boolean isSeeking = false; //Are we in the middle of moving the playback position?
	private float volume = 1f; //The current volume setting of the media player
	
	/**
	 * Zero means no position was restored, so onPrepared falls back to the position kept in user
	 * state.
	 */
	private int savedPlaybackPosition; //Last playback position to restore
	
	private Timer viewUpdateTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_audio_content, container, false);
		
		progressBar = view.findViewById(R.id.progress_bar);
		backgroundImage = view.findViewById(R.id.background_image);
		playPauseButton = view.findViewById(R.id.play_pause_button);
		seekBar = view.findViewById(R.id.seek_bar);
		elapsedTimeView = view.findViewById(R.id.elapsed_time);
		totalTimeView = view.findViewById(R.id.total_time);
		
		playPauseButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		
		resetPlaybackViews();
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(STATE_IS_PLAYING, isPlaying);
		outState.putString(STATE_CONTENT_PATH, contentPath);
		try
		{
			// The position is only readable once prepared. A player already released by onStop
			// left its position in savedPlaybackPosition. A 0 makes the restore step fall back
			// to user state.
			if(isPrepared)
				outState.putInt(STATE_PLAYBACK_POSITION, player.getCurrentPosition());
			else
				outState.putInt(STATE_PLAYBACK_POSITION, savedPlaybackPosition);
		}
		catch(IllegalStateException ise)
		{
			//The player is not in a state to report its position; skip saving it
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Restoring isPlaying lets onPrepared restart playback that was running before a
		// configuration change.
		if(savedInstanceState != null)
		{
			isPlaying = savedInstanceState.getBoolean(STATE_IS_PLAYING, false);
			savedPlaybackPosition = savedInstanceState.getInt(STATE_PLAYBACK_POSITION, 0);
			contentPath = savedInstanceState.getString(STATE_CONTENT_PATH);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		//Try to obtain audio focus, and let callback trigger further initialization
		int result = getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// A granted request does not call the listener, so the gain path is run directly to create
		// and start the player.
		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		else
			Log.e(TAG, "Unable to obtain audio focus. Cannot play any audio.");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// isPlaying is left alone here, so a later focus gain or prepare can resume playback.
		pause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Cleared before release so playback does not restart on its own, except when the activity
		// is recreated for a configuration change: the new fragment plays on. releasePlayer also
		// stores the position in user state.
		if(!getActivity().isChangingConfigurations())
			isPlaying = false;
		releasePlayer();
		getAudioManager().abandonAudioFocus(this);
	}
	
	@Override
	protected void updateDisplay(ContentItem contentItem)
	{
		// Non-audio items and items without a URL drop the current path and release the player,
		// storing its position first.
		if(!contentItem.getType().equals("audio"))
		{
			contentPath = null;
			releasePlayer();
			return;
		}
		
		String uri = contentItem.getUrl();
		if((uri == null)||(uri.length() == 0))
		{
			contentPath = null;
			releasePlayer();
			return;
		}
		
		//Display background image, if any
		Bitmap bgImage = null;
		if(contentItem.getImages().size() > 0)
		{
			String f = contentItem.getImages().get(0).getFileName();
			AssetDecoder decoder = new AssetDecoder(getActivity());
			bgImage = decoder.loadImageAssetBitmap(f);
		}
		if(bgImage != null)
			backgroundImage.setImageBitmap(bgImage);
		else
			backgroundImage.setImageResource(R.drawable.bg_primary);
		
		// A local asset file takes precedence over the URL. The check below compares against this
		// resolved path.
		File localFile = contentItem.getAssetFile();
		if(localFile != null)
			uri = localFile.getAbsolutePath();
		
		// The same path keeps the current player and position, so a data refresh does not restart
		// playback.
		if((contentPath != null)&&(contentPath.equals(uri)))
		{
			//This file is already loaded
			return;
		}
		
		//Reset the UI and load the content
		progressBar.setVisibility(View.VISIBLE);
		contentPath = uri;
		// A new file starts with no restored position, so onPrepared looks up the stored position
		// for the item.
		savedPlaybackPosition = 0;
		// Without focus, the player is created later by the focus-gain callback.
		if(hasFocus)
			initPlayer();
	}
	
	@Override
	public void onClick(View v)
	{
		// Clicks are ignored until prepared, because the player may be null or still preparing.
		if((v == playPauseButton)&&(isPrepared))
		{
			// The toggle follows the player's real state rather than isPlaying.
			if(player.isPlaying())
			{
				pause();
				isPlaying = false;
			}
			else
			{
				play();
				isPlaying = true;
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		//Pause playback while we're moving the position
		if(isPlaying)
			player.pause();
		// While this is set, the view update timer leaves the seek bar alone so it does not jump
		// under the finger.
		isSeeking = true;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		//Update the elapsed time readout as we move the position slider
		if(fromUser)
			elapsedTimeView.setText(formatTimeValue(progress));
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Seek bar progress is in milliseconds, because its max is set to the duration in
		// onPrepared.
		player.seekTo(seekBar.getProgress());
		isSeeking = false;
		
		// When paused, the timer is stopped, so the views are refreshed once here.
		if(isPlaying)
			player.start();
		else
			updatePlaybackViews();
	}
	
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch(focusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			Log.d(TAG, "Gained audio focus");
			hasFocus = true;
			// With no player yet, one is created if there is content. onPrepared then starts
			// playback.
			if(player == null)
			{
				if(contentPath != null)
					initPlayer();
			}
			else
			{
				playPauseButton.setEnabled(true);
				seekBar.setEnabled(true);
				// Restores normal volume after ducking.
				player.setVolume(volume, volume);
				if((isPlaying)&&(isPrepared)&&(!player.isPlaying()))
					play();
			}
			break;
		// A permanent loss releases the player and stores its position. The next gain creates a
		// new one.
		case AudioManager.AUDIOFOCUS_LOSS:
			Log.d(TAG, "Lost audio focus");
			hasFocus = false;
			releasePlayer();
			break;
		// Playback continues at reduced volume. hasFocus is false, so play() will not start
		// anything new.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Log.d(TAG, "Temporarily lost audio focus (can duck)");
			hasFocus = false;
			if((player != null)&&(player.isPlaying()))
				player.setVolume(DUCKING_VOLUME, DUCKING_VOLUME);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Log.d(TAG, "Temporarily lost audio focus");
			hasFocus = false;
			// Controls are disabled but isPlaying is kept, so the GAIN branch resumes playback.
			playPauseButton.setEnabled(false);
			seekBar.setEnabled(false);
			if((player != null)&&(player.isPlaying()))
				pause();
			break;
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		//The audio content is ready to be played
		isPrepared = true;
		
		player.setVolume(volume, volume);
		
		// Zero means nothing came from instance state, so the position stored in user state is
		// used, once the screen has handed over its content item.
		if(savedPlaybackPosition == 0 && getContentItem() != null)
			savedPlaybackPosition = UserStateManager.getInstance().getPlaybackPositionForContentItem(getContentItem());
		
		// Positions past the end of the file are ignored and playback starts from 0.
		if((savedPlaybackPosition > 0)&&(savedPlaybackPosition <= player.getDuration()))
			player.seekTo(savedPlaybackPosition);
		
		totalTimeView.setText(formatTimeValue(player.getDuration()));
		seekBar.setMax(player.getDuration());
		seekBar.setEnabled(true);
		playPauseButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		
		updatePlaybackViews();
		
		// Plays only if playback was requested and focus is still held.
		if((isPlaying)&&(hasFocus))
			play();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(TAG, "MediaPlayer error " + what + " (" + extra + ")");
		releasePlayer();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		//The audio content has been fully played
		pause();
		isPlaying = false;
	}
	
	/**
	 * Gets a reference to the system audio service.
	 */
	private AudioManager getAudioManager()
	{
		return (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Creates the player object for the current content path and starts preparing it
	 * asynchronously. Any existing player is released first.
	 */
	private void initPlayer()
	{
		if(player != null)
			releasePlayer();
		
		//Create the player
		player = new MediaPlayer();
		player.setAudioStreamType(STREAM_TYPE);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		
		//Initiate the process of bringing it online
		try
		{
			player.setDataSource(contentPath);
		}
		catch(Exception e)
		{
			// A player without a source cannot be prepared, so it is let go.
			Log.e(TAG, "Unable to open audio file " + contentPath, e);
			releasePlayer();
			return;
		}
		
		// Returns at once. onPrepared or onError follows on the player's callback.
		player.prepareAsync();
	}
	
	/**
	 * Kills the player object and performs needed cleanup tasks.
	 */
	private void releasePlayer()
	{
		if(player != null)
		{
			try
			{
				// The position can only be read from a prepared player.
				if(isPrepared)
				{
					if(player.isPlaying())
						player.stop();
					savedPlaybackPosition = player.getCurrentPosition(); //For saving to user state
					updateUserState();
				}
			}
			catch(IllegalStateException ise)
			{
				//The player is not in a state to report its position; release it anyway
			}
			player.release();
			player = null;
		}
		// The view update timer goes with the player; play() makes a new one.
		if(viewUpdateTimer != null)
		{
			viewUpdateTimer.cancel();
			viewUpdateTimer = null;
		}
		// Cleared even with no player, so later play and pause calls stay inert.
		isPrepared = false;
		resetPlaybackViews();
	}
	
	/**
	 * Makes sure that audio playback is going (assuming the player is ready and we have audio focus).
	 */
	private void play()
	{
		if((isPrepared)&&(hasFocus))
		{
			player.start();
			updatePlaybackViews();
			// Only one timer is kept, since play() can run repeatedly.
			if(viewUpdateTimer == null)
			{
				viewUpdateTimer = new Timer();
				// First refresh runs immediately, then every 500 ms.
				viewUpdateTimer.schedule(new ViewUpdateTask(), 0, 500);
			}
		}
	}
	
	/**
	 * Pauses playback.
	 */
	private void pause()
	{
		if(isPrepared)
		{
			if(player.isPlaying())
				player.pause();
			updatePlaybackViews();
			// A cancelled Timer cannot be rescheduled, so it is dropped and play() creates a new
			// one.
			if(viewUpdateTimer != null)
			{
				viewUpdateTimer.cancel();
				viewUpdateTimer = null;
			}
		}
	}
	
	/**
	 * Sets the playback view objects to a disabled state, with a zero time position.
	 */
	private void resetPlaybackViews()
	{
		playPauseButton.setVisibility(View.INVISIBLE);
		playPauseButton.setSelected(false);
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		elapsedTimeView.setText(formatTimeValue(0));
		totalTimeView.setText(formatTimeValue(0));
	}
	
	/**
	 * Updates the look of the playback views.
	 */
	private void updatePlaybackViews()
	{
		if(isPrepared)
		{
			playPauseButton.setSelected(player.isPlaying());
			elapsedTimeView.setText(formatTimeValue(player.getCurrentPosition()));
			seekBar.setProgress(player.getCurrentPosition());
		}
	}
	
	/**
	 * Converts a time value in milliseconds into a formatted time string.
	 */
	private String formatTimeValue(int value)
	{
		// Example: 3,725,000 ms formats as "1:02:05" and 65,000 ms as "1:05". Minutes are unpadded
		// when there are no hours.
		int hours = (int)TimeUnit.MILLISECONDS.toHours(value);
		int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(
				value - TimeUnit.HOURS.toMillis(hours));
		int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(
				value - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
		
		if(hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
	
	/**
	 * Saves the current playback position for this content item to user state.
	 */
	private void updateUserState()
	{
		int pos = player.getCurrentPosition();
		//If we're close to the start or end, save 0
		if((pos < MINIMUM_PLAY_TIME_FOR_RESUME)||(pos > player.getDuration() - MINIMUM_PLAY_TIME_FOR_RESUME))
			pos = 0;
		
		UserStateManager.getInstance().setPlaybackPositionForContentItem(getContentItem(), pos);
	}
	
	/**
	 * Timer task responsible for triggering periodic updates to the UI. A timer is needed so that
	 * we can keep the UI updated while the media is playing.
	 */
	private class ViewUpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			Activity activity = getActivity();
			// getActivity() is null once detached.
			if((activity != null)&&(!isSeeking))
			{
				//Schedule a UI update
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						updatePlaybackViews();
					}
				});
			}
		}
	}
}
