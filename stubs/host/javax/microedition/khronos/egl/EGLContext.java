// Stand-in for the host's GPU when the app runs on Robolectric (a JVM host, not a phone); not part of the game.
// Robolectric loads javax.* from outside its sandbox, so android-all's EGLContext would die on a native call.
// This one answers with an EGL10 that reports one config and otherwise does nothing.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLConfig CONFIG = new EGLConfig() {};
	private static final EGLSurface SURFACE = new EGLSurface() {};
	private static final EGLContext CONTEXT = new EGLContextImpl(1);
	private static final EGL EGL_INSTANCE = (EGL)Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
		new Class<?>[] {EGL10.class}, (proxy, m, a) -> {
			switch (m.getName()) {
			case "eglChooseConfig":
				if (a[2] != null && ((EGLConfig[])a[2]).length > 0) ((EGLConfig[])a[2])[0] = CONFIG;
				if (a[4] != null) ((int[])a[4])[0] = 1;
				return true;
			case "eglGetConfigAttrib":
				int attr = (Integer)a[2];
				((int[])a[3])[0] = attr == EGL10.EGL_RED_SIZE || attr == EGL10.EGL_GREEN_SIZE || attr == EGL10.EGL_BLUE_SIZE
					|| attr == EGL10.EGL_ALPHA_SIZE ? 8 : attr == EGL10.EGL_DEPTH_SIZE ? 16 : 0;
				return true;
			case "eglGetDisplay":
			case "eglGetCurrentDisplay":
				return DISPLAY;
			case "eglCreateContext":
			case "eglGetCurrentContext":
				return CONTEXT;
			case "eglCreateWindowSurface":
			case "eglCreatePbufferSurface":
			case "eglCreatePixmapSurface":
			case "eglGetCurrentSurface":
				return SURFACE;
			case "eglGetError":
				return EGL10.EGL_SUCCESS;
			case "eglQueryString":
				return "";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			case "toString":
				return "EGL stand-in";
			}
			return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
		});

	public static EGL getEGL () {
		return EGL_INSTANCE;
	}

	public abstract GL getGL ();
}
