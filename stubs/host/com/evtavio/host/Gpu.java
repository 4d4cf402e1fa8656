// Stand-in for the host's GPU when the app runs on Robolectric (a JVM host, not a phone); not part of the game.
// java.lang.reflect.Proxy versions of libGDX's GL20 and of javax GL10 that draw nothing and answer queries plausibly.
package com.evtavio.host;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

public final class Gpu {
	public static final int WIDTH = 1920, HEIGHT = 1080;
	private static final AtomicInteger ids = new AtomicInteger(1);
	/** The last 64 glViewport calls, oldest first: {x, y, width, height, draw calls made since}. A record for tests. */
	public static final List<int[]> viewports = Collections.synchronizedList(new ArrayList<>());

	private Gpu () {
	}

	public static GL20 gl20 () {
		return (GL20)Proxy.newProxyInstance(Gpu.class.getClassLoader(), new Class<?>[] {GL20.class}, Gpu::answer);
	}

	public static GL10 gl10 () {
		return (GL10)Proxy.newProxyInstance(Gpu.class.getClassLoader(), new Class<?>[] {GL10.class}, Gpu::answer);
	}

	private static Object answer (Object proxy, Method m, Object[] a) {
		String name = m.getName();
		switch (name) {
		case "glViewport":
			if (viewports.size() == 64) viewports.remove(0);
			viewports.add(new int[] {(Integer)a[0], (Integer)a[1], (Integer)a[2], (Integer)a[3], 0});
			return null;
		case "glDrawArrays":
		case "glDrawElements":
			if (!viewports.isEmpty()) viewports.get(viewports.size() - 1)[4]++;
			return null;
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == a[0];
		case "toString":
			return "GPU stand-in";
		case "glGetString":
			return string((Integer)a[0]);
		case "glGetShaderInfoLog":
		case "glGetProgramInfoLog":
			return "";
		// Every query reads GL_NO_ERROR here, and framebuffers always read complete, whereas GL
		// reports real errors and status.
		case "glGetError":
			return GL20.GL_NO_ERROR;
		case "glCheckFramebufferStatus":
			return GL20.GL_FRAMEBUFFER_COMPLETE;
		case "glGetShaderiv":
		case "glGetProgramiv":
			int p = (Integer)a[1];
			IntBuffer b = (IntBuffer)a[2];
			// Compile and link status read 1 (success) whatever the source, and the active
			// attribute and uniform counts read 0, unlike GL, which reports the real results.
			b.put(b.position(), p == GL20.GL_ACTIVE_ATTRIBUTES || p == GL20.GL_ACTIVE_UNIFORMS || p == GL20.GL_INFO_LOG_LENGTH ? 0 : 1);
			return null;
		case "glGetIntegerv":
			int q = (Integer)a[0], at = a[1] instanceof IntBuffer ? ((IntBuffer)a[1]).position() : (Integer)a[2];
			// GL_VIEWPORT always reads the full 1920x1080 surface, not the last glViewport call as
			// GL does.
			int[] v = q == GL20.GL_VIEWPORT ? new int[] {0, 0, WIDTH, HEIGHT} : new int[] {integer(q)};
			for (int i = 0; i < v.length; i++)
				put(a[1], at + i, v[i]);
			return null;
		}
		if (name.startsWith("glGen") && a != null && a.length == 2 && a[1] instanceof IntBuffer) { // glGenTextures(n, buf)
			IntBuffer b = (IntBuffer)a[1];
			for (int i = 0, n = (Integer)a[0]; i < n; i++)
				b.put(b.position() + i, ids.getAndIncrement());
			return null;
		}
		Class<?> r = m.getReturnType();
		// Uniform and attribute locations are also fresh on each call, whereas GL returns the same
		// location for a name every time and -1 for an unknown one.
		if (r == int.class) return ids.getAndIncrement(); // shaders, programs, buffers, locations: a fresh id
		if (r == boolean.class) return false;
		if (r == float.class) return 0f;
		if (r == long.class) return 0L;
		if (r == String.class) return "";
		return null; // void calls (glReadPixels included) do nothing
	}

	private static String string (int name) {
		switch (name) {
		case GL20.GL_VERSION:
			return "OpenGL ES 2.0";
		case GL20.GL_VENDOR:
			return "Host";
		case GL20.GL_RENDERER:
			return "GPU stand-in";
		case GL20.GL_SHADING_LANGUAGE_VERSION:
			return "OpenGL ES GLSL ES 1.00";
		default:
			return "";
		}
	}

	private static int integer (int pname) {
		switch (pname) {
		case GL20.GL_MAX_TEXTURE_IMAGE_UNITS:
		case GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS:
		case GL20.GL_MAX_VERTEX_ATTRIBS:
			return 16;
		case GL20.GL_MAX_TEXTURE_SIZE:
		case GL20.GL_MAX_RENDERBUFFER_SIZE:
			return 4096;
		default:
			return 0;
		}
	}

	private static void put (Object buf, int index, int value) {
		if (buf instanceof IntBuffer) ((IntBuffer)buf).put(index, value);
		else if (buf instanceof int[]) ((int[])buf)[index] = value;
	}
}
