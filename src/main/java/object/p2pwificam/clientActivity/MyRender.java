/*
 * Renders camera video with OpenGL ES 2.0. Any thread hands a frame to writeSample, which copies
 * it under the object's lock and asks the view to draw. The GL thread then uploads each of the
 * three planes to its own texture once per new frame and draws one screen-filling quad. The shader
 * converts to RGB per pixel. Between new frames, the last textures are drawn again.
 */
package object.p2pwificam.clientActivity;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest YUV420 (I420) frame handed to writeSample over the whole view: the Y, U and V
 * planes are three luminance textures that a GLES 2 fragment shader turns into RGB.
 */
public class MyRender implements GLSurfaceView.Renderer {
	private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
			+ "void main() { gl_Position = aPos; vTex = aTex; }";
	/**
	 * The sampler is named vTex2 because vTex is taken by the varying. The chroma is centred by
	 * subtracting 0.5, then converted with the full-range BT.601 coefficients.
	 */
	private static final String FRAGMENT = "precision mediump float; varying vec2 vTex;"
			+ "uniform sampler2D yTex, uTex, vTex2;"
			+ "void main() { float y = texture2D(yTex, vTex).r, u = texture2D(uTex, vTex).r - 0.5, v = texture2D(vTex2, vTex).r - 0.5;"
			+ "gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0); }";
	/**
	 * Four vertices of a triangle strip covering clip space. t is 1 at the bottom, since image
	 * rows run top to bottom.
	 */
	private static final float[] VERTICES = { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 };	// x, y, s, t

	private final GLSurfaceView _view;
	private final FloatBuffer _vertices;
	private final int[] _textures = new int[3];
	private int _program = 0;
	private byte[] _yuv = null;
	private int _width, _height;
	private boolean _newFrame = false;

	public MyRender(GLSurfaceView view) {
		_view = view;
		view.setEGLContextClientVersion(2);
		// glVertexAttribPointer needs a direct buffer in native byte order.
		_vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_vertices.put(VERTICES).position(0);
	}

	/** Takes a copy of the frame; may be called from any thread. */
	public synchronized void writeSample(byte[] yuv420, int width, int height) {
		// A 640x480 frame needs 307200 luma bytes plus 153600 chroma bytes, 460800 in all. The
		// buffer is reused while the size stays the same. yuv420 must hold at least that many
		// bytes.
		int size = width * height * 3 / 2;
		if (_yuv == null || _yuv.length != size)
			_yuv = new byte[size];
		System.arraycopy(yuv420, 0, _yuv, 0, size);
		_width = width;
		_height = height;
		_newFrame = true;
		_view.requestRender();
	}

	public void destroyShaders() {
		// GL calls must run on the GL thread with its context current. A zero program makes
		// onDrawFrame only clear the screen.
		_view.queueEvent(new Runnable() {
			public void run() {
				if (_program != 0) {
					GLES20.glDeleteProgram(_program);
					GLES20.glDeleteTextures(3, _textures, 0);
					_program = 0;
				}
			}
		});
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		_program = GLES20.glCreateProgram();
		GLES20.glAttachShader(_program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(_program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(_program);
		GLES20.glGenTextures(3, _textures, 0);
		for (int t : _textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows of a plane need not be a multiple of 4 bytes. For example, a width of 350 gives
		// chroma rows of 175 bytes.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// A new surface brings new, empty textures, so a frame already held is uploaded again on
		// the next draw.
		synchronized (this) {
			_newFrame = _yuv != null;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (_program == 0)
			return;
		GLES20.glUseProgram(_program);
		synchronized (this) {
			if (_newFrame) {
				// The planes are Y at 0, U at w*h and V at w*h*5/4. At 640x480, U starts at 307200
				// and V at 384000.
				int size = _width * _height;
				plane(0, 0, _width, _height);
				plane(1, size, _width / 2, _height / 2);
				plane(2, size + size / 4, _width / 2, _height / 2);
				_newFrame = false;
			}
		}
		// Until the first frame arrives, only the black clear is shown.
		if (_yuv == null)
			return;
		String[] names = { "yTex", "uTex", "vTex2" };
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[i]);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, names[i]), i);
		}
		int pos = GLES20.glGetAttribLocation(_program, "aPos"), tex = GLES20.glGetAttribLocation(_program, "aTex");
		_vertices.position(0);
		// A stride of 16 bytes is four floats per vertex. Position 2 points each attribute at the
		// s and t pair.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, _vertices);
		_vertices.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, _vertices);
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Uploads w*h bytes from offset as a one-channel texture of w by h.
	 */
	private void plane(int i, int offset, int w, int h) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[i]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
				GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(_yuv, offset, w * h));
	}

	private static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		return s;
	}
}
