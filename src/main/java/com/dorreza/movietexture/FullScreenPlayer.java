/*
 * Plays a video from the app's assets in a full-screen Android layout laid over the Unity
 * activity; the native texture ID is only passed back in listener calls. BindTexture posts
 * building the layout to the UI thread, which supplies the surface holder. LoadAsync starts a
 * worker that waits for that holder, opens the asset and calls prepareAsync, and onPrepared
 * reports success through the load listener. Play, Stop, Pause and SeekTo check the mirrored
 * _state against the MediaPlayer states where each call is allowed. The playback end and the stop
 * button both report through the play-completed listener given to the constructor.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

/**
 * Covers the String.format call in onSeekComplete, which uses the default locale.
 */
@SuppressLint("DefaultLocale")
public class FullScreenPlayer implements IPlayer, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener, View.OnClickListener
{
	/**
	 * Passed to AssetManager.openFd, so it is relative to the assets root; set by LoadAsync and
	 * read by the worker thread.
	 */
	private String _relativeFilePathFromAssets = "";
	/**
	 * Compared by start offset in _LoadAsync to decide whether setDataSource can be skipped.
	 */
	private AssetFileDescriptor _lastAssetFileDescriptor = null;

	/**
	 * Mirrors the MediaPlayer state machine; it is set by the control calls and the player
	 * callbacks and guards every MediaPlayer call.
	 */
	private IPlayer.StateType _state = IPlayer.StateType.IDLE;

	private IPlayer.ILoadCompletedListener _listenerLoadCompleted = null;
	private IPlayer.IPlayCompletedListener _listenerPlayCompleted = null;

	private MediaPlayer _mediaPlayer = null;
	/**
	 * 0 means unbound; UnBindTexture resets it to 0.
	 */
	private int _nativeTextureID = 0;

	private FrameLayout _frameLayout = null;
	
	/**
	 * Written on the UI thread and polled by the load worker, so it is volatile and the worker's
	 * loop sees the change.
	 */
	private volatile SurfaceHolder _surfaceHolder = null;
	private TextView _textView = null;
	private ImageButton _stopImageButton = null;
	
	/**
	 * Kept so that a subtitle set before the text view exists is shown once _CreateFrameLayout
	 * finds the view.
	 */
	private String _subtitleString = "";

	private float  _normalizeVolume = 1.0f;
	
	private boolean _isLooping = false;

	/**
	 * Marks the current worker; a worker that finds it has been replaced or cleared stops waiting
	 * and loads nothing.
	 */
	private volatile Thread _loadThread = null;
	
	/**
	 * May be null; every use checks it first.
	 */
	public FullScreenPlayer(IPlayer.IPlayCompletedListener listenerSelfStop_)
	{
		_listenerPlayCompleted = listenerSelfStop_;
	}
	

	public void LoadAsync(String relativeFilePathFromStreamingAssets_, ILoadCompletedListener listenerLoadCompleted_)
	{
		// Unload releases any previous player and clears _loadThread, so an older worker exits
		// without loading.
		Unload();
		// Unload left the state at END; a fresh load starts again from IDLE.
		_state = IPlayer.StateType.IDLE;

		_relativeFilePathFromAssets = relativeFilePathFromStreamingAssets_;
		_listenerLoadCompleted = listenerLoadCompleted_;

		// wait on a worker thread until the surface holder exists, then load
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				// The worker thread spins until _CreateFrameLayout sets the surface holder on the
				// UI thread. That only happens after BindTexture. If the layout has no
				// "surfaceView_FullScreen" view, the holder stays null and this loop only ends when
				// Unload or a newer LoadAsync replaces this worker, which then loads nothing.
				while(null == _surfaceHolder && Thread.currentThread() == _loadThread)
				{
					try { Thread.sleep(100); } catch(Exception exception_) { DLog.Exception(exception_); }
				}
				if(Thread.currentThread() == _loadThread) _LoadAsync();
			}
		});
		// Assigned before start so the new thread's identity check already matches.
		_loadThread = thread;
		thread.start();
	}

	/**
	 * Runs on the worker thread. Failures to open or set the source are reported here; success
	 * arrives later through onPrepared and a prepare failure through onError.
	 */
	private void _LoadAsync()
	{
		AssetFileDescriptor assetFileDescriptor = null;
		try	{ assetFileDescriptor = UnityPlayer.currentActivity.getAssets().openFd(_relativeFilePathFromAssets); }
		catch(Exception exception_)
		{
			assetFileDescriptor = null;
			// Any exception from openFd is reported as a missing file.
			if(_listenerLoadCompleted != null) _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.FAILED_FILE_NOT_EXIST, exception_.toString());
			DLog.Exception(exception_);
			return;
		}

		// Unload always nulls the player, so after a LoadAsync this creates a new one, bound to
		// the holder the worker waited for.
		if(_mediaPlayer == null)
		{
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setDisplay(_surfaceHolder);
			
			_mediaPlayer.setOnCompletionListener(this);
			_mediaPlayer.setOnErrorListener(this);
			_mediaPlayer.setOnSeekCompleteListener(this);
			_mediaPlayer.setOnPreparedListener(this);

			_state = IPlayer.StateType.INITIALIZED;
		}
		
		// The data source is skipped only when the previous descriptor has the same start offset.
		// Since Unload clears _lastAssetFileDescriptor, every LoadAsync sets the source again.
		if(_lastAssetFileDescriptor == null || _lastAssetFileDescriptor.getStartOffset() != assetFileDescriptor.getStartOffset())
		{
			try
			{
				_mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				_lastAssetFileDescriptor = assetFileDescriptor;
			}
			catch(Exception exception_)
			{
				if(_listenerLoadCompleted != null) _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, exception_.toString());
				DLog.Exception(exception_);
				return;
			}
			// the player keeps its own copy of the descriptor
			finally { try { assetFileDescriptor.close(); } catch(Exception exception_) { DLog.Exception(exception_); } }
		}		

		// PREPARING is set before prepareAsync so that onError can tell a failed load from a
		// failure during playback.
		_state = IPlayer.StateType.PREPARING;
		_mediaPlayer.prepareAsync();
	}


	public void Unload()
	{
		DLog.Log("FullScreenPlayer Unload");

		if(_mediaPlayer != null)
		{
			// Callbacks that still arrive from the released player fail the identity checks and
			// are ignored.
			_mediaPlayer.release();
			_mediaPlayer = null;
		}

		_listenerLoadCompleted = null;
		_lastAssetFileDescriptor = null;
		_loadThread = null;
		// END matches none of the states Play, Stop, Pause or SeekTo accept, so they do nothing
		// until the next load.
		_state = StateType.END;
	}

	/**
	 * The view is only built when none exists. UnBindTexture has just cleared it, so each bind
	 * inflates and adds a fresh layout on the UI thread.
	 */
	public void BindTexture(int nativeTextureID_)
	{
		// UnBindTexture resets the ID to 0, so the new ID must be assigned after it.
		UnBindTexture();
		_nativeTextureID = nativeTextureID_;
		
		if (_frameLayout == null)
		{
			// Views can only be inflated and added on the UI thread; the worker waiting in
			// LoadAsync proceeds once this runs.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					_CreateFrameLayout();
				}
			});
		}
	}

	/**
	 * The surface holder is cleared here, so a LoadAsync started after this waits until the next
	 * BindTexture builds a new surface. The layout is removed on the UI thread.
	 */
	public void UnBindTexture()
	{
		if (_frameLayout != null)
		{
			// Copied because _frameLayout is nulled below before the posted removal runs.
			final FrameLayout frameLayout = _frameLayout;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					ViewGroup parentViewGroup  = (ViewGroup)frameLayout.getParent();
					if(null != parentViewGroup)
					{	
						parentViewGroup.removeView(frameLayout);
					}
				}
			});
			_frameLayout = null;
		}
		_nativeTextureID = 0;
		_textView = null;
		_surfaceHolder = null;
		_subtitleString = "";
	}

	/**
	 * Play is accepted from STOPPED as well, after preparing the stopped player again. Showing the
	 * layout is posted to the UI thread, while start() runs on the calling thread. The stored
	 * looping and volume are applied here, because the player may be new since they were set.
	 */
	public void Play()
	{
		DLog.Log("FullScreenPlayer Play : ");
		
		if (_mediaPlayer != null && (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED  == _state))	
		{
			if (StateType.STOPPED == _state)
			{
				// A stopped MediaPlayer must be prepared again before start; this blocks the
				// caller, and on failure the state stays STOPPED.
				try { _mediaPlayer.prepare(); } catch(Exception exception_) { DLog.Exception(exception_); return; }
			}

			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(_frameLayout != null)
					{	
						_frameLayout.setVisibility(View.VISIBLE);
						_frameLayout.requestLayout();
					}
				}
			});
			
			_mediaPlayer.setLooping(_isLooping);
			_mediaPlayer.setVolume(_normalizeVolume, _normalizeVolume);
			_mediaPlayer.start();
			_state = IPlayer.StateType.STARTED;
		}
	}
	
	public void Stop()
	{
		DLog.Log("FullScreenPlayer Stop");	
		
		// STOPPED is accepted as well, so a second Stop calls stop() again.
		if (_mediaPlayer != null &&  (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED  == _state) )	
		{
			_mediaPlayer.stop();
			_state = IPlayer.StateType.STOPPED;
		}
	}
	

	private void _CreateFrameLayout()
	{
		try
		{
			DLog.Log("FullScreenPlayer CreateFrameLayout");	

			Activity unityActivity = UnityPlayer.currentActivity;

			LayoutInflater inflater = unityActivity.getLayoutInflater();
			if (inflater != null)
			{
				if (_frameLayout == null)
				{ 
					// The layout is looked up by name; if it is missing the ID is 0, inflate
					// throws and the catch below only logs it.
					int layoutID = unityActivity.getResources().getIdentifier("movie_full_frame_layout", "layout", unityActivity.getPackageName());
					_frameLayout = (FrameLayout)inflater.inflate(layoutID, null);
					UnityPlayer.currentActivity.addContentView(_frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
	
				_frameLayout.setFocusableInTouchMode(true);
				_frameLayout.setFocusable(true);

				int surfaceViewID = unityActivity.getResources().getIdentifier("surfaceView_FullScreen", "id", unityActivity.getPackageName());
				// Searches the activity's whole content, which includes the layout just added.
				SurfaceView surfaceView  = (SurfaceView)unityActivity.findViewById(surfaceViewID);
				if(null != surfaceView)
				{
					// Places the video surface above the Unity surface.
					surfaceView.setZOrderMediaOverlay(true);
					_surfaceHolder = surfaceView.getHolder();
					// a player loaded before this bind moves to the new surface
					if(_mediaPlayer != null) _mediaPlayer.setDisplay(_surfaceHolder);
				}
				
				int textViewID = unityActivity.getResources().getIdentifier("textView_Subtitle", "id", unityActivity.getPackageName());
				_textView = (TextView)unityActivity.findViewById(textViewID);
				if(null != _textView)
				{
					SetSubtitleText(_subtitleString);
				}
				
				int stopImageButtonID = unityActivity.getResources().getIdentifier("imageButton_Stop", "id", unityActivity.getPackageName());
				_stopImageButton = (ImageButton)unityActivity.findViewById(stopImageButtonID);
				if(null != _stopImageButton)
				{
					_stopImageButton.setClickable(true);
					_stopImageButton.setOnClickListener(this);
					_stopImageButton.setFocusableInTouchMode(true);
				}

				// The layout starts hidden; Play makes it visible.
				_frameLayout.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception exception_) { DLog.Exception(exception_); } 
	}
	
	public void Pause()
	{
		// PLAYBACK_COMPLETED is accepted, so pausing after the end moves the state to PAUSED.
		if(_mediaPlayer != null && (StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state))	
		{
			_mediaPlayer.pause();
			_state = IPlayer.StateType.PAUSED;
		}
	}
	
	public void Resume()
	{
		// Uses Play's state check, so from PAUSED it restarts playback and from STOPPED it
		// prepares again first.
		Play();
	}

	public void SeekTo(int timeMS_)
	{
		// Not accepted while STOPPED or still preparing; the seek finishes later in
		// onSeekComplete, which only logs the position.
		if(_mediaPlayer != null && (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state))	
		{
			_mediaPlayer.seekTo(timeMS_);
		}
	}
	
	public void Set3DSoundVolumeMag(float volumeMagByDistance_, float normalizedAudioPan_)
	{
		// the full screen player ignores 3d sound
	}
	
	public void SetEnable3DSound(boolean enable_)
	{
		//not support now
	}
	
	public void SetVolume(float normalizeVolume_)
	{
		// The value is stored even with no player yet; Play applies it to a player created later
		// by _LoadAsync.
		_normalizeVolume = normalizeVolume_;

		if(_mediaPlayer != null)
		{
			_mediaPlayer.setVolume(_normalizeVolume, _normalizeVolume);
		}
	}
	
	public void SetLooping(boolean loop_)
	{
		_isLooping = loop_;
		if(_mediaPlayer != null)
		{
			_mediaPlayer.setLooping(_isLooping);
		}
		
	}

	public boolean IsPlaying()
	{
		if(IsPaused()) return false;

		return (IPlayer.StateType.STARTED == _state);
	}
	
	public boolean IsPaused()
	{
		return (IPlayer.StateType.PAUSED == _state);
	}
	
	public boolean IsCompletedPlay()
	{
		return (StateType.PLAYBACK_COMPLETED == _state); 
	}
	
	public boolean IsLooping()
	{
		return _isLooping;
	}
	
	public int GetDuration()
	{ 
		// Returns 0 until a load has been prepared and after Unload.
		if(_mediaPlayer != null &&  (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED  == _state) )
		{	
			return _mediaPlayer.getDuration();
		}
		
		return 0;
	}
	
	public int GetCurrentPosition()
	{
		// Only ERROR and a missing player give 0; every other state asks the player.
		if(_mediaPlayer != null && IPlayer.StateType.ERROR != _state)
		{
			return _mediaPlayer.getCurrentPosition();
		}
		
		return 0;
	}

	/**
	 * Nothing is drawn per frame; the MediaPlayer renders directly to the surface view.
	 */
	public void RenderObject()
	{
	}

	public IPlayer.StateType GetCurrentState()
	{
		return _state;
	}

	public void onPrepared(MediaPlayer mediaPlayer_)
	{
		// Only the current player's callback counts; one from a released player is ignored.
		if(mediaPlayer_ == _mediaPlayer)
		{
			_state = IPlayer.StateType.PREPARED;
	
			if(_listenerLoadCompleted != null) _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.SUCCESS, "");
		}
	}
	
	public boolean onError(MediaPlayer mediaPlayer_, int errorCode_, int extra_)
	{
		boolean res = false;

		if(mediaPlayer_ == _mediaPlayer)
		{
			// Read before the state is overwritten with ERROR.
			boolean loading = (StateType.PREPARING == _state);
			_state = IPlayer.StateType.ERROR;
	
			String errorDescription = "";
			switch (errorCode_)
			{
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					errorDescription = "The video is streamed and its container is not valid for progressive playback";
					break;
	
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					errorDescription = "Unspecified media player error";
					break;
	
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					errorDescription = "Media server died";
					break;
	
				default:
					errorDescription = "Unknown error " + errorCode_;
			}
	
			DLog.Error("Error while opening the file. Unloading the media player (" + errorDescription + ", " + extra_ + ")");
			// a failed prepare is the load's answer
			if(loading && _listenerLoadCompleted != null) _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, errorDescription);
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			res = true;
		}

		return res;
	}
	
	public void onCompletion(MediaPlayer mediaPlayer_)
	{
		if(mediaPlayer_ == _mediaPlayer)
		{		
			_state = IPlayer.StateType.PLAYBACK_COMPLETED;
			DLog.Log("MediaPlayer onCompletion ");

			// Reported as a natural end, unlike the stop button's FORCE_STOP below.
			if(_listenerPlayCompleted != null) _listenerPlayCompleted.OnCompleted(_nativeTextureID, Facade.CompletedType.PLAYBACK_COMPLETION);
		}
	}
	
	public void onSeekComplete(MediaPlayer mediaPlayer_)
	{
		if(mediaPlayer_ == _mediaPlayer)
		{	
			DLog.Log(String.format("MediaPlayer onSeekComplete %d", _mediaPlayer.getCurrentPosition()));
		}
	}

	public void onClick(View view_)
	{
		// The player is not stopped here; the listener decides what a forced stop does.
		if (view_ == _stopImageButton && _listenerPlayCompleted != null) 
		{
			_listenerPlayCompleted.OnCompleted(_nativeTextureID, Facade.CompletedType.FORCE_STOP);
		}
	}

	public void SetSubtitleText(String text_)
	{
		// Stored first so that a text view created later by _CreateFrameLayout can show it.
		_subtitleString = text_;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(_textView != null)
				{	
					_textView.setText(_subtitleString);
				}
			}
		});
	}
}
