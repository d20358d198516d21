/*
 * Declares the player contract: a state enum modelled on MediaPlayer's states, two callbacks keyed
 * by native texture ID, and the load, bind, playback, volume and query calls.
 */
package com.dorreza.movietexture;

interface IPlayer
{
	/**
	 * FullScreenPlayer sets END in Unload and ERROR from its error callback.
	 */
	enum StateType
	{
		IDLE, 
		INITIALIZED,
		PREPARING, 
		PREPARED, 
		STARTED, 
		PAUSED, 
		STOPPED, 
		PLAYBACK_COMPLETED,
		ERROR,
		END
	}

	interface ILoadCompletedListener
	{
		/**
		 * FullScreenPlayer passes an empty description on success and error text on failure.
		 */
		void OnLoadCompleted(int nativeTextureID_, Facade.ResultType result_, String desc_);
	}

	interface IPlayCompletedListener
	{
		/**
		 * The type separates a natural playback end from a stop requested by the user.
		 */
		void OnCompleted(int nativeTextureID_, Facade.CompletedType type_);
	}

	void LoadAsync(String relativeFilePathFromStreamingAssets_, ILoadCompletedListener listenerLoadCompleted_);
	void Unload();
	void BindTexture(int nativeTextureID_);
	void UnBindTexture();	
	void Play();
	void Stop();
	void Pause();
	void Resume();
	void SeekTo(int timeMS_);
	void SetVolume(float normalizeVolume_);
	void Set3DSoundVolumeMag(float volumeMagByDistance_, float normalizedAudioPan_);
	void SetEnable3DSound(boolean enable_);
	void SetLooping(boolean loop_);
	void RenderObject();
	
	boolean IsPlaying();
	boolean IsPaused();
	boolean IsCompletedPlay();
	boolean IsLooping();
	void SetSubtitleText(String text_);
	
	int GetDuration();
	int GetCurrentPosition();

	StateType GetCurrentState();
}
