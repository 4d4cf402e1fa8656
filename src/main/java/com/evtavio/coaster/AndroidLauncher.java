/*
 * Runs the coaster game as a libGDX Android activity and hosts a nested Cardboard VR activity,
 * with both sharing the static game g, config, handler and loadString. Outer create installs a
 * CardBoardInterface whose startCardBoard shows a toast and opens the VR activity. VR create
 * serialises the current track into loadString and rebuilds g's batches from it. Pressing back in
 * VR posts codes 2 and 3 to the main-thread handler, which brings the outer activity forward,
 * swaps in a fresh GameClass and reinitialises, so outer create then rebuilds that game from
 * loadString.
 */
package com.evtavio.coaster;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.CardBoardAndroidApplication;
import com.badlogic.gdx.backends.android.CardBoardApplicationListener;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

public class AndroidLauncher extends AndroidApplication implements ApplicationListener {
	static GameClass g = new GameClass();
	static AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
	/**
	 * Posts to mHandler on the main looper, so outer onCreate must have assigned mHandler first or
	 * this throws a NullPointerException.
	 */
	static void sendMessage(int code, String message) {
		mHandler.obtainMessage(code, message).sendToTarget();
	}

	public static class CardBoardGameActivity extends CardBoardAndroidApplication implements CardBoardApplicationListener {
		// the game whose GL resources this activity holds: leaving VR puts a new game in g before this activity disposes
		final GameClass game = g;
		public void create() {
			Gdx.app.log("COASTER", "inner create() called");
			// The track is saved here so that, after the relaunch, outer create can rebuild the
			// new game from loadString.
			loadString = TrackSaver.saveToString(g.track);
			g.remakeBatches(loadString);
		}
		public void render() {
			g.render();
		}
		public void resize(int width, int height) {
		}
		public void pause() {
			Gdx.app.log("COASTER", "inner pause() called");
			g.pause();
		}
		public void resume() {
			Gdx.app.log("COASTER", "inner resume() called");
		}
		public void dispose() {
			Gdx.app.log("COASTER", "inner dispose() called");
			game.dispose();
		}
		public ApplicationLogger getApplicationLogger() { return null; }
		public void setApplicationLogger (ApplicationLogger applicationLogger) {}
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reuses the outer activity's static config, so both activities run with the same
			// settings.
			initialize(this, config);
			GameClass.androidVersion = Build.VERSION.SDK_INT;
		}

		@Override
		public void onNewFrame(HeadTransform headTransform) {
			g.onNewFrame(headTransform);
		}
		@Override
		public void onDrawEye(Eye eye) {
			g.onDrawEye(eye);
		}
		@Override
		public void onFinishFrame(Viewport viewport) {
		}
		@Override
		public void onRendererShutdown() {
		}
		@Override
		public void onCardboardTrigger() {
			Gdx.app.log("COASTER", "Cardboard Triggered lmaooo");
		}
		public void onBackPressed() {
			Gdx.app.log("COASTER", "inner onBackPressed() called");
			// The toast and the relaunch request are queued before finish(), so they run on the
			// main looper after this activity starts closing.
			sendMessage(2, "Exiting VR mode, please wait...");
			sendMessage(3, "");
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		GameClass.androidVersion = Build.VERSION.SDK_INT;
		super.onCreate(savedInstanceState);
		Social.socialInterface = new AndroidSocialInterface();
		// Message codes: 1 = back, 2 = show toast, 3 = relaunch this activity after leaving VR
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				if (inputMessage.what == 1) {
					onBackPressed();
				}
				if (inputMessage.what == 2) {
					Toast.makeText(AndroidLauncher.this, inputMessage.obj.toString(), Toast.LENGTH_LONG).show();
				}
				if (inputMessage.what == 3) {
					Intent relaunchIntent = new Intent(AndroidLauncher.this, AndroidLauncher.class);
					// REORDER_TO_FRONT brings the existing outer activity forward instead of
					// stacking a new copy.
					relaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(relaunchIntent);
					GameClass.androidVersion = Build.VERSION.SDK_INT;
					// The fresh game replaces g, so the VR activity's dispose of its captured game
					// leaves the relaunched game alone.
					g = new GameClass();
					initialize(AndroidLauncher.this, config);
				}
			}
		};
		initialize(this, config);
		GameClass.isMobile = true;
	}

	void startCardBoardActivity() {
		startActivity(new Intent(this, CardBoardGameActivity.class));
	}
	void stopCardBoardActivity() {
	}

	static Handler mHandler;
	static String loadString = null;

	public void create() {
		Gdx.app.log("COASTER", "Create() called");
		// loadString is set only by VR create, so the first launch calls g.create(), and after VR
		// the fresh game is rebuilt from the saved track.
		if (g != null && loadString != null) {
			g.remakeBatches(loadString, false);
			Gdx.app.log("COASTER", "G was not null!");
		} else {
			g.create();
		}
		GameClass.androidVersion = Build.VERSION.SDK_INT;
		GameClass.cardBoardInterface = new GameClass.CardBoardInterface() {
			@Override
			public void startCardBoard() {
				Gdx.app.log("COASTER", "START CARDBOARD READ");
				sendMessage(2, "Press back to exit VR mode");
				startCardBoardActivity();
			}
			@Override
			public void stopCardBoard() {
				// stoppedAlready is static and is never reset in this class, so
				// stopCardBoardActivity runs at most once per process.
				if (!stoppedAlready) {
					Gdx.app.log("COASTER", "STOP CARDBOARD READ");
					stopCardBoardActivity();
				}
				stoppedAlready = true;
			}
		};
	}
	public void resize(int width, int height) {
		g.resize(width, height);
	}

	static boolean stoppedAlready = false;

	public void render() {
		g.render();
	}

	public void pause() {
		Gdx.app.log("COASTER", "outer pause() called");
		g.pause();
	}

	public void resume() {
		Gdx.app.log("COASTER", "outer resume() called");
		g.resume();
	}

	public void dispose() {
		Gdx.app.log("COASTER", "outer dispose() called");
		g.dispose();
	}
}
