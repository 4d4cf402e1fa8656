// Stand-in for the Google Cardboard SDK's HeadTransform: the head rotation as a column-major
// 4x4 matrix. There are no sensors here, so it stays the identity: the head at rest.
package com.google.vrtoolkit.cardboard;

public class HeadTransform {
	private final float[] headView = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	/** Copies the 16 floats of the head view matrix into out, starting at offset. */
	public void getHeadView (float[] out, int offset) {
		System.arraycopy(headView, 0, out, offset, 16);
	}
}
