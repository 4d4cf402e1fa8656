// Stand-in for the Google Cardboard SDK's Eye: one eye's type, its half of the screen, its view
// matrix (eye offset of half the inter-pupillary distance times the head view) and a perspective
// projection with a 90 degree vertical field of view and the aspect of that eye's viewport.
package com.google.vrtoolkit.cardboard;

public class Eye {
	public static class Type {
		public static final int LEFT = 1;
		public static final int RIGHT = 2;
	}

	/** Half the inter-pupillary distance, in metres. */
	private static final float HALF_IPD = 0.032f;

	private final int type;
	private final Viewport viewport;
	private final HeadTransform head;
	private final float[] headView = new float[16];
	private final float[] eyeView = new float[16];
	private final float[] perspective = new float[16];

	public Eye (int type, Viewport viewport, HeadTransform head) {
		this.type = type;
		this.viewport = viewport;
		this.head = head;
	}

	public Viewport getViewport () {
		return viewport;
	}

	/** Column-major view matrix of this eye: translation(+/-HALF_IPD, 0, 0) * headView. The left eye sees the world
	 * shifted +x, the right eye -x. The returned array is reused by later calls. */
	public float[] getEyeView () {
		head.getHeadView(headView, 0);
		float tx = type == Type.RIGHT ? -HALF_IPD : HALF_IPD;
		System.arraycopy(headView, 0, eyeView, 0, 16);
		for (int c = 0; c < 4; c++)
			eyeView[4 * c] += tx * headView[4 * c + 3];
		return eyeView;
	}

	/** Column-major OpenGL perspective projection: 90 degree vertical field of view, aspect = viewport width / height.
	 * The returned array is reused by later calls. */
	public float[] getPerspective (float zNear, float zFar) {
		float aspect = viewport.width > 0 && viewport.height > 0 ? (float)viewport.width / viewport.height : 1f;
		// Fixed here, unlike the Cardboard SDK, which derives each eye's field of view from the
		// viewer's lens parameters.
		float f = 1f; // 1 / tan(45 degrees)
		java.util.Arrays.fill(perspective, 0f);
		perspective[0] = f / aspect;
		perspective[5] = f;
		perspective[10] = (zFar + zNear) / (zNear - zFar);
		perspective[11] = -1f;
		perspective[14] = 2f * zFar * zNear / (zNear - zFar);
		return perspective;
	}
}
