// The Robolectric host: runs the app's activities on a JVM as a phone would (screen, GPU stand-in, touches, keys,
// activity switching, pause/resume) for tests and for Play. A stand-in for the device, not part of the game.
package com.evtavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
	public static final int WIDTH = Gpu.WIDTH, HEIGHT = Gpu.HEIGHT;
	/** Toast texts and started intents (own activities and other apps' alike), in order. */
	public final List<String> toasts = new ArrayList<>();
	public final List<Intent> started = new ArrayList<>();

	private final GL20 gl20 = Gpu.gl20();
	private final GL10 gl10 = Gpu.gl10();
	private final List<Run> stack = new ArrayList<>(); // the back stack, current activity last
	private final Map<Integer, float[]> fingers = new TreeMap<>();
	private long downTime;
	private View touchView; // a gesture stays with the view it started on, as on a phone
	private int toastsSeen;

	/** One live activity. */
	private static final class Run {
		final ActivityController<? extends Activity> controller;
		AndroidGraphics graphics; // the one given the GPU stand-in
		boolean resumed = true;

		Run (ActivityController<? extends Activity> controller) {
			this.controller = controller;
		}

		Activity activity () {
			return controller.get();
		}
	}

	/** Launches the game's com.evtavio.coaster.AndroidLauncher. */
	public static Host start () {
		return start(launcher());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> launcher () {
		try {
			return (Class<? extends Activity>)Class.forName("com.evtavio.coaster.AndroidLauncher");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Host start (Class<? extends Activity> activity) {
		// as on a phone, libgdx.so comes from the library path (the build puts the one for this CPU there);
		// libGDX's own loader would look for a desktop natives jar instead, since this JVM is no Android runtime
		if (!SharedLibraryLoader.isLoaded("gdx")) {
			System.loadLibrary("gdx");
			SharedLibraryLoader.setLoaded("gdx");
		}
		ShadowLog.stream = System.out;
		RuntimeEnvironment.setQualifiers("w" + WIDTH + "dp-h" + HEIGHT + "dp-land-mdpi");
		Host host = new Host();
		host.launch(activity, null);
		host.settle();
		return host;
	}

	public Activity activity () {
		Run r = top();
		return r == null ? null : r.activity();
	}

	public AndroidGraphics graphics () {
		Run r = top();
		return r == null ? null : r.graphics;
	}

	// ---- frames

	/** Runs n frames of 1/60 s phone time each: the main looper's clock advances 16 ms (so due Handler messages run)
	 * and libGDX's deltaTime is 1/60 s however fast this machine draws. */
	public void frames (int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			settle();
			Run r = top();
			if (r == null || r.graphics == null) continue;
			try {
				field("lastFrameTime").setLong(r.graphics, System.nanoTime() - 1_000_000_000L / 60);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			r.graphics.onDrawFrame(gl10);
		}
		settle();
	}

	/** Runs what the main thread has due, then reports toasts, starts and finishes activities, sets up new graphics. */
	private void settle () {
		for (boolean busy = true; busy;) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; toastsSeen < shown.size(); toastsSeen++) {
				String text = ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text");
				toasts.add(text);
				System.out.println("TOAST " + text);
			}
			busy = false;
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				startActivity(i);
				busy = true;
			}
			for (Run r : new ArrayList<>(stack)) {
				if (!r.activity().isFinishing()) continue;
				finish(r);
				busy = true;
			}
			Run r = top();
			if (r != null) setUpGraphics(r);
		}
	}

	private void startActivity (Intent intent) {
		started.add(intent);
		ComponentName c = intent.getComponent();
		System.out.println("STARTED " + (c != null ? c.flattenToShortString() : intent.getAction())
			+ (intent.getDataString() != null ? " " + intent.getDataString() : ""));
		if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) return;
		Run old = top(), existing = null;
		for (Run r : stack)
			if (r.activity().getClass().getName().equals(c.getClassName()) && !r.activity().isFinishing()) existing = r;
		if (existing == old) {
			old.controller.newIntent(intent);
			return;
		}
		if (old != null) pause(old);
		if (existing != null) {
			stack.remove(existing);
			stack.add(existing);
			existing.controller.restart().newIntent(intent).resume();
			existing.resumed = true;
		} else {
			try {
				launch(Class.forName(c.getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		if (old != null) old.controller.stop();
	}

	private void finish (Run r) {
		boolean wasTop = r == top();
		if (r.resumed) pause(r);
		stack.remove(r);
		Run back = top();
		if (wasTop && back != null && !back.resumed) {
			back.controller.restart().resume();
			back.resumed = true;
		}
		if (wasTop) r.controller.stop();
		r.controller.destroy();
	}

	private void launch (Class<? extends Activity> cls, Intent intent) {
		Run r = new Run(intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent));
		stack.add(r);
		r.controller.setup();
		setUpGraphics(r);
	}

	/** Gives a (new) AndroidGraphics the GPU stand-in and a 1920x1080 surface: create() and resize() run here. */
	private void setUpGraphics (Run r) {
		if (!(r.activity() instanceof AndroidApplication)) return;
		AndroidGraphics g = (AndroidGraphics)((AndroidApplication)r.activity()).getGraphics();
		if (g == null || g == r.graphics) return;
		r.graphics = g;
		g.setGL20(gl20);
		g.onSurfaceCreated(gl10, null);
		g.onSurfaceChanged(gl10, WIDTH, HEIGHT);
		if (!g.getView().hasFocus()) g.getView().requestFocus(); // keys go to the focused view first, as on a phone
	}

	private Run top () {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private Run current () {
		if (stack.isEmpty()) throw new IllegalStateException("no activity is running: the app has finished");
		return top();
	}

	// ---- lifecycle

	/** onPause of the current activity (libGDX then calls the game's pause()). */
	public void pause () {
		Run r = top();
		if (r != null && r.resumed) pause(r);
		settle();
	}

	public void resume () {
		Run r = top();
		if (r != null && !r.resumed) {
			r.controller.resume();
			r.resumed = true;
		}
		settle();
	}

	/** AndroidGraphics.pause() and destroy() (from onPause) block until a GL thread runs onDrawFrame. GLSurfaceView's own
	 * GLThread (it runs here, without a surface) serves the event pause() queues, but nothing serves destroy(): a helper
	 * thread calls onDrawFrame while a pause or destroy is pending, until onPause returns. */
	private void pause (Run r) {
		r.resumed = false;
		AndroidGraphics g = r.graphics;
		if (g == null) {
			r.controller.pause();
			return;
		}
		AtomicBoolean done = new AtomicBoolean();
		Thread gl = new Thread(() -> {
			while (!done.get()) {
				if (flag(g, "pause") || flag(g, "destroy")) g.onDrawFrame(gl10);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "host-gl");
		gl.setDaemon(true);
		gl.start();
		try {
			r.controller.pause();
		} finally {
			done.set(true);
			try {
				gl.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean flag (AndroidGraphics g, String name) {
		try {
			return field(name).getBoolean(g);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field (String name) {
		try {
			Field f = AndroidGraphics.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- touches (screen pixels, origin top-left)

	public void tap (float x, float y) {
		touch(0, MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(0, MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	public void drag (float x1, float y1, float x2, float y2) {
		drag(x1, y1, x2, y2, 30);
	}

	public void drag (float x1, float y1, float x2, float y2, int frames) {
		touch(0, MotionEvent.ACTION_DOWN, x1, y1);
		frames(2);
		for (int i = 1; i <= frames; i++) {
			float t = i / (float)frames;
			touch(0, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
			frames(1);
		}
		touch(0, MotionEvent.ACTION_UP, x2, y2);
		frames(2);
	}

	public void hold (float x, float y, int frames) {
		touch(0, MotionEvent.ACTION_DOWN, x, y);
		frames(frames);
		touch(0, MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	/** Two fingers moving at once (a from (ax1,ay1) to (ax2,ay2), b likewise), e.g. a pinch. */
	public void twoFingerDrag (float ax1, float ay1, float ax2, float ay2, float bx1, float by1, float bx2, float by2,
		int frames) {
		touch(0, MotionEvent.ACTION_DOWN, ax1, ay1);
		touch(1, MotionEvent.ACTION_POINTER_DOWN, bx1, by1);
		frames(2);
		for (int i = 1; i <= frames; i++) {
			float t = i / (float)frames;
			fingers.get(0)[0] = ax1 + (ax2 - ax1) * t;
			fingers.get(0)[1] = ay1 + (ay2 - ay1) * t;
			touch(1, MotionEvent.ACTION_MOVE, bx1 + (bx2 - bx1) * t, by1 + (by2 - by1) * t);
			frames(1);
		}
		touch(1, MotionEvent.ACTION_POINTER_UP, bx2, by2);
		touch(0, MotionEvent.ACTION_UP, ax2, ay2);
		frames(2);
	}

	/** Low-level: finger pointerId goes down, moves or goes up at (x, y); the event carries every finger that is down.
	 * DOWN/UP become POINTER_DOWN/POINTER_UP when other fingers are down (and the other way round). No frame is run. */
	public void touch (int pointerId, int action, float x, float y) {
		int a = action & MotionEvent.ACTION_MASK;
		boolean down = a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN;
		boolean up = a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP;
		if (down) {
			if (fingers.isEmpty()) {
				downTime = SystemClock.uptimeMillis();
				touchView = view();
			}
			fingers.put(pointerId, new float[2]);
			a = fingers.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN;
		} else if (!fingers.containsKey(pointerId)) throw new IllegalStateException("finger " + pointerId + " is not down");
		if (up) a = fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
		fingers.get(pointerId)[0] = x;
		fingers.get(pointerId)[1] = y;
		int n = fingers.size(), index = 0, i = 0;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (Map.Entry<Integer, float[]> f : fingers.entrySet()) {
			if (f.getKey() == pointerId) index = i;
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = f.getKey();
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = f.getValue()[0];
			coords[i].y = f.getValue()[1];
			coords[i].pressure = 1;
			coords[i].size = 1;
			i++;
		}
		if (a == MotionEvent.ACTION_POINTER_DOWN || a == MotionEvent.ACTION_POINTER_UP)
			a |= index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), a, n, props, coords, 0, 0, 1, 1, 0, 0,
			InputDevice.SOURCE_TOUCHSCREEN, 0);
		touchView.dispatchTouchEvent(e);
		e.recycle();
		if (up) fingers.remove(pointerId);
	}

	private View view () {
		Run r = current();
		return r.graphics != null ? r.graphics.getView() : r.activity().getWindow().getDecorView();
	}

	// ---- keys

	/** Press and release a key named as in Android's KEYCODE_ constants without the prefix: BACK, SPACE, DPAD_RIGHT, W. */
	public void key (String name) {
		keyDown(name);
		frames(1);
		if (top() != null) keyUp(name); // the key-down may have closed the app (BACK)
		frames(1);
	}

	public void keyDown (String name) {
		sendKey(KeyEvent.ACTION_DOWN, name);
	}

	public void keyUp (String name) {
		sendKey(KeyEvent.ACTION_UP, name);
	}

	/** Characters as a phone keyboard delivers them (one ACTION_MULTIPLE event), then a frame. */
	public void type (String text) {
		current().activity().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		frames(1);
	}

	private void sendKey (int action, String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
		long now = SystemClock.uptimeMillis();
		// through the activity: the focused gdx view's key listener first, then (if unhandled) onKeyDown/onBackPressed
		current().activity().dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
			0, InputDevice.SOURCE_KEYBOARD));
	}

	// ---- files

	/** Prints and returns "FILE <path relative to the files dir> <size>" for every file the app wrote there. */
	public List<String> files () {
		List<String> out = new ArrayList<>();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		list(dir, "", out);
		for (String line : out)
			System.out.println(line);
		return out;
	}

	private static void list (File dir, String prefix, List<String> out) {
		File[] children = dir.listFiles();
		if (children == null) return;
		java.util.Arrays.sort(children);
		for (File f : children) {
			if (f.isDirectory()) list(f, prefix + f.getName() + "/", out);
			else out.add("FILE " + prefix + f.getName() + " " + f.length());
		}
	}
}
