package com.dorreza.movietexture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the Unity game's part and no more, and prints what Unity receives (lines tagged
 * "Unity"). Robolectric's MediaPlayer stands in for the decoder. Run it with
 * mvn -B test -Dtest=UnityHostExample [-Dmovie=NAME]; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	private static final int TEXTURE_ID = 1;
	private static final int FULL_SCREEN_ID = 2;

	@Test
	public void Run() throws Exception
	{
		// Sends every log line, including the "Unity" ones, to standard output.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		ShadowMediaPlayer.setMediaInfoProvider(dataSource_ -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// -Dmovie overrides the movie; the default is sample.mp4.
		String movie = System.getProperty("movie", "sample.mp4");

		Facade facade = new Facade();
		facade.SetLog("OnLog", true);
		facade.SetListener("MovieTexture", "OnResponse");

		facade.BindTexture(TEXTURE_ID);
		facade.LoadAsync(TEXTURE_ID, movie);
		_Frames(facade, 1);
		facade.Play(TEXTURE_ID);
		facade.SetVolume(TEXTURE_ID, 0.8f);
		// Ten frames of 33 ms play about 330 ms before the pause.
		_Frames(facade, 10);
		facade.Pause(TEXTURE_ID);
		_Print(facade, TEXTURE_ID);
		facade.Resume(TEXTURE_ID);
		facade.SeekTo(TEXTURE_ID, 500);
		_Frames(facade, 1);
		_Print(facade, TEXTURE_ID);
		// At most 200 frames, about 6.6 s, wait for the one-second movie to finish.
		for (int frame = 0; frame < 200 && facade.IsPlaying(TEXTURE_ID); ++frame)
		{
			_Frames(facade, 1);
		}
		facade.Stop(TEXTURE_ID);

		facade.BindFullScreen(FULL_SCREEN_ID);
		facade.LoadAsync(FULL_SCREEN_ID, movie);
		// the load answer comes from the player's worker thread; Play follows it, as Unity's would
		for (int wait = 0; wait < 100 && 0 == facade.GetDuration(FULL_SCREEN_ID); ++wait)
		{
			Thread.sleep(20);
			_Frames(facade, 1);
		}
		facade.Play(FULL_SCREEN_ID);
		facade.SetSubtitle(FULL_SCREEN_ID, "Hello from Unity");
		_Print(facade, FULL_SCREEN_ID);
		// The stop button answers FORCE_STOP to Unity.
		activity.findViewById(activity.getResources().getIdentifier("imageButton_Stop", "id", activity.getPackageName())).performClick();
	}

	/** Unity's frames: one UpdateRenderObject each, while Android's main looper runs for 33 ms. */
	private static void _Frames(Facade facade_, int count_)
	{
		for (int frame = 0; frame < count_; ++frame)
		{
			// Always updates TEXTURE_ID, including during the full-screen part.
			facade_.UpdateRenderObject(TEXTURE_ID);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	private static void _Print(Facade facade_, int id_)
	{
		System.out.println(String.format("Queries %d: IsPlaying=%b IsPaused=%b IsLooping=%b Duration=%d Position=%d", id_, facade_.IsPlaying(id_), facade_.IsPaused(id_), facade_.IsLooping(id_), facade_.GetDuration(id_), facade_.GetCurrentPosition(id_)));
	}
}
