/*
 * Bridges Unity calls to one movie player per native texture ID and reports asynchronous results
 * back to Unity as JSON. Players live in _playerMap and are created or reused by _BindPlayer.
 * Every other per-ID method looks the ID up and does nothing, or returns false or 0, when the ID
 * is absent. Load and playback callbacks from the players become JSON messages, which
 * UnitySendMessage delivers to the object and method set by SetListener. A usual sequence is
 * SetListener and SetLog, a bind call, LoadAsync, then Play with UpdateRenderObject each frame,
 * and finally Stop, which removes the player so the ID must be bound again.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Facade
{
	/**
	 * 유니티로 보내는 JSON 응답 메시지의 키
	 */
	private static class JsonKey
	{
		/**
		 * Every message carries MethodIDType and NativeTextureID; the nested classes hold the keys
		 * that only one message type adds.
		 */
		public static final String METHOD_ID_TYPE = "MethodIDType";

		public static final String NATIVE_TEXTURE_ID = "NativeTextureID";

		public static class ResponseLoadAsync
		{
			public static final String RESULT = "Result";
			public static final String RESULT_DESC = "ResultDescription";
		}

		public static class PlayCompleted
		{
			public static final String COMPLETED_TYPE = "CompletedType";
		}
	}

	/**
	 * The explicit number, not the ordinal, is what the JSON Result field carries, so Unity must
	 * map the same codes.
	 */
	public static enum ResultType
	{
		SUCCESS(0),

		FAILED_FILE_NOT_EXIST(1),

		FAILED_UNAVAILABLE_MEDIA_FORMAT(2),

		FAILED_EXCEPTION(3);

		private final int _intValue;

		private ResultType(int intValue)
		{
			_intValue = intValue;
		}

		public int ToInt()
		{
			return _intValue;
		}
	}

	/**
	 * Sent as CompletedType: 0 when playback ends by itself, 1 when the player was torn down
	 * through Stop.
	 */
	public static enum CompletedType
	{
		PLAYBACK_COMPLETION(0),

		FORCE_STOP(1);

		private final int _intValue;

		private CompletedType(int intValue)
		{
			_intValue = intValue;
		}

		public int ToInt()
		{
			return _intValue;
		}
	}

	public static enum MethodIDType
	{
		/**
		 * 유니티에 응답 : 파일 로드 비동기
		 */
		AU_RESPONSE_LOAD_ASYNC(0),

		/**
		 * 유니티에 응답 : 재생 완료
		 */
		AU_PLAY_COMPLETED(1),

		/**
		 * 
		 * 아무런 동작도 하지 않는다.
		 */
		NONE(999);

		private final int _intValue;

		private MethodIDType(int intValue)
		{
			_intValue = intValue;
		}

		public static int EnumToInt(MethodIDType typeEnum_)
		{
			return typeEnum_._intValue;
		}

		/**
		 * Searches all constants by their stored number, so 999 gives NONE and a number with no
		 * constant, such as 5, gives null.
		 */
		public static MethodIDType IntToEnum(int value_)
		{
			for (MethodIDType typeEnum : MethodIDType.values())
			{
				if (typeEnum._intValue == value_)
					return typeEnum;
			}
			return null;
		}

		/**
		 * Returns the same number EnumToInt gives, read from the instance instead of a parameter.
		 */
		public int GetINTValue()
		{
			return _intValue;
		}
	}

	/**
	 * 
	 * 연동해야할 MonoBehaviour 스크립트 이름을 지정한다.
	 * 
	 * @param gameObjectName_
	 * @param responseMethodName_
	 * 
	 */
	public void SetListener(String gameObjectName_, String responseMethodName_)
	{
		_unityListenerGameObjectName = gameObjectName_;

		_unityListenerResponseMethodName = responseMethodName_;

		// DLog gets only the game object name, so logs still reach Logcat rather than Unity until
		// SetLog registers a method name.
		DLog.RegisterUnityListenerGameObjectName(gameObjectName_);
	}

	/**
	 * 로그 출력 여부와 로그를 받을 유니티 메서드 이름을 지정한다.
	 * 
	 * @param logCallbackName_
	 * @param enableLog_
	 */
	public void SetLog(String logCallbackName_, boolean enableLog_)
	{
		// Both calls only set DLog's static fields, so their order does not matter and the
		// settings apply to every Facade instance.
		DLog.Enable(enableLog_);

		DLog.RegisterLogCallback(logCallbackName_);

	}

	/**
	 * 동영상을 불러온다.
	 * 
	 * 등록된 플레이어에 비디오 파일의 로드를 요청한다.
	 * <p>
	 * 이 함수는 플레이어 자료구조를 반환하지 않는다.
	 * 
	 * @param nativeTextureID_
	 *            텍스쳐 아이디가 플레이어의 고유 아이디
	 * @param relativeFilePathFromStreamingAssets_
	 *            StreamingAssets 기준 상대경로
	 */
	public void LoadAsync(final int nativeTextureID_, String relativeFilePathFromStreamingAssets_)
	{
		DLog.Log(String.format("Facade LoadAsync  : %s", relativeFilePathFromStreamingAssets_));

		IPlayer player = null;

		// An unbound ID is ignored, and Unity then receives no AU_RESPONSE_LOAD_ASYNC message for
		// this request.
		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.LoadAsync(relativeFilePathFromStreamingAssets_, new IPlayer.ILoadCompletedListener()
				{

					// The callback parameter shadows the outer ID, so the reply carries whichever
					// ID the player reports.
					@Override
					public void OnLoadCompleted(int nativeTextureID_, ResultType result_, String resultDescription_)
					{
						_HandleOnResponseLoadAsync(nativeTextureID_, result_, resultDescription_);
					}

				});
			}
		}
	}

	private void _HandleOnResponseLoadAsync(int nativeTextureID_, ResultType result_, String resultDescription_)
	{
		DLog.Log(String.format("Facade _HandleOnResponseLoadAsync  : %d Result :%d %s", nativeTextureID_, result_.ToInt(), resultDescription_));

		try
		{
			// Example: ID 7 failing with FAILED_FILE_NOT_EXIST gives MethodIDType 0,
			// NativeTextureID 7, Result 1 and the player's text under ResultDescription.
			JSONObject jsonObject = new JSONObject();

			jsonObject.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt(MethodIDType.AU_RESPONSE_LOAD_ASYNC));

			jsonObject.put(JsonKey.NATIVE_TEXTURE_ID, nativeTextureID_);

			jsonObject.put(JsonKey.ResponseLoadAsync.RESULT, result_.ToInt());

			jsonObject.put(JsonKey.ResponseLoadAsync.RESULT_DESC, resultDescription_);

			UnityPlayer.UnitySendMessage(_unityListenerGameObjectName, _unityListenerResponseMethodName, jsonObject.toString());
		}

		catch (Exception exception_)
		{
			// If building or sending the JSON throws, the failure is only logged and Unity gets no
			// response for this load.
			DLog.Exception(exception_);
		}
	}

	/**
	 * BindTexture and BindFullScreen are the only places a player is created, so one of them must
	 * be called before LoadAsync, Play or any other per-ID call. A repeated call with the same ID
	 * reuses the existing player.
	 */
	public void BindTexture(int nativeTextureID_)
	{
		DLog.Log(String.format("Facade BindTexture  : %d", nativeTextureID_));

		_BindPlayer(nativeTextureID_, false);
	}

	/**
	 * Binds a player that shows the movie full screen over Unity's activity instead of drawing it
	 * into the texture; the ID only identifies the player.
	 */
	public void BindFullScreen(int nativeTextureID_)
	{
		DLog.Log(String.format("Facade BindFullScreen  : %d", nativeTextureID_));

		_BindPlayer(nativeTextureID_, true);
	}

	private void _BindPlayer(int nativeTextureID_, boolean fullScreen_)
	{
		// API 14 미만에서는 동작하지 않는다.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// No player is created, so every later call for this ID finds nothing and the query
			// methods report false or 0.
			return;
		}

		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			// An existing player is reused whatever fullScreen_ says, so binding an ID as a
			// texture and then as full screen keeps the texture player.
			player = _playerMap.get(nativeTextureID_);
		}
		else
		{
			IPlayer.IPlayCompletedListener listenerPlayCompleted = new IPlayer.IPlayCompletedListener()
			{

				@Override
				public void OnCompleted(int nativeTextureID_, CompletedType completedType_)
				{
					_HandleOnPlayComplete(nativeTextureID_, completedType_);
				}

			};

			if (true == fullScreen_)
			{
				player = new FullScreenPlayer(listenerPlayCompleted);
			}
			else
			{
				player = new RenderToTexturePlayer(listenerPlayCompleted);
			}

			_playerMap.put(nativeTextureID_, player);
		}

		// Runs on both new and reused players, so a repeated bind sends the same player another
		// BindTexture for this ID.
		player.BindTexture(nativeTextureID_);
	}

	/**
	 * 
	 * 플레이어의 픽셀데이터를 텍스쳐로 얻어오기 위해서 매 프레임별 업데이트 해야하는 함수
	 * 
	 * @param nativeTextureID_
	 */
	public void UpdateRenderObject(int nativeTextureID_)
	{
		// Meant to run every frame; unlike most methods it writes no log line, and an unknown ID
		// is skipped.
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.RenderObject();
			}
		}
	}

	/**
	 * 재생 시작
	 * 
	 * <pre>
	 * 재생을 시작하기 전에 재생할 비디오 파일을 로딩해야한다.
	 * 
	 * 재생을 완료하면 유니티에 응답메시지를 날린다.
	 * </pre>
	 * 
	 * @param nativeTextureID_
	 *            텍스쳐 아이디가 플레이어의 고유 아이디
	 */
	public void Play(int nativeTextureID_)
	{
		DLog.Log(String.format("Facade Play  : %d", nativeTextureID_));

		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.Play();

			}
		}

	}

	private void _HandleOnPlayComplete(int nativeTextureID_, CompletedType completedType_)
	{
		DLog.Log(String.format("Facade _HandleOnPlayComplete  : %d CompletedType :%d ", nativeTextureID_, completedType_.ToInt()));

		// 강제 중지는 Stop 에서 정리와 응답을 함께 처리한다.
		if (CompletedType.FORCE_STOP == completedType_)
		{
			// Stop already tears the player down and sends the FORCE_STOP message, so also calling
			// _SendCompletedMessage here would make Unity receive it twice.
			Stop(nativeTextureID_);
		}
		else
		{
			// Natural completion leaves the player in _playerMap, so the same ID can be played
			// again without binding it again.
			_SendCompletedMessage(nativeTextureID_, completedType_);
		}

	}

	private void _SendCompletedMessage(int nativeTextureID_, CompletedType completedType_)
	{
		DLog.Log(String.format("Facade _SendCompletedMessage  : %d CompletedType :%d ", nativeTextureID_, completedType_.ToInt()));

		try
		{
			JSONObject jsonObject = new JSONObject();

			// Example: ID 7 finishing normally gives MethodIDType 1, NativeTextureID 7 and
			// CompletedType 0.
			jsonObject.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt(MethodIDType.AU_PLAY_COMPLETED));

			jsonObject.put(JsonKey.NATIVE_TEXTURE_ID, nativeTextureID_);

			jsonObject.put(JsonKey.PlayCompleted.COMPLETED_TYPE, completedType_.ToInt());

			UnityPlayer.UnitySendMessage(_unityListenerGameObjectName, _unityListenerResponseMethodName, jsonObject.toString());
		}

		catch (Exception exception_)
		{
			DLog.Exception(exception_);
		}
	}

	/**
	 * 중지
	 * 
	 * @param nativeTextureID_
	 *            텍스쳐 아이디가 플레이어의 고유 아이디
	 */
	public void Stop(int nativeTextureID_)
	{
		DLog.Log(String.format("Facade Stop  : %d", nativeTextureID_));

		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				// Teardown runs stop, unload and unbind in that order, before the entry leaves the
				// map.
				player.Stop();
				player.Unload();
				player.UnBindTexture();

			}

			// The entry is removed even if the stored player was null, so any later use of this ID
			// needs a fresh bind.
			_playerMap.remove(nativeTextureID_);

			/**
			 * 플레이어가 등록되어 있던 경우에만 보낸다.
			 */
			_SendCompletedMessage(nativeTextureID_, CompletedType.FORCE_STOP);
		}

	}

	/**
	 * 일시정지
	 * 
	 * @param nativeTextureID_
	 *            텍스쳐 아이디가 플레이어의 고유 아이디
	 */
	public void Pause(int nativeTextureID_)
	{
		DLog.Log(String.format("Facade Pause  : %d", nativeTextureID_));

		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.Pause();
			}
		}
	}

	/**
	 * 재개
	 * 
	 * @param nativeTextureID_
	 *            텍스쳐 아이디가 플레이어의 고유 아이디
	 */
	public void Resume(int nativeTextureID_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.Resume();
			}
		}

	}

	/**
	 * timestamp 로 이동한다.
	 * 
	 * @param nativeTextureID_
	 *            텍스쳐 아이디가 플레이어의 고유 아이디
	 * @param timeMS_
	 *            milliseconds unit
	 */
	public void SeekTo(int nativeTextureID_, int timeMS_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.SeekTo(timeMS_);
			}
		}

	}

	public void SetVolume(int nativeTextureID_, float normalizeVolume_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.SetVolume(normalizeVolume_);
			}
		}

	}

	public void Set3DSoundVolumeMag(int nativeTextureID_, float volumeMagByDistance_, float normalizedAudioPan_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.Set3DSoundVolumeMag(volumeMagByDistance_, normalizedAudioPan_);
			}
		}
	}

	public void SetEnable3DSound(int nativeTextureID_, boolean enable_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.SetEnable3DSound(enable_);
			}
		}

	}

	public void SetLooping(int nativeTextureID_, boolean loop_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.SetLooping(loop_);
			}
		}

	}

	public void SetSubtitle(int nativeTextureID_, String subtitleString_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				player.SetSubtitleText(subtitleString_);
			}
		}

	}

	public boolean IsLooping(int nativeTextureID_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				return player.IsLooping();
			}
		}

		// False also means no player is bound to this ID, so callers cannot tell that case from a
		// player that is not looping.
		return false;
	}

	public boolean IsPlaying(int nativeTextureID_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				return player.IsPlaying();
			}
		}

		return false;
	}

	public boolean IsPaused(int nativeTextureID_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				return player.IsPaused();
			}
		}

		return false;
	}

	public int GetDuration(int nativeTextureID_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				return player.GetDuration();
			}
		}

		// A result of 0 also covers an unbound ID, so a zero duration does not prove that a movie
		// is loaded.
		return 0;
	}

	public int GetCurrentPosition(int nativeTextureID_)
	{
		IPlayer player = null;

		if (true == _playerMap.containsKey(nativeTextureID_))
		{
			player = _playerMap.get(nativeTextureID_);

			if (null != player)
			{
				return player.GetCurrentPosition();
			}
		}

		// As with GetDuration, 0 covers both the start of the movie and an ID with no player.
		return 0;
	}

	/**
	 * Keyed by native texture ID, it holds at most one player per ID, and only Stop removes
	 * entries.
	 */
	private Map<Integer, IPlayer> _playerMap = new TreeMap<Integer, IPlayer>();

	private String _unityListenerGameObjectName = "";

	/**
	 * Both names stay empty until SetListener runs, and each response uses whatever they hold at
	 * send time.
	 */
	private String _unityListenerResponseMethodName = "";
}
