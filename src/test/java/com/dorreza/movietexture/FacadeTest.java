/*
 * Drives Facade through its public calls the way Unity would, then checks the replies by parsing
 * the "Unity" log lines back into JSON, and checks the plug-in's own logging under "Unity" or
 * "SMovieTexture". SetUp builds an activity, points UnityPlayer.currentActivity at it, and
 * captures each MediaPlayer Robolectric creates, so a test can inspect the latest player's shadow.
 * Loads answer asynchronously, so the helpers poll with short sleeps and idle the main looper in
 * between. Some calls run on a separate thread to match Unity's own thread.
 */
package com.dorreza.movietexture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Calls Facade as Unity's C# side does and reads what Unity receives from the UnityPlayer stand-in's
 * log. Robolectric's MediaPlayer stands in for the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest
{
	/**
	 * The id most tests bind; _AssertCompletedAnswer and _FramebufferLogs compare against it, so
	 * completion and framebuffer checks only work for this id.
	 */
	private static final int ID = 7;

	private Activity _activity;
	private Facade _facade;
	/**
	 * Set by the create listener, which can fire on a player's worker thread, so volatile lets the
	 * test thread's polling loops see the new value.
	 */
	private volatile MediaPlayer _mediaPlayer;
	private volatile ShadowMediaPlayer _shadowPlayer;

	@Before
	public void SetUp()
	{
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = _activity;
		// Each new MediaPlayer overwrites both fields, so after several binds they refer only to
		// the player created last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer_, shadow_) ->
		{
			_mediaPlayer = mediaPlayer_;
			_shadowPlayer = shadow_;
		});

		_facade = new Facade();
		// Starts each test with logging off; tests that check log lines turn it on themselves.
		_facade.SetLog("", false);
		// _Answers looks for ".OnMovie {", so this method name must stay in step with that filter.
		_facade.SetListener("Listener", "OnMovie");
	}

	@Test
	public void LogGoesToUnityWhenBothNamesAreSetElseToLogcatAndIsSilentUntilEnabled()
	{
		_facade.BindTexture(ID);
		assertTrue(_Logs("Unity").isEmpty());
		assertTrue(_Logs("SMovieTexture").isEmpty());

		_facade.SetLog("OnLog", true);
		_facade.Stop(ID);
		assertTrue(_Logs("Unity").contains("Listener.OnLog [LOG]Facade Stop  : " + ID));

		// With an empty game object name, logs go to the "SMovieTexture" logcat tag instead of to
		// Unity, and a failed load shows up as an "[EXCEPTION]" line.
		_facade.SetListener("", "OnMovie");
		_facade.BindTexture(ID);
		_facade.LoadAsync(ID, "missing.mp4");
		assertTrue(_Logs("SMovieTexture").contains("[LOG]Facade BindTexture  : " + ID));
		assertTrue(_Logs("SMovieTexture").stream().anyMatch(log_ -> log_.startsWith("[EXCEPTION]java.io.FileNotFoundException")));
	}

	@Test
	public void BindTextureMakesATexturePlayerAndReusesItForTheSameId()
	{
		_facade.SetLog("", true);
		_facade.BindTexture(ID);
		assertTrue(_Logs("SMovieTexture").contains("[LOG]RenderToTexturePlayer create VideoSurfaceTexture"));

		// The looping flag set here survives the second BindTexture, which shows that the existing
		// player is reused rather than replaced.
		_facade.SetLooping(ID, true);
		_facade.BindTexture(ID);
		assertTrue(_facade.IsLooping(ID));
	}

	@Test
	public void LoadAsyncAnswersSuccessMissingFileAndUnusableMedia() throws Exception
	{
		_facade.BindTexture(1);
		_facade.BindTexture(2);
		_facade.BindTexture(3);

		// The answers are checked by index below, so this order matters: id 2, then id 3, then id
		// 1 from _LoadSample, then ids 4 and 5.
		_facade.LoadAsync(2, "missing.mp4");
		// no media info yet: the decoder refuses the source
		_facade.LoadAsync(3, "sample.mp4");
		// _LoadSample installs the media info provider only now, which is why id 3 above had none
		// and was refused.
		_LoadSample(1);

		// the decoder gives up on the movie while preparing it, on either player
		ShadowMediaPlayer.setMediaInfoProvider(dataSource_ -> new ShadowMediaPlayer.MediaInfo(1000, -1));
		_facade.BindTexture(4);
		_facade.BindFullScreen(5);
		for (int id = 4; id <= 5; ++id)
		{
			// Cleared so the wait sees only the player this load creates, not the one left from
			// the previous id.
			_shadowPlayer = null;
			_facade.LoadAsync(id, "sample.mp4");
			// Polls for at most 500 × 10 ms = 5 s; if no player reaches PREPARING in that time,
			// the next line fails the test.
			for (int wait = 0; wait < 500 && (null == _shadowPlayer || ShadowMediaPlayer.State.PREPARING != _shadowPlayer.getState()); ++wait)
			{
				Thread.sleep(10);
			}
			_shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		}

		// Five answers in total: three from the first loads and one error answer each for ids 4
		// and 5.
		List<JSONObject> answers = _Answers();
		assertEquals(5, answers.size());
		_AssertLoadAnswer(answers.get(0), 2, Facade.ResultType.FAILED_FILE_NOT_EXIST);
		_AssertLoadAnswer(answers.get(1), 3, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT);
		_AssertLoadAnswer(answers.get(2), 1, Facade.ResultType.SUCCESS);
		assertEquals("", answers.get(2).getString("ResultDescription"));
		_AssertLoadAnswer(answers.get(3), 4, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT);
		_AssertLoadAnswer(answers.get(4), 5, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT);
	}

	@Test
	public void UpdateRenderObjectBuildsTheFramebufferOnTheFirstNewFrameOnly() throws Exception
	{
		_facade.SetLog("", true);
		_facade.BindTexture(ID);
		_LoadSample(ID);
		_facade.Play(ID);

		// No new frame has arrived yet, so this update must not build a framebuffer.
		_facade.UpdateRenderObject(ID);
		assertEquals(0, _FramebufferLogs());

		// Reads private fields to reach the SurfaceTexture the player renders into.
		Map<Integer, IPlayer> players = ReflectionHelpers.getField(_facade, "_playerMap");
		SurfaceTexture texture = ReflectionHelpers.getField(players.get(ID), "_videoSurfaceTexture");
		for (int frame = 0; frame < 2; ++frame)
		{
			// what the decoder does when it has a new frame
			ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
			// Idling runs the frame-available callback queued on the main looper, before
			// UpdateRenderObject reads the new frame.
			shadowOf(Looper.getMainLooper()).idle();
			_facade.UpdateRenderObject(ID);
		}
		// Two frames produce one framebuffer: the first frame builds it and the second reuses it.
		assertEquals(1, _FramebufferLogs());
	}

	@Test
	public void PlaybackPausesResumesSeeksAndAnswersCompletion() throws Exception
	{
		_facade.BindTexture(ID);
		_LoadSample(ID);
		// The 1000 comes from the duration that _LoadSample's media info provider gives every
		// source.
		assertEquals(1000, _facade.GetDuration(ID));
		assertFalse(_facade.IsPlaying(ID));

		_facade.Play(ID);
		assertTrue(_facade.IsPlaying(ID));
		// The shadow player's position follows the looper clock, so 300 ms of idling leaves the
		// position at 300.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		_facade.Pause(ID);
		assertTrue(_facade.IsPaused(ID));
		assertFalse(_facade.IsPlaying(ID));
		assertEquals(300, _facade.GetCurrentPosition(ID));

		_facade.SeekTo(ID, 900);
		// The seek completes on the main looper, so the position reads 900 only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(900, _facade.GetCurrentPosition(ID));

		_facade.Resume(ID);
		assertTrue(_facade.IsPlaying(ID));
		// Only the load answer so far; completion cannot come before the clock moves.
		assertEquals(1, _Answers().size());
		// 900 + 200 ms passes the 1000 ms end, so playback stops and Facade sends the completion
		// answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertFalse(_facade.IsPlaying(ID));
		_AssertCompletedAnswer(_Answers().get(1), Facade.CompletedType.PLAYBACK_COMPLETION);
	}

	@Test
	public void StopAnswersForceStopOnceAndForgetsTheId() throws Exception
	{
		_facade.BindTexture(ID);
		_LoadSample(ID);
		_facade.Play(ID);

		_facade.Stop(ID);
		// By now the id has been forgotten, so the second Stop sends nothing; the count stays at
		// the load answer plus one FORCE_STOP.
		_facade.Stop(ID);

		List<JSONObject> answers = _Answers();
		assertEquals(2, answers.size());
		_AssertCompletedAnswer(answers.get(1), Facade.CompletedType.FORCE_STOP);
		assertFalse(_facade.IsPlaying(ID));
		assertEquals(0, _facade.GetDuration(ID));
	}

	@Test
	public void VolumeSplitsByPanOnlyWith3DSoundAndIsKeptAcrossPlay() throws Exception
	{
		_facade.BindTexture(ID);
		_LoadSample(ID);

		_facade.SetVolume(ID, 1.0f);
		_facade.Set3DSoundVolumeMag(ID, 0.8f, 0.5f);
		// With 3D sound off, magnitude and pan are ignored and both channels keep the plain
		// volume.
		_AssertVolumes(1.0f, 1.0f);

		_facade.SetEnable3DSound(ID, true);
		_facade.Set3DSoundVolumeMag(ID, 0.8f, -0.5f);
		// The expected values fit left = mag × (1 − pan) / 2 and right = mag × (1 + pan) / 2 at
		// volume 1; for example, 0.8 × 1.5 / 2 = 0.6 and 0.8 × 0.5 / 2 = 0.2.
		_AssertVolumes(0.6f, 0.2f);
		_facade.Set3DSoundVolumeMag(ID, 0.2f, 0.0f);
		_AssertVolumes(0.1f, 0.1f);
		_facade.Set3DSoundVolumeMag(ID, 0.8f, 0.5f);
		_AssertVolumes(0.2f, 0.6f);

		_facade.Play(ID);
		// Play must keep the 3D split rather than reset it to the plain volume.
		_AssertVolumes(0.2f, 0.6f);
	}

	@Test
	public void LoopingPlaysOnWithoutCompletion() throws Exception
	{
		_facade.BindTexture(ID);
		_LoadSample(ID);

		_facade.SetLooping(ID, true);
		_facade.Play(ID);
		// 2.5 s covers two and a half one-second loops; with looping on, no completion answer
		// arrives, so only the load answer is counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		assertTrue(_facade.IsLooping(ID));
		assertTrue(_shadowPlayer.isReallyPlaying());
		assertEquals(1, _Answers().size());
	}

	@Test
	public void FullScreenShowsOnPlayAndItsStopButtonStopsIt() throws Exception
	{
		_facade.BindFullScreen(ID);
		// Views come from the plug-in's layout, so they are looked up by resource name.
		View stopButton = _FindView("imageButton_Stop");
		View frameLayout = (View)stopButton.getParent();
		// The full-screen layout stays invisible until Play.
		assertEquals(View.INVISIBLE, frameLayout.getVisibility());

		// Looping and volume are set before the load and before the rebind, and are checked again
		// after Play, so both must carry over to the new layout's player.
		_facade.SetLooping(ID, true);
		_facade.SetVolume(ID, 0.5f);
		_LoadSample(ID);
		_AssertLoadAnswer(_Answers().get(0), ID, Facade.ResultType.SUCCESS);

		// Unity binds again from its own thread: a new layout replaces the old one, and the movie
		// goes to the new surface
		_OnUnityThread(() -> _facade.BindFullScreen(ID));
		// Idling runs the layout swap queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(frameLayout.getParent());
		stopButton = _FindView("imageButton_Stop");
		frameLayout = (View)stopButton.getParent();
		// The player's surface holder must be the new SurfaceView's holder, read from the
		// MediaPlayer's private field.
		assertSame(((SurfaceView)_FindView("surfaceView_FullScreen")).getHolder(), ReflectionHelpers.getField(_mediaPlayer, "mSurfaceHolder"));

		_facade.SetSubtitle(ID, "Hello");
		assertEquals("Hello", ((TextView)_FindView("textView_Subtitle")).getText().toString());

		_facade.Play(ID);
		assertEquals(View.VISIBLE, frameLayout.getVisibility());
		assertTrue(_mediaPlayer.isLooping());
		_AssertVolumes(0.5f, 0.5f);

		stopButton.performClick();
		// Clicking the stop button sends FORCE_STOP and detaches the layout.
		_AssertCompletedAnswer(_Answers().get(1), Facade.CompletedType.FORCE_STOP);
		assertNull(frameLayout.getParent());
		assertFalse(_facade.IsPlaying(ID));

		// stopped before the layout exists: the waiting load gives up
		_mediaPlayer = null;
		// _mediaPlayer was cleared just before this call, so any player this load makes would show
		// up. The three calls run in order on one thread, so Stop arrives while the load still
		// waits for a layout the main looper has not yet built.
		_OnUnityThread(() ->
		{
			_facade.BindFullScreen(ID);
			_facade.LoadAsync(ID, "sample.mp4");
			_facade.Stop(ID);
		});
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the load's worker time to create a player if it had gone on.
		Thread.sleep(300);
		assertNull(_mediaPlayer);
	}

	@Test
	public void CallsOnAnUnknownIdDoNothing() throws Exception
	{
		// Every call on an id that was never bound returns without an answer or an exception;
		// queries fall back to false and 0.
		_facade.LoadAsync(ID, "sample.mp4");
		_facade.UpdateRenderObject(ID);
		_facade.Play(ID);
		_facade.Pause(ID);
		_facade.Resume(ID);
		_facade.SeekTo(ID, 10);
		_facade.SetVolume(ID, 0.5f);
		_facade.Set3DSoundVolumeMag(ID, 0.5f, 0.5f);
		_facade.SetEnable3DSound(ID, true);
		_facade.SetLooping(ID, true);
		_facade.SetSubtitle(ID, "text");
		_facade.Stop(ID);

		assertTrue(_Answers().isEmpty());
		assertFalse(_facade.IsLooping(ID));
		assertFalse(_facade.IsPlaying(ID));
		assertFalse(_facade.IsPaused(ID));
		assertEquals(0, _facade.GetDuration(ID));
		assertEquals(0, _facade.GetCurrentPosition(ID));
	}

	/**
	 * Gives every source a one-second duration, loads the sample movie and waits for the answer,
	 * which the full-screen player sends from its worker thread.
	 */
	private void _LoadSample(int nativeTextureID_) throws Exception
	{
		// Media info with a 1000 ms duration and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource_ -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Counts the earlier answers, so the loop waits for exactly one more.
		int answerCount = _Answers().size();
		_facade.LoadAsync(nativeTextureID_, "sample.mp4");
		// Waits at most 500 × 10 ms and returns quietly on timeout, leaving later assertions to
		// fail; idling delivers callbacks the player posts to the main looper.
		for (int wait = 0; wait < 500 && _Answers().size() == answerCount; ++wait)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the calls on another thread, as Unity makes them from its own, and rethrows what they throw. */
	private static void _OnUnityThread(Runnable calls_) throws Exception
	{
		FutureTask<Void> task = new FutureTask<Void>(calls_, null);
		new Thread(task).start();
		// Blocks until the calls finish; an exception they throw comes back wrapped in an
		// ExecutionException.
		task.get();
	}

	private View _FindView(String name_)
	{
		return _activity.findViewById(_activity.getResources().getIdentifier(name_, "id", _activity.getPackageName()));
	}

	private void _AssertVolumes(float left_, float right_)
	{
		// The tolerance absorbs float rounding in products such as 0.8 × 1.5 / 2.
		assertEquals(left_, _shadowPlayer.getLeftVolume(), 0.0001f);
		assertEquals(right_, _shadowPlayer.getRightVolume(), 0.0001f);
	}

	private static void _AssertLoadAnswer(JSONObject answer_, int nativeTextureID_, Facade.ResultType result_) throws Exception
	{
		// MethodIDType 0 marks a load answer; 1 marks a completion answer.
		assertEquals(0, answer_.getInt("MethodIDType"));
		assertEquals(nativeTextureID_, answer_.getInt("NativeTextureID"));
		assertEquals(result_.ToInt(), answer_.getInt("Result"));
	}

	private static void _AssertCompletedAnswer(JSONObject answer_, Facade.CompletedType type_) throws Exception
	{
		assertEquals(1, answer_.getInt("MethodIDType"));
		assertEquals(ID, answer_.getInt("NativeTextureID"));
		assertEquals(type_.ToInt(), answer_.getInt("CompletedType"));
	}

	private static long _FramebufferLogs()
	{
		// The space after the id keeps id 7 from also matching ids such as 70.
		return _Logs("SMovieTexture").stream().filter(log_ -> log_.startsWith("[LOG]CreateFrameBufferObject Texture:" + ID + " ")).count();
	}

	private static List<String> _Logs(String tag_)
	{
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag_))
		{
			logs.add(item.msg);
		}
		return logs;
	}

	/** The JSON messages Unity's listener received, in order. */
	private static List<JSONObject> _Answers() throws Exception
	{
		List<JSONObject> answers = new ArrayList<JSONObject>();
		for (String log : _Logs("Unity"))
		{
			// Log messages sent through the OnLog method never contain ".OnMovie {", so only movie
			// answers pass this filter.
			if (log.contains(".OnMovie {"))
			{
				// UnityPlayer logs "object.method message", so the JSON starts at the first brace.
				answers.add(new JSONObject(log.substring(log.indexOf('{'))));
			}
		}
		return answers;
	}
}
