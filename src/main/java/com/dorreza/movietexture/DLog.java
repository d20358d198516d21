/*
 * Routes plugin log text either to a Unity script method or to the Android log, and stays silent
 * until Enable(true) is called. Messages go to Unity only when both registration methods have
 * received non-empty names: Facade.SetListener supplies the game object and Facade.SetLog supplies
 * the method. Otherwise each call writes to logcat under the tag "SMovieTexture". Every message
 * starts with one Prefix tag, so a single Unity callback can tell the levels apart.
 */
package com.dorreza.movietexture;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class DLog
{
	public class Prefix
	{
		public static final String LOG = "[LOG]";
		public static final String WARNING = "[WARNING]";
		public static final String ERROR = "[ERROR]";
		public static final String EXCEPTION = "[EXCEPTION]";
	}

	/**
	 * For example, Log("x") with both names set sends "[LOG]x" to Unity, while an empty name on
	 * either side sends it to Log.d instead.
	 */
	public static void Log(String message_)
	{
		if (true == _enableLogging)
		{
			if (false == _gameObjectName.isEmpty() && false == _logMethodName.isEmpty())
			{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.LOG + message_);
			}
			else
			{
				Log.d("SMovieTexture", Prefix.LOG + message_);
			}
		}
	}

	public static void Warning(String message_)
	{
		if (true == _enableLogging)
		{
			if (false == _gameObjectName.isEmpty() && false == _logMethodName.isEmpty())
			{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.WARNING + message_);
			}
			else
			{
				Log.w("SMovieTexture", Prefix.WARNING + message_);
			}
		}
	}

	public static void Error(String message_)
	{
		if (true == _enableLogging)
		{
			if (false == _gameObjectName.isEmpty() && false == _logMethodName.isEmpty())
			{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.ERROR + message_);
			}
			else
			{
				Log.e("SMovieTexture", Prefix.ERROR + message_);
			}
		}
	}

	/**
	 * The whole stack trace, not just the message, is printed into memory and sent as one string
	 * after the "[EXCEPTION]" prefix.
	 */
	public static void Exception(Exception exception_)
	{
		if (true == _enableLogging)
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			PrintStream stream = new PrintStream(outStream);

			exception_.printStackTrace(stream);

			if (false == _gameObjectName.isEmpty() && false == _logMethodName.isEmpty())
			{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.EXCEPTION + outStream.toString());
			}
			else
			{
				Log.e("SMovieTexture", Prefix.EXCEPTION + outStream.toString());
			}
		}
	}

	public static void RegisterUnityListenerGameObjectName(String objectName_)
	{
		_gameObjectName = objectName_;
	}

	public static void RegisterLogCallback(String callbackMethodName_)
	{
		_logMethodName = callbackMethodName_;
	}

	public static void Enable(Boolean enable_)
	{
		_enableLogging = enable_;
	}

	/**
	 * true : 로그를 출력해도 된다.
	 */
	private static Boolean _enableLogging = false;

	/**
	 * An empty value here or in _logMethodName makes every routing check fall back to logcat.
	 */
	private static String _gameObjectName = "";

	private static String _logMethodName = "";
}
