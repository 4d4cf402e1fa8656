/*
 * Plays the game's tutorial on a simulated phone the way a new player would, checking that each
 * action moves Tutorial.state to its next value and that editor and ride buttons appear only as
 * the tutorial reaches them. A second test turns the tutorialAtLaunch preference off and checks
 * that the tutorial never starts and that the buttons show at once. waitForState is the shared
 * step that runs frames until the tutorial catches up.
 */
package com.evtavio.coaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtavio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
  static void waitForState(Host host, int state) {
    // Runs at most 3000 frames (50 s of phone time at 1/60 s each) and stops as soon as the state
    // reaches or passes the target, so the assertion below fails both on a timeout and on a
    // skipped step.
    for (int i = 0; i < 3000 && Tutorial.state < state; i++) {
      host.frames(1);
    }
    assertEquals(state, Tutorial.state);
  }

  /** Drags the button as the tutorial asks, then double-taps it back to its start value. */
  static void dragAndReset(Host host, Button button, float dx, float dy) {
    Player.drag(host, button, dx, dy);
    host.frames(30);
    Player.tap(host, button);
    Player.tap(host, button);
  }

  @Test
  public void aNewPlayerFollowingTheMessagesReachesTheEnd() {
    Host host = Host.start();
    TrackBuilder b = GameClass.trackBuilder;
    waitForState(host, 2);
    assertFalse(b.changeLenButton.visible);
    assertFalse(GameClass.toggleRideCameraButton.visible);
    host.drag(600, 600, 400, 600, 20);
    waitForState(host, 3);
    host.tap(600, 600);
    host.drag(600, 600, 450, 600, 20);
    waitForState(host, 6);
    assertTrue(b.changeLenButton.visible);
    assertFalse(b.changeLeftButton.visible);
    // Each drag-and-reset pair must advance the state by exactly one, from 6 up to 10.
    dragAndReset(host, b.changeLenButton, 100, 0);
    waitForState(host, 7);
    dragAndReset(host, b.changeLeftButton, 100, 0);
    waitForState(host, 8);
    dragAndReset(host, b.changePitchButton, 0, -100);
    waitForState(host, 9);
    dragAndReset(host, b.changeBankButton, 100, 0);
    waitForState(host, 10);
    Player.tap(host, b.addPieceButton);
    waitForState(host, 11);
    Player.tap(host, b.toggleAdvancedButton);
    waitForState(host, 12);
    // Four taps must bring the segment type round to NORMAL.
    for (int i = 0; i < 4; i++) {
      Player.tap(host, b.changeSegTypeButton);
    }
    assertEquals("NORMAL", b.changeSegTypeButton.text);
    waitForState(host, 13);
    Player.buildNearCircuit(host);
    waitForState(host, 14);
    Player.tap(host, b.completeCircuitButton);
    waitForState(host, 15);
    Player.tap(host, b.selectNextPieceButton);
    waitForState(host, 17);
    Player.tap(host, GameClass.toggleRideCameraButton);
    waitForState(host, 18);
    // 300 frames is 5 s of riding, so the reset below must bring the train back near the start,
    // below 10 m.
    host.frames(300);
    Player.tap(host, GameClass.resetRideButton);
    assertTrue(GameClass.trains[0].posM < 10);
    waitForState(host, 19);
    assertEquals("Wonderful! These are the basics to the game.", Tutorial.message1);
    // 200 frames (about 3.3 s) lets the closing message pass before the tutorial switches itself
    // off.
    host.frames(200);
    assertFalse(Tutorial.isEnabled);
    Button[] shown = {b.selectPreviousPieceButton, b.selectNextPieceButton, b.removePieceButton,
        GameClass.toggleRideCameraButton, GameClass.resetRideButton};
    for (Button button : shown) {
      assertTrue(button.text, button.visible);
    }
  }

  @Test
  public void withTheOptionOffTheEditorStartsWithAllItsButtons() {
    Player.setPreferences("tutorialAtLaunch", false);
    Host host = Host.start();
    host.frames(300);
    assertFalse(Tutorial.isEnabled);
    // A state of -1 means the tutorial never started.
    assertEquals(-1, Tutorial.state);
    TrackBuilder b = GameClass.trackBuilder;
    for (Button button : new Button[] {b.changeLenButton, b.addPieceButton, b.toggleAdvancedButton, GameClass.toggleRideCameraButton}) {
      assertTrue(button.text, button.visible);
    }
  }
}
