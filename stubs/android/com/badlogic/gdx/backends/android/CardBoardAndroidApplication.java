// Stand-in for the libGDX Cardboard backend's activity: a plain AndroidApplication that, for a
// CardBoardApplicationListener, draws each frame as onNewFrame(head), then onDrawEye for the left
// and the right half of the screen, then onFinishFrame(full screen), instead of render(). The head
// stays at rest (no sensors). Logging goes straight to android.util.Log.
package com.badlogic.gdx.backends.android;

import android.util.Log;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

public class CardBoardAndroidApplication extends AndroidApplication {

	@Override
	public void initialize (ApplicationListener listener, AndroidApplicationConfiguration config) {
		if (listener instanceof CardBoardApplicationListener)
			listener = new StereoListener((CardBoardApplicationListener)listener);
		super.initialize(listener, config);
	}

	/** Turns the backend's render() into a stereo frame for the wrapped listener; everything else is passed through. */
	private static final class StereoListener implements ApplicationListener {
		private final CardBoardApplicationListener target;
		private final HeadTransform head = new HeadTransform();
		private final Viewport full = new Viewport();
		private final Eye left = new Eye(Eye.Type.LEFT, new Viewport(), head);
		private final Eye right = new Eye(Eye.Type.RIGHT, new Viewport(), head);

		StereoListener (CardBoardApplicationListener target) {
			this.target = target;
		}

		@Override
		public void create () {
			target.create();
		}

		@Override
		public void resize (int width, int height) {
			target.resize(width, height);
		}

		@Override
		public void render () {
			int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
			set(left.getViewport(), 0, w / 2, h);
			set(right.getViewport(), w / 2, w - w / 2, h);
			set(full, 0, w, h);
			target.onNewFrame(head);
			drawEye(left);
			drawEye(right);
			target.onFinishFrame(full);
		}

		private void drawEye (Eye eye) {
			Viewport v = eye.getViewport();
			Gdx.gl.glViewport(v.x, v.y, v.width, v.height);
			target.onDrawEye(eye);
		}

		private static void set (Viewport v, int x, int width, int height) {
			v.x = x;
			v.y = 0;
			v.width = width;
			v.height = height;
		}

		@Override
		public void pause () {
			target.pause();
		}

		@Override
		public void resume () {
			target.resume();
		}

		@Override
		public void dispose () {
			target.dispose();
			target.onRendererShutdown();
		}
	}

	@Override
	public void debug (String tag, String message) {
		if (getLogLevel() >= LOG_DEBUG) Log.d(tag, message);
	}

	@Override
	public void debug (String tag, String message, Throwable exception) {
		if (getLogLevel() >= LOG_DEBUG) Log.d(tag, message, exception);
	}

	@Override
	public void log (String tag, String message) {
		if (getLogLevel() >= LOG_INFO) Log.i(tag, message);
	}

	@Override
	public void log (String tag, String message, Throwable exception) {
		if (getLogLevel() >= LOG_INFO) Log.i(tag, message, exception);
	}

	@Override
	public void error (String tag, String message) {
		if (getLogLevel() >= LOG_ERROR) Log.e(tag, message);
	}

	@Override
	public void error (String tag, String message, Throwable exception) {
		if (getLogLevel() >= LOG_ERROR) Log.e(tag, message, exception);
	}
}
