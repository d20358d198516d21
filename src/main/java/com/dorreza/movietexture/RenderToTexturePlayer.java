/*
 * Plays a video from the app's assets with MediaPlayer and copies its frames into a GL texture
 * owned by the caller. BindTexture records the caller's texture id and builds the GL side: an
 * external texture wrapped by a SurfaceTexture, the quad buffers and a shader program. LoadAsync
 * then makes a MediaPlayer that decodes into a Surface over that SurfaceTexture and prepares it
 * asynchronously, so BindTexture has to come first. MediaPlayer callbacks move _state, which gates
 * Play, Stop, Pause, SeekTo and GetDuration, and report load and completion to the listeners.
 * onFrameAvailable raises a flag under the object's lock; RenderObject consumes it where the GL
 * context is current, latches the frame and draws it into a framebuffer bound to the caller's
 * texture, then restores the framebuffer, program, buffer bindings, viewport and blend, cull and
 * depth settings it changed.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class RenderToTexturePlayer implements SurfaceTexture.OnFrameAvailableListener, IPlayer, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener
{
	// Indices into the saved-state arrays in RenderObject. Values 0..8 index the int array and
	// 0..3 the boolean array, so IntToEnum on a shared value such as 0 returns the first match,
	// GL_FRAMEBUFFER_BINDING, never GL_BLEND.
	private enum PrevBindingType 
	{
		/**
		 * GL_VIEWPORT0..3 take four consecutive slots because one glGetIntegerv of GL_VIEWPORT
		 * writes x, y, width and height starting at GL_VIEWPORT0's index.
		 */
		GL_FRAMEBUFFER_BINDING( 0 ),
		GL_CURRENT_PROGRAM( 1 ),
		GL_ARRAY_BUFFER_BINDING( 2 ),
		GL_ELEMENT_ARRAY_BUFFER_BINDING( 3 ),
		GL_TEXTURE_BINDING_2D( 4 ),
		GL_VIEWPORT0( 5 ),
		GL_VIEWPORT1( 6 ),
		GL_VIEWPORT2( 7 ),
		GL_VIEWPORT3( 8 ),
		INT_MAX( 9 ),
		GL_BLEND( 0 ),
		GL_CULL_FACE_MODE( 1 ),
		GL_DEPTH_WRITEMASK( 2 ),
		GL_DEPTH_TEST( 3 ),
		BOOL_MAX( 4 );
		
	    private final int _intValue;
	    private PrevBindingType ( int value_ ) 
	    {
	    	_intValue = value_;
	    }
	    public int GetINTValue() { return _intValue; }
	    
	    public static int EnumToInt( PrevBindingType type_ )
	    {
	    	return type_._intValue;
	    }
	    
	    /**
	     * Scans in declaration order and returns the first constant with that value, so 4 yields
	     * GL_TEXTURE_BINDING_2D rather than BOOL_MAX; values below 0 or above 9 yield null.
	     */
	    public static PrevBindingType IntToEnum( int value_ )
	    {
	    	for( PrevBindingType typeEnum : PrevBindingType.values() )
	    	{
	    		if( typeEnum._intValue == value_ )
	    		{
	    			return typeEnum;
	    		}
	    	}
	    	
	    	return null;
	    }
	}
	
	// GLES20 has no constant for the external-image texture target, so it is declared here; the
	// SurfaceTexture's texture must be bound to this target, not GL_TEXTURE_2D.
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	// Passes the quad's clip-space corners straight through and maps each texture coordinate
	// through textureMatrix, which RenderObject fills from SurfaceTexture.getTransformMatrix, so
	// the sample position follows the frame's crop and orientation.
	private static final String VERTEX_SHADER_CODE = 
			"attribute vec4 position;" +
			"attribute mediump vec4 textureCoordinate;" +
			"varying mediump vec2 coordinate;" +
			"uniform mat4 textureMatrix;" +
			"void main() {" +
			"  vec4 temp = vec4(textureCoordinate.x, textureCoordinate.y, 1, 1);" +
			"  coordinate = (textureMatrix * temp).xy;" +
			"   gl_Position = position;" +
			"}";
	// The #extension directive must sit on its own line, hence the single \n; the remaining
	// statements may run together. samplerExternalOES reads the texture bound to
	// GL_TEXTURE_EXTERNAL_OES on unit 0.
	private static final String FRAGMENT_SHADER_CODE = 
			"#extension GL_OES_EGL_image_external : require\n" +
			"varying highp vec2 coordinate;" +
			"uniform samplerExternalOES texture;" +
			"void main () {" +
			"    gl_FragColor = texture2D(texture, coordinate);" +
			"}"; 

	// With size 1 the quad spans clip space from -1 to 1, so it covers the whole viewport that
	// RenderObject sets to the video size.
	private static float SQUARE_SIZE = 1.0f;
	private static float[] SQUARE_COORDS =  
	{
			-SQUARE_SIZE, -SQUARE_SIZE,
			SQUARE_SIZE, -SQUARE_SIZE,
			SQUARE_SIZE, SQUARE_SIZE,
			-SQUARE_SIZE, SQUARE_SIZE 
	};

	// Entry i pairs with corner i of SQUARE_COORDS: (-1,-1) gets (0,0) and (1,1) gets (1,1),
	// before the transform matrix is applied.
	private float[] TEXTURE_COORDS = 
	{
			0,0,
			1,0,
			1,1,
			0,1
	};
	
	// Two triangles, 0-1-2 and 2-3-0, over the four corners, sharing the diagonal from corner 0 to
	// corner 2.
	private short[] SQUARE_INDICES = {0, 1, 2, 2, 3, 0};

	private String _relativeFilePathFromAssets;
    private int _videoWidth;
	private int _videoHeight;
	private int _nativeTextureID;                              // 매트리얼의 텍스쳐 ID
	private int[] _surfaceTextureHandleArray;                  // 비디오 텍스쳐의 핸들, [0]에 값이 설정된다
	// Element 0 holds the framebuffer name; 0 means none yet, which makes RenderObject create one
	// on the next available frame.
	private int[] _frameBufferHandleArray;                     
	// Column-major 4x4 refreshed from the SurfaceTexture after each latched frame and uploaded as
	// textureMatrix.
	private float[] _videoTextureMatrix;
	private SurfaceTexture _videoSurfaceTexture;
	private MediaPlayer _mediaPlayer;
	// Set by onFrameAvailable and cleared by RenderObject; both writes happen inside
	// synchronized(this).
	private boolean _frameAvailable;
	private FloatBuffer _squareTextureCoordsBuffer;
	private ShortBuffer _squareIndiceBuffer;
	private FloatBuffer _squareVertexCoordsBuffer;            
	private int _vertexShaderHandle, _fragmentShaderHandle, _shaderProgramHandle;
	private int _textureParamHandle;
	private int _textureCoordinateHandle;
	private int _positionHandle;
	private int _textureTransformHandle;                              // 텍스쳐 transform 핸들
	private IPlayer.ILoadCompletedListener _listenerLoadCompleted;
    private IPlayer.IPlayCompletedListener _listenerPlayCompleted;
	// Descriptor of the asset last handed to setDataSource; Unload clears it.
	private AssetFileDescriptor _lastAssetFileDescriptor;
	// Lifecycle state kept by this class and its callbacks rather than read from the player.
	private StateType _state;
	private boolean _isLooping;
	// Base volume for both channels; with 3D sound on it is further scaled by _volumeMagByDistance
	// and split by _normalizedAudioPan.
	private float _normalizedVolume;
	private boolean _enable3DSound;
	private float _volumeMagByDistance;
	private float _normalizedAudioPan;
	
	// Only sets defaults and stores the completion listener; no GL or MediaPlayer object exists
	// until BindTexture and LoadAsync.
	public RenderToTexturePlayer( IPlayer.IPlayCompletedListener listenerSelfStop )
	{
		_relativeFilePathFromAssets = "";
		_videoWidth = 0;
		_videoHeight = 0;
		_nativeTextureID = 0;
		_surfaceTextureHandleArray = new int[1];
		_frameBufferHandleArray = new int[1];
		_videoTextureMatrix = new float[16];
		_videoSurfaceTexture = null;
		_mediaPlayer = null;
		_frameAvailable = false;
		_listenerLoadCompleted = null;
		_listenerPlayCompleted = null;
		_lastAssetFileDescriptor = null;
		_state = StateType.IDLE;
		_isLooping = false;
		_normalizedVolume = 1.0f;
		_enable3DSound = false;
		_volumeMagByDistance = 1.0f;
		_normalizedAudioPan = 0.0f;

		_listenerPlayCompleted = listenerSelfStop;
	}
	
	// Failures to open or set the source are reported synchronously through the listener before
	// returning; success is reported later by onPrepared, and a failed prepare by onError.
	public void LoadAsync( String relativeFilePathFromStreamingAssets_, IPlayer.ILoadCompletedListener delegateLoadCompleted_ )
	{
		DLog.Log( String.format( "RenderToTexturePlayer LoadAsync  : %s", relativeFilePathFromStreamingAssets_ ) );

		// Releases any previous player first, so the player is created afresh below and the state
		// restarts from END.
		Unload();
		
		_relativeFilePathFromAssets = relativeFilePathFromStreamingAssets_;
		_listenerLoadCompleted = delegateLoadCompleted_;
    	AssetFileDescriptor assetFileDescriptor = null;
		try
		{
    	    // Any exception here, not only a missing file, is reported as FAILED_FILE_NOT_EXIST
    	    // with the currently bound texture id, and _state stays END from Unload.
    	    assetFileDescriptor = UnityPlayer.currentActivity.getAssets().openFd( _relativeFilePathFromAssets );
		}
		catch ( Exception exception_ )
		{
			assetFileDescriptor = null;
			
			// LoadCompleted 이벤트 발생
			if ( _listenerLoadCompleted != null )
			{
				_listenerLoadCompleted.OnLoadCompleted( _nativeTextureID, Facade.ResultType.FAILED_FILE_NOT_EXIST, exception_.toString() );
			}
			
			// 예외 처리
			DLog.Exception( exception_ );

		    return;
		}

		// The Surface is built from _videoSurfaceTexture, which exists only after BindTexture;
		// frames decoded by this player land in that SurfaceTexture and trigger onFrameAvailable.
		if( _mediaPlayer == null )
		{
			_mediaPlayer = new MediaPlayer();
			// the player holds the surface itself, so this reference can go at once
			Surface surface = new Surface( _videoSurfaceTexture );
			_mediaPlayer.setSurface( surface );
			surface.release();
			_mediaPlayer.setOnCompletionListener( this );
			_mediaPlayer.setOnErrorListener( this );
			_mediaPlayer.setOnSeekCompleteListener( this );
			_mediaPlayer.setOnPreparedListener( this );

			_state = StateType.INITIALIZED;
		}

		// 열려 있는 동일한 파일을 재 오픈하는 것을 방지
		if ( _lastAssetFileDescriptor == null || _lastAssetFileDescriptor.getStartOffset() != assetFileDescriptor.getStartOffset() )
		{
			try 
			{
				// reset returns the player to its idle state, which setDataSource requires.
				_mediaPlayer.reset();
				
				// The offset and length select the asset's bytes inside the packed file the
				// descriptor points to.
				_mediaPlayer.setDataSource( assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength() );
				
				_lastAssetFileDescriptor = assetFileDescriptor;
			} 
			catch ( Exception exception_ ) 
			{
				// LoadCompleted 이벤트 발생
				if ( _listenerLoadCompleted != null )
				{
					_listenerLoadCompleted.OnLoadCompleted( _nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, exception_.toString() );
				}
				
				// 예외 처리
				DLog.Exception( exception_ );
				
				// The player stays allocated with _state INITIALIZED, so Play and the other
				// guarded calls do nothing.
				return;
			}
			// the player keeps its own copy of the descriptor
			finally { try { assetFileDescriptor.close(); } catch ( Exception exception_ ) { DLog.Exception( exception_ ); } }
		}
		
		// Preparation runs in the background; onPrepared moves PREPARING to PREPARED and fires the
		// load listener, while onError uses the PREPARING state to tell a load failure from a
		// later one.
		_mediaPlayer.prepareAsync(); 
		_state = StateType.PREPARING;
	}

    // Frees only the MediaPlayer; the surface texture, shaders and framebuffer stay until
    // UnBindTexture. END makes every state-guarded playback call a no-op until the next LoadAsync.
    public void Unload()
    {
		DLog.Log( "RenderToTexturePlayer Unload" );

		if( _mediaPlayer != null )
		{
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		
		_lastAssetFileDescriptor = null;
		_state = StateType.END;
    }
    
	// Resets _state to IDLE, so playback calls do nothing until a LoadAsync prepares again. A
	// MediaPlayer receives its Surface only when LoadAsync creates it, so a newly created
	// SurfaceTexture gets frames only once LoadAsync runs again.
	public void BindTexture( int nativeTextureID_ )
	{
		// UnLoadCurrentSurfaceTexture
		UnBindTexture();

		_state = StateType.IDLE;
		
		DLog.Log( String.format( "RenderToTexturePlayer BindTexture textureID_ : %d", nativeTextureID_ ) );
		
		_nativeTextureID = nativeTextureID_;

		// GL objects and the SurfaceTexture are made only once; later calls just retarget
		// _nativeTextureID. UnBindTexture above always clears the surface texture, so this block
		// runs on each call.
		if ( _videoSurfaceTexture == null )
		{
			//Creating the vertex and indice buffers that will contain the coordinates of the vertices of the square where the texture will be applied
			_CreateBuffer();

			// Generate the texture used by the decoded frame
			GLES20.glGenTextures( 1, _surfaceTextureHandleArray, 0 );
			_CheckGlError("Texture generate");

			GLES20.glBindTexture( GL_TEXTURE_EXTERNAL_OES, _surfaceTextureHandleArray[0] );
			_CheckGlError("Texture bind");

			// The external-image target allows no mipmap filtering, so both filters are linear and
			// no mipmaps are generated.
			GLES20.glTexParameterf( GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf( GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); 
			GLES20.glBindTexture( GL_TEXTURE_EXTERNAL_OES, 0 );

			// Wrapping the texture name makes this SurfaceTexture the consumer that updateTexImage
			// latches decoded frames into.
			_videoSurfaceTexture = new SurfaceTexture( _surfaceTextureHandleArray[0] );

			// Frame notifications come to onFrameAvailable on this object.
			_videoSurfaceTexture.setOnFrameAvailableListener( this );
			
			_frameAvailable = false;

			DLog.Log( "RenderToTexturePlayer create VideoSurfaceTexture" );
			
			_LoadShaders();
		}
	}

	// A second call finds nothing to delete, since the surface texture is then null and the
	// program, shader and framebuffer handles are zero.
	public void UnBindTexture()
	{
        if ( _videoSurfaceTexture != null )
		{
			_videoSurfaceTexture.release();
			_videoSurfaceTexture = null;
			GLES20.glDeleteTextures( 1, _surfaceTextureHandleArray, 0 );
		}

		_UnloadShaders();

		// Dropping the framebuffer makes RenderObject build a new one, attached to whatever
		// texture id is bound then, on the next available frame.
		_DeleteFrameBufferObject();
		
        _frameAvailable = false;
		// Listener callbacks made after this carry texture id 0.
		_nativeTextureID = 0;
	}
	
	// Each compile is followed only by a glGetError drain; the link status is the check that
	// reports shader problems, logging the program's info log while the lookups below still run.
	private void _LoadShaders() 
	{
		_vertexShaderHandle = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
		GLES20.glShaderSource( _vertexShaderHandle, VERTEX_SHADER_CODE );
		GLES20.glCompileShader( _vertexShaderHandle );
		_CheckGlError("Vertex shader compile");

		_fragmentShaderHandle = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
		GLES20.glShaderSource( _fragmentShaderHandle, FRAGMENT_SHADER_CODE );
		GLES20.glCompileShader( _fragmentShaderHandle );
		_CheckGlError("Pixel shader compile");

		_shaderProgramHandle = GLES20.glCreateProgram();
		GLES20.glAttachShader( _shaderProgramHandle, _vertexShaderHandle );
		GLES20.glAttachShader( _shaderProgramHandle, _fragmentShaderHandle );
		GLES20.glLinkProgram( _shaderProgramHandle );
		_CheckGlError("Shader program compile");

		int[] status = new int[1];
		GLES20.glGetProgramiv( _shaderProgramHandle, GLES20.GL_LINK_STATUS, status, 0 );
		
		if ( status[0] != GLES20.GL_TRUE ) 
		{
			String error = GLES20.glGetProgramInfoLog( _shaderProgramHandle );
			DLog.Error( "Error while linking program:\n" + error);
		}

		// Handles are looked up by the names declared in the two shader strings, so renaming a
		// shader variable needs the same change here.
		_textureParamHandle = GLES20.glGetUniformLocation( _shaderProgramHandle, "texture" );
		_textureCoordinateHandle = GLES20.glGetAttribLocation( _shaderProgramHandle, "textureCoordinate" );
		_positionHandle = GLES20.glGetAttribLocation( _shaderProgramHandle, "position" );
		_textureTransformHandle = GLES20.glGetUniformLocation( _shaderProgramHandle, "textureMatrix" );
	}
	
	// Zero means no object, so each handle is deleted only when set and then zeroed.
	private void _UnloadShaders() 
	{
		if ( _shaderProgramHandle > 0 )
		{
			GLES20.glDeleteProgram( _shaderProgramHandle );
			_shaderProgramHandle = 0;
		}

		if ( _vertexShaderHandle > 0 )
		{
			GLES20.glDeleteShader( _vertexShaderHandle );
			_vertexShaderHandle = 0;
		}

		if ( _fragmentShaderHandle > 0 )
		{
			GLES20.glDeleteShader( _fragmentShaderHandle );
			_fragmentShaderHandle = 0;
		}
	}

	// GL reads client-side arrays straight from memory, so the buffers are direct and in native
	// byte order; sizes are elements times bytes per element, 6*2=12 bytes for indices and 8*4=32
	// for each coordinate array.
	private void _CreateBuffer() 
	{
		ByteBuffer indexTempBuffer = ByteBuffer.allocateDirect(SQUARE_INDICES.length * 2);
		indexTempBuffer.order( ByteOrder.nativeOrder() );
		_squareIndiceBuffer = indexTempBuffer.asShortBuffer();
		_squareIndiceBuffer.put( SQUARE_INDICES );
		// put leaves the position at the end; rewinding to 0 makes GL read from the first element.
		_squareIndiceBuffer.position( 0 );

		ByteBuffer bb = ByteBuffer.allocateDirect(SQUARE_COORDS.length * 4);
		bb.order( ByteOrder.nativeOrder() );
		_squareVertexCoordsBuffer = bb.asFloatBuffer();
		_squareVertexCoordsBuffer.put(SQUARE_COORDS);                
		_squareVertexCoordsBuffer.position( 0 );

		ByteBuffer texturebb = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4);
		texturebb.order( ByteOrder.nativeOrder() );
		_squareTextureCoordsBuffer = texturebb.asFloatBuffer();
		_squareTextureCoordsBuffer.put(TEXTURE_COORDS);                
		_squareTextureCoordsBuffer.position( 0 );
	}
	
	// Redefines the caller's texture storage as RGB 565 at the video size, replacing its previous
	// contents and format, then attaches that texture as color attachment 0 of a new framebuffer
	// and clears it once.
	private void _CreateFrameBufferObject( int targetTextureID_, int width_, int height_ )
	{
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, targetTextureID_ );
		GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width_, height_, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null );

		GLES20.glGenFramebuffers( 1, _frameBufferHandleArray, 0 );
		_CheckGlError("_CreateTargetTextureFrameBufferObject glGenFramebuffers ");

		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, _frameBufferHandleArray[0] );
		_CheckGlError("_CreateTargetTextureFrameBufferObject glBindFramebuffer ");

		GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, targetTextureID_, 0 );
		_CheckGlError("_CreateTargetTextureFrameBufferObject glFramebufferTexture2D ");

		// Clears with whatever clear color the context currently has, so the texture starts filled
		// rather than undefined before the first draw.
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

		// Leaves framebuffer 0 bound; RenderObject binds this framebuffer explicitly for each
		// draw.
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );

		DLog.Log( String.format( "CreateFrameBufferObject Texture:%d Width:%d Height:%d", targetTextureID_, width_, height_ ) );
	}

	private void _DeleteFrameBufferObject()
	{
		if ( _frameBufferHandleArray[0] > 0 ) 
		{
			GLES20.glDeleteFramebuffers( 1, _frameBufferHandleArray, 0 );
			_frameBufferHandleArray[0] = 0;
		}
	}

	// Does nothing until a new frame has been signalled, so calling it on every render tick costs
	// only a flag check between frames.
	public void RenderObject() 
	{
		if ( _frameAvailable )
		{
			// The video size is read only when the framebuffer is built; _videoWidth and
			// _videoHeight then stay fixed for the viewport until UnBindTexture drops the
			// framebuffer.
			if ( _frameBufferHandleArray[0] <= 0 )
			{
				_videoWidth = _mediaPlayer.getVideoWidth();
				_videoHeight = _mediaPlayer.getVideoHeight();

				_CreateFrameBufferObject( _nativeTextureID, _videoWidth, _videoHeight );
			}

			try
			{
				synchronized ( this )
				{
					// updateTexImage latches the newest decoded frame into the external texture
					// and needs the GL context. onFrameAvailable takes the same lock, so a frame
					// signalled during the update sets the flag afterwards and is drawn on the
					// next call.
					_videoSurfaceTexture.updateTexImage();

					_CheckGlError("updateTexImage ");

					_videoSurfaceTexture.getTransformMatrix( _videoTextureMatrix );

					_frameAvailable = false;
				}

				// Both enum groups reuse small ordinals, so INT_MAX (9) sizes the int array and
				// BOOL_MAX (4) the boolean array; each value is an index into one of these, not a
				// unique id.
				int[] prevHandler = new int[ PrevBindingType.INT_MAX.GetINTValue() ];
				boolean[] prevEnable = new boolean[ PrevBindingType.BOOL_MAX.GetINTValue() ];

				// Saves the host's bindings, viewport and capability flags before the draw changes
				// them; the block after glDrawElements puts them back.
				GLES20.glGetIntegerv( GLES20.GL_FRAMEBUFFER_BINDING, prevHandler, PrevBindingType.GL_FRAMEBUFFER_BINDING.GetINTValue() );
				GLES20.glGetIntegerv( GLES20.GL_CURRENT_PROGRAM, prevHandler, PrevBindingType.GL_CURRENT_PROGRAM.GetINTValue() );
				// GL_VIEWPORT writes four ints, filling the GL_VIEWPORT0 through GL_VIEWPORT3
				// slots.
				GLES20.glGetIntegerv( GLES20.GL_VIEWPORT, prevHandler, PrevBindingType.GL_VIEWPORT0.GetINTValue() );
				GLES20.glGetIntegerv( GLES20.GL_ARRAY_BUFFER_BINDING, prevHandler, PrevBindingType.GL_ARRAY_BUFFER_BINDING.GetINTValue() );
				GLES20.glGetIntegerv( GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, prevHandler, PrevBindingType.GL_ELEMENT_ARRAY_BUFFER_BINDING.GetINTValue() );
				GLES20.glGetIntegerv( GLES20.GL_TEXTURE_BINDING_2D, prevHandler, PrevBindingType.GL_TEXTURE_BINDING_2D.GetINTValue() );

				GLES20.glGetBooleanv( GLES20.GL_BLEND, prevEnable, PrevBindingType.GL_BLEND.GetINTValue() );
				GLES20.glGetBooleanv( GLES20.GL_CULL_FACE, prevEnable, PrevBindingType.GL_CULL_FACE_MODE.GetINTValue() );
				GLES20.glGetBooleanv( GLES20.GL_DEPTH_WRITEMASK, prevEnable, PrevBindingType.GL_DEPTH_WRITEMASK.GetINTValue() );
				GLES20.glGetBooleanv( GLES20.GL_DEPTH_TEST, prevEnable, PrevBindingType.GL_DEPTH_TEST.GetINTValue() );

				// Draws go into the caller's texture through this framebuffer.
				GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, _frameBufferHandleArray[0] );
				_CheckGlError("glBindFramebuffer this._frameBufferIDArray[0]");

				GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
				GLES20.glBindTexture( GL_TEXTURE_EXTERNAL_OES, _surfaceTextureHandleArray[0] );
				_CheckGlError("glBindTexture this._surfaceTextureIDArray[0]");

				// The viewport matches the texture size so the full quad fills the whole texture,
				// e.g. a 1280x720 video gives a 1280x720 viewport.
				GLES20.glViewport( 0, 0, _videoWidth, _videoHeight );
				// With blending, depth testing, culling and depth writes off, every quad pixel
				// overwrites the texture regardless of the host's settings.
				GLES20.glDisable( GLES20.GL_BLEND );
				GLES20.glDisable( GLES20.GL_DEPTH_TEST );
				GLES20.glDisable( GLES20.GL_CULL_FACE );
				GLES20.glDepthMask( false );

				// Client-side vertex arrays are read from the Buffer arguments only when no GL
				// buffer object is bound; otherwise the pointer would be taken as an offset into
				// that buffer.
				GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
				GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );

				GLES20.glUseProgram( _shaderProgramHandle );
				_CheckGlError("glUseProgram ");

				// Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) above.
				GLES20.glUniform1i( _textureParamHandle, 0 );

				_CheckGlError("glUniform1i textureParamHandle");

				GLES20.glEnableVertexAttribArray( _positionHandle );
				// Two floats per vertex, tightly packed with stride 0.
				GLES20.glVertexAttribPointer( _positionHandle, 2, GLES20.GL_FLOAT, false, 0, _squareVertexCoordsBuffer );

				_CheckGlError("glVertexAttribPointer glVertexAttribPointer");

				GLES20.glEnableVertexAttribArray( _textureCoordinateHandle );
				GLES20.glVertexAttribPointer( _textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, _squareTextureCoordsBuffer );

				_CheckGlError("glVertexAttribPointer textureCoordinateHandle");

				// Not transposed, since getTransformMatrix fills a column-major array as GL
				// expects.
				GLES20.glUniformMatrix4fv( _textureTransformHandle, 1, false, _videoTextureMatrix, 0 );

				// Six indices draw the two triangles.
				GLES20.glDrawElements( GLES20.GL_TRIANGLES, SQUARE_INDICES.length, GLES20.GL_UNSIGNED_SHORT, _squareIndiceBuffer );

				// Restore
				GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, prevHandler[ PrevBindingType.GL_ARRAY_BUFFER_BINDING.GetINTValue() ] );
				GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, prevHandler[ PrevBindingType.GL_ELEMENT_ARRAY_BUFFER_BINDING.GetINTValue() ] );

				GLES20.glViewport(
						prevHandler[ PrevBindingType.GL_VIEWPORT0.GetINTValue() ],
						prevHandler[ PrevBindingType.GL_VIEWPORT1.GetINTValue() ],
						prevHandler[ PrevBindingType.GL_VIEWPORT2.GetINTValue() ],
						prevHandler[ PrevBindingType.GL_VIEWPORT3.GetINTValue() ] );

				GLES20.glUseProgram( prevHandler[ PrevBindingType.GL_CURRENT_PROGRAM.GetINTValue() ] );
				GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, prevHandler[ PrevBindingType.GL_FRAMEBUFFER_BINDING.GetINTValue() ] );

				if ( prevEnable[ PrevBindingType.GL_BLEND.GetINTValue() ] ) { GLES20.glEnable( GLES20.GL_BLEND ); } else { GLES20.glDisable( GLES20.GL_BLEND ); }
				if ( prevEnable[ PrevBindingType.GL_CULL_FACE_MODE.GetINTValue() ] ) { GLES20.glEnable( GLES20.GL_CULL_FACE ); } else { GLES20.glDisable( GLES20.GL_CULL_FACE ); }
				if ( prevEnable[ PrevBindingType.GL_DEPTH_TEST.GetINTValue() ] ) { GLES20.glEnable( GLES20.GL_DEPTH_TEST ); } else { GLES20.glDisable( GLES20.GL_DEPTH_TEST ); }

				GLES20.glDepthMask( prevEnable[ PrevBindingType.GL_DEPTH_WRITEMASK.GetINTValue() ] );
			}
			catch ( Exception exception_ )
			{
				// If updateTexImage throws, the flag stays set and the next call tries again; a
				// failure after it drops this frame.
				DLog.Exception(exception_);
			}
		}
	}

	// Accepted from PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED and STOPPED; looping and volume
	// are pushed first so settings made before the player existed take effect.
	public void Play()
	{
		DLog.Log( "RenderToTexturePlayer Play" );

		if ( _mediaPlayer != null && ( StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED == _state ) )
		{
			_mediaPlayer.setLooping( _isLooping );
			_ChangeVolume();
			_mediaPlayer.start();
			_state = StateType.STARTED;
		}
	}

	// Stop pauses instead of calling MediaPlayer.stop, so the player stays prepared and Play can
	// start again from the same position without a new prepare.
	public void Stop()
	{
		DLog.Log( "MediaPlayerHelper Stop" );

		if ( _mediaPlayer != null && ( StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED == _state ) )
		{
			_mediaPlayer.pause();
			_state = StateType.STOPPED;
		}
	}

	// From PLAYBACK_COMPLETED this moves the state to PAUSED, and from PAUSED it simply repeats.
	public void Pause()
	{
		if ( _mediaPlayer != null && ( StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state ) )
		{
			_mediaPlayer.pause();
			_state = StateType.PAUSED;
		}
	}

	// Same guards as Play, so it also starts again from STOPPED or PLAYBACK_COMPLETED.
	public void Resume()
	{
		Play();
	}

	// Only sets the flag; latching the frame needs the GL context and is left to RenderObject.
	public void onFrameAvailable( SurfaceTexture surfaceTexture ) 
	{
		synchronized( this ) 
		{
			_frameAvailable = true;
		}
	}
	
    // Drains every pending GL error flag, logging each with the operation label, since glGetError
    // reports one flag per call.
    @SuppressLint("NewApi")
	public void _CheckGlError(String op) 
	{
		int error;

		while( ( error = GLES20.glGetError() ) != GLES20.GL_NO_ERROR ) 
		{
			DLog.Error( "GL ERROR:" + op + ": glError " + GLUtils.getEGLErrorString( error ) );
		}
	}
    
    // Not accepted in IDLE, PREPARING, STOPPED, ERROR or END; onSeekComplete only logs the result.
    public void SeekTo( int timeMS_ )
    {
    	if ( _mediaPlayer != null && ( StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state ) )
		{
    		_mediaPlayer.seekTo( timeMS_ );
		}
    }

    // Stored so Play can reapply it, and applied at once when a player exists.
    public void SetVolume( float normalizeVolume_ )
    {
    	_normalizedVolume = normalizeVolume_;
    	_ChangeVolume(); 
    }

    // Both values only matter while 3D sound is enabled; _ChangeVolume combines them.
    public void Set3DSoundVolumeMag(float volumeMagByDistance_, float normalizedAudioPan_)
    {
    	_volumeMagByDistance = volumeMagByDistance_;
    	_normalizedAudioPan = normalizedAudioPan_;
    	_ChangeVolume(); 
    }

    // With 3D sound on, pan p in [-1,1] splits the distance-scaled volume: volume 1, mag 0.8, pan
    // 0.5 gives left 0.8*0.25=0.2 and right 0.8*0.75=0.6; pan 0 gives half of it on each side.
    private void _ChangeVolume()
    {
    	// Without 3D sound both channels get the plain volume, and distance and pan are ignored.
    	float leftVolume = _normalizedVolume;
    	float rightVolume = _normalizedVolume;

		// The flag is only read here, so a change through SetEnable3DSound takes effect on the
		// next volume or pan update, or on Play.
		if ( _enable3DSound == true )
		{
	    	if ( _normalizedAudioPan >= 0 )
	    	{
	    		leftVolume = ( _normalizedVolume * _volumeMagByDistance ) * ( 0.5f - ( _normalizedAudioPan * 0.5f ) );
	    		rightVolume = ( _normalizedVolume * _volumeMagByDistance ) * ( 0.5f + ( _normalizedAudioPan * 0.5f ) );
	    	}
	    	else if ( _normalizedAudioPan < 0 )
	    	{
	    		// Mirror of the branch above: pan -0.5 with volume 1 and mag 0.8 gives left
	    		// 0.8*0.75=0.6 and right 0.8*0.25=0.2.
	    		leftVolume = ( _normalizedVolume * _volumeMagByDistance ) * ( 0.5f + ( -_normalizedAudioPan * 0.5f ) );
	    		rightVolume = ( _normalizedVolume * _volumeMagByDistance ) * ( 0.5f - ( -_normalizedAudioPan * 0.5f ) );
	    	}
		}

		if ( _mediaPlayer != null )
		{
	    	_mediaPlayer.setVolume( leftVolume, rightVolume );
		}
    }

	public void SetEnable3DSound( boolean enable_ )
    {
    	_enable3DSound = enable_;
    }

    // Applied at once when a player exists and again by each Play.
    public void SetLooping( boolean loop_ )
    {
		_isLooping = loop_;
		if ( _mediaPlayer != null )
		{
			_mediaPlayer.setLooping( _isLooping );
		}
    }

	// True only in STARTED; a paused, stopped or completed player reports false.
	public boolean IsPlaying()
    {
		if( IsPaused() ) { return false; }

		return StateType.STARTED == _state;
    }
    
    public boolean IsPaused()
    {
    	return StateType.PAUSED == _state;
    }
    
    public boolean IsCompletedPlay()
    {
    	return StateType.PLAYBACK_COMPLETED == _state;
    }

	public boolean IsLooping()
	{
		return _isLooping;
	}

	// Returns 0 before preparation finishes, after an error, or after Unload.
	public int GetDuration()
    {
		if ( _mediaPlayer != null && ( StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED == _state ) )
		{
			return _mediaPlayer.getDuration();
		}
    	
    	return 0;
    }
    
	// Reads the player in any state but ERROR, including IDLE or PREPARING, and returns 0 when no
	// player exists.
	public int GetCurrentPosition()
    {
		if ( _mediaPlayer != null && StateType.ERROR != _state )
		{
			return _mediaPlayer.getCurrentPosition(); 
		}
		
		return 0;
    }

	public void SetSubtitleText( String text_ )
	{

	}

	//------------------------------------------------------------------------------------
	// Media Player Callbacks
	//------------------------------------------------------------------------------------

	/*
	 * Returns true when the error comes from this player and has been consumed,
	 * otherwise false.
	 */
	public boolean onError( MediaPlayer mediaPlayer_, int errorCode_, int extra_ ) 
	{
		// not my player
		if ( mediaPlayer_ != _mediaPlayer ) { return false; }

		// The state becomes ERROR and returning true stops MediaPlayer from also calling
		// onCompletion; leaving it needs a new LoadAsync. A failed prepare is the load's answer.
		boolean loading = ( StateType.PREPARING == _state );
		_state = StateType.ERROR;

		String errorDescription;
		// Maps the MediaPlayer error codes to text; unlisted codes keep their number, e.g. a code
		// of 7 gives "Unknown error 7".
		switch ( errorCode_ ) 
		{
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			errorDescription = "The video is streamed and its container is not valid for progressive playback";
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			// the server is dead
			errorDescription = "Media server died";
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			errorDescription = "Unspecified media player error";
			break;
		default:
			errorDescription = "Unknown error " + errorCode_;
		}

		DLog.Error( "Error while opening the file. Unloading the media player (" + errorDescription + ", " + extra_ + ")" );

		// Only an error while preparing reaches the load listener; a later one is only logged.
		if ( loading && _listenerLoadCompleted != null )
		{
			_listenerLoadCompleted.OnLoadCompleted( _nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, errorDescription );
		}

		return true;
	}

	/**
	 * Called when the end of a media source has been reached during playback.
	 * 
	 * @param mediaPlayer_ the MediaPlayer that reached the end of the file
	 */
	public void onCompletion( MediaPlayer mediaPlayer_ ) 
	{
		// Callbacks from any other MediaPlayer instance are ignored.
		if ( mediaPlayer_ != _mediaPlayer ) { return; }

		// Play accepts this state and starts again.
		_state = StateType.PLAYBACK_COMPLETED;

		DLog.Log( "MediaPlayer onCompletion " );

		// PlayCompleted 이벤트 발생
		if ( _listenerPlayCompleted != null )
		{
			_listenerPlayCompleted.OnCompleted( _nativeTextureID, Facade.CompletedType.PLAYBACK_COMPLETION );
		}
	}

	/**
	 * Called to indicate the completion of a seek operation.
	 * 
	 * @param mediaPlayer_ the MediaPlayer that issued the seek operation
	 */
	public void onSeekComplete( MediaPlayer mediaPlayer_ ) 
	{
		// Only logs the new position; the state does not change.
		if ( mediaPlayer_ != _mediaPlayer ) {return;}

		DLog.Log( String.format( "MediaPlayer onSeekComplete %d", _mediaPlayer.getCurrentPosition() ) );
	}

	public StateType GetCurrentState()
	{
		return _state;
	}

	/**
	 * Called when the media file is ready for playback.
	 * @param mediaPlayer_ the MediaPlayer that is ready for playback
	 */
	public void onPrepared( MediaPlayer mediaPlayer_ )
	{
		// The state becomes PREPARED before the listener runs, so Play or GetDuration called from
		// inside the listener already pass their guards.
		if ( mediaPlayer_ != _mediaPlayer ) {return;}

		_state = StateType.PREPARED;

		DLog.Log( "MediaPlayer onPrepared" );
		
		// LoadCompleted 이벤트 발생
		_listenerLoadCompleted.OnLoadCompleted( _nativeTextureID, Facade.ResultType.SUCCESS, "" );
	}
}
