// Stand-in for the host's GPU when the app runs on Robolectric (a JVM host, not a phone); not part of the game.
// Replaces android-all's class (built by EGL10's constants) so that no native GL code is touched.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl (long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL () {
		return null;
	}

	@Override
	public boolean equals (Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl)o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode () {
		return Long.hashCode(mEGLContext);
	}
}
