// Stand-in for the Google Cardboard SDK's HeadTransform: the head rotation as a column-major
// 4x4 matrix. There are no sensors here, so it stays the identity (head at rest) unless a caller
// or test turns it with setHeadView.
package com.google.vrtoolkit.cardboard;

public class HeadTransform {
	private final float[] headView = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	/** Copies the 16 floats of the head view matrix into out, starting at offset. */
	public void getHeadView (float[] out, int offset) {
		if (offset < 0 || offset + 16 > out.length) throw new IllegalArgumentException("Not enough space to write the result");
		System.arraycopy(headView, 0, out, offset, 16);
	}

	/** Replaces the head view matrix with the 16 floats of m starting at offset. */
	public void setHeadView (float[] m, int offset) {
		if (offset < 0 || offset + 16 > m.length) throw new IllegalArgumentException("Not enough values to read");
		System.arraycopy(m, offset, headView, 0, 16);
	}
}
