// Stand-in for the libGDX Cardboard backend's listener interface: an ApplicationListener that is
// also told about each stereo frame (head pose, each eye, frame end) instead of render().
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.ApplicationListener;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

public interface CardBoardApplicationListener extends ApplicationListener {
	void onNewFrame (HeadTransform headTransform);

	void onDrawEye (Eye eye);

	void onFinishFrame (Viewport viewport);

	void onRendererShutdown ();

	void onCardboardTrigger ();
}
