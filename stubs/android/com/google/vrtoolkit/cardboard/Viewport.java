// Stand-in for the Google Cardboard SDK's Viewport: a plain screen rectangle in pixels
// (origin bottom-left, as for glViewport) that the stand-in backend fills in each frame.
package com.google.vrtoolkit.cardboard;

public class Viewport {
	public int x, y, width, height;
}
