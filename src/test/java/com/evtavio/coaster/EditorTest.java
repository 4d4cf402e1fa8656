/*
 * Robolectric tests drive the coaster track editor through a Host that plays touches, keys and
 * frames, with Player turning buttons into screen points. They then check the static state that
 * GameClass shares: camera goals, the track's curves and selected index, and the TrackBuilder's
 * current values. Each test starts the editor afresh. After any step that adds, removes or selects
 * a piece, the test calls Player.waitForModels before asserting, so model building has settled.
 * typeValue and acceptTyped open and answer the numeric entry dialog and return its message, so
 * that validation errors can be asserted.
 */
package com.evtavio.coaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector3;
import com.evtavio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
  TrackBuilder builder() {
    return GameClass.trackBuilder;
  }

  /**
   * Indexes the curves by the track's selected index, so it throws if that index is out of range.
   */
  TrackCurve selected() {
    return GameClass.track.curves.get(GameClass.track.selectedTrackIndex);
  }

  /** Long-presses the button, types into the dialog that opens and accepts; returns the dialog's message. */
  String typeValue(Host host, Button button, String text) {
    // A 100-unit hold at the button's centre opens the entry dialog that acceptTyped then answers.
    host.hold(Player.x(button), Player.y(button), 100);
    return acceptTyped(host, text);
  }

  void doubleTap(Host host, Button button) {
    // Thirty idle frames separate the pair from earlier input. The two taps then follow with no
    // frames between them, and the tests treat that as a double tap.
    host.frames(30);
    Player.tap(host, button);
    Player.tap(host, button);
  }

  String acceptTyped(Host host, String text) {
    // The dialog is captured before ACCEPT because a valid value closes it, and after that peek
    // would no longer find it. On invalid input it stays open, showing the error as its first text
    // line.
    Dialog dialog = Dialog.dialogStack.peek();
    host.type(text);
    Player.tapDialogButton(host, "ACCEPT");
    return dialog.text[0];
  }

  @Test
  public void cameraPansTurnsAndZoomsButNotFromAButton() {
    Host host = Player.startEditor();
    Vector3 goal = GameClass.camPositionGoal.cpy();
    // A one-finger drag 200 px to the left must push the position goal's x up by more than 5.
    host.drag(600, 600, 400, 600, 20);
    assertTrue(GameClass.camPositionGoal.x > goal.x + 5);
    host.frames(60);
    // After 60 frames the camera has reached its goal exactly, not just nearly.
    assertEquals(GameClass.camPositionGoal, GameClass.cam.position);

    Vector3 direction = GameClass.camDirectionGoal.cpy();
    // The two fingers move in opposite vertical directions, a twist, which must turn the view
    // direction (cosine below 0.99).
    host.twoFingerDrag(700, 500, 700, 400, 1100, 500, 1100, 600, 20);
    assertTrue(GameClass.camDirectionGoal.dot(direction) < 0.99f);

    direction.set(GameClass.camDirectionGoal);
    goal.set(GameClass.camPositionGoal);
    // The fingers spread apart horizontally, a pinch-out, which must move the goal more than 5
    // along the old view direction.
    host.twoFingerDrag(800, 500, 600, 500, 1000, 500, 1200, 500, 20);
    assertTrue(GameClass.camPositionGoal.cpy().sub(goal).dot(direction) > 5);

    direction.set(GameClass.camDirectionGoal);
    goal.set(GameClass.camPositionGoal);
    host.tap(600, 600);
    // Tap then drag at the same point turns the view, while the position goal stays put.
    host.drag(600, 600, 450, 600, 20);
    assertTrue(GameClass.camDirectionGoal.dot(direction) < 0.99f);
    assertEquals(goal, GameClass.camPositionGoal);

    // W moves forward along the view and Q turns it, each held for 20 frames.
    Player.holdKey(host, "W", 20);
    assertTrue(GameClass.camPositionGoal.cpy().sub(goal).dot(GameClass.camDirectionGoal) > 5);
    direction.set(GameClass.camDirectionGoal);
    Player.holdKey(host, "Q", 20);
    assertTrue(GameClass.camDirectionGoal.dot(direction) < 0.99f);

    host.frames(60);
    goal.set(GameClass.camPositionGoal);
    direction.set(GameClass.camDirectionGoal);
    // A drag that starts on a button changes the length but must leave both camera goals
    // untouched.
    Player.drag(host, builder().changeLenButton, 200, 0);
    assertNotEquals(15, builder().curLen, 0.01f);
    assertEquals(goal, GameClass.camPositionGoal);
    assertEquals(direction, GameClass.camDirectionGoal);
  }

  @Test
  public void shapingButtonsAndKeysChangeThePieceWithinTheirLimits() {
    Host host = Player.startEditor();
    TrackBuilder b = builder();
    // An 800 px drag pins the length at one of its limits. It must also match the selected curve
    // and the distance between its first two control points.
    Player.drag(host, b.changeLenButton, 800, 0);
    assertTrue(b.curLen == b.maxLen || b.curLen == b.minLen);
    assertEquals(b.curLen, selected().curLen, 0);
    assertEquals(b.curLen, selected().bezier.ctrlPoints.get(1).dst(selected().bezier.ctrlPoints.get(0)), 0.01f);
    // A double tap resets the length to 15.
    doubleTap(host, b.changeLenButton);
    assertEquals(15, b.curLen, 0);

    Player.drag(host, b.changeLeftButton, 800, 0);
    assertEquals(b.maxLeft, Math.abs(b.curLeft), 0);
    Player.drag(host, b.changePitchButton, 0, 800);
    assertEquals(b.maxPitch, Math.abs(b.curPitch), 0);
    assertEquals(b.curPitch, selected().curPitch, 0);
    Player.drag(host, b.changeBankButton, 100, 0);
    assertNotEquals(0, b.curBank, 0.1f);
    assertEquals(b.curBank, selected().bezier.bankEnd, 0);
    // Starting from a nonzero bank, each double tap steps the bank through 0, 180, -180 and back
    // to 0.
    float[] bankCycle = {0, 180, -180, 0};
    for (float bank : bankCycle) {
      doubleTap(host, b.changeBankButton);
      assertEquals(bank, b.curBank, 0);
    }

    assertEquals("NOT A VALID NUMBER!", typeValue(host, b.changeLenButton, "abc"));
    // Each retry backspaces exactly the rejected text, since the field keeps what was typed. Here
    // "abc" is replaced by 30, which is out of range, then 30 by 20, which is accepted and closes
    // the dialog.
    assertEquals("MUST BE BETWEEN 1.25 AND 25.0", acceptTyped(host, "\b\b\b30"));
    acceptTyped(host, "\b\b20");
    assertFalse(Dialog.isOpen());
    assertEquals(20, b.curLen, 0);
    assertEquals(20, selected().curLen, 0);

    // Each pair is held 5 frames on the first key, then 10 frames on the second. Exactly one of
    // length, left, pitch and bank must end lower, and the failure message names the first key.
    String[][] keys = {{"EQUALS", "MINUS"}, {"RIGHT_BRACKET", "LEFT_BRACKET"}, {"APOSTROPHE", "SEMICOLON"}, {"PERIOD", "COMMA"}};
    for (String[] pair : keys) {
      float[] before = {b.curLen, b.curLeft, b.curPitch, b.curBank};
      Player.holdKey(host, pair[0], 5);
      Player.holdKey(host, pair[1], 10);
      float[] after = {b.curLen, b.curLeft, b.curPitch, b.curBank};
      int changed = 0;
      for (int i = 0; i < 4; i++) {
        if (after[i] < before[i]) changed++;
      }
      assertEquals(pair[0], 1, changed);
    }
  }

  @Test
  public void addRemoveAndSelectPiecesByButtonsAndKeys() {
    Host host = Player.startEditor();
    TrackBuilder b = builder();
    // The start track has two curves, so ADD makes three and selects the new one at index 2.
    Player.tap(host, b.addPieceButton);
    Player.waitForModels(host);
    assertEquals(3, GameClass.track.curves.size());
    assertEquals(2, GameClass.track.selectedTrackIndex);
    assertEquals(1, GameClass.track.curves.get(1).modelInstances.size());
    Player.tap(host, b.selectPreviousPieceButton);
    Player.waitForModels(host);
    assertEquals(1, GameClass.track.selectedTrackIndex);
    Player.tap(host, b.selectNextPieceButton);
    Player.waitForModels(host);
    assertEquals(2, GameClass.track.selectedTrackIndex);
    Player.tap(host, b.removePieceButton);
    Player.waitForModels(host);
    assertEquals(2, GameClass.track.curves.size());
    assertEquals(1, GameClass.track.selectedTrackIndex);

    // SPACE adds a piece the way the ADD button does, and DPAD_LEFT and DPAD_RIGHT step the
    // selection.
    host.key("SPACE");
    Player.waitForModels(host);
    assertEquals(3, GameClass.track.curves.size());
    host.key("DPAD_LEFT");
    Player.waitForModels(host);
    assertEquals(1, GameClass.track.selectedTrackIndex);
    host.key("DPAD_RIGHT");
    Player.waitForModels(host);
    assertEquals(2, GameClass.track.selectedTrackIndex);
  }

  @Test
  public void attachClosesTheCircuitAndRemoveReopensIt() {
    Host host = Player.startEditor();
    Player.tap(host, builder().addPieceButton);
    // One ADD, then six more pieces from buildNearCircuit, bring the end near the station so that
    // ATTACH becomes visible.
    Player.buildNearCircuit(host);
    assertTrue(builder().completeCircuitButton.visible);
    Player.tap(host, builder().completeCircuitButton);
    Player.waitForModels(host);
    TrackCurve last = GameClass.track.lastCurve();
    TrackCurve before = GameClass.track.curves.get(last.trackIndex - 1);
    TrackCurve station = GameClass.track.curves.get(0);
    assertTrue(last.isConnectedAtEnd);
    assertTrue(last.isCircuitCompleting);
    assertFalse(last.canBeEdited);
    // The closing piece must start at the previous piece's end and finish at the station's start,
    // heading the same way (cosine above 0.99).
    assertEquals(0, last.bezier.pos(0).dst(before.bezier.pos(1)), 0.1f);
    assertEquals(0, last.bezier.pos(1).dst(station.bezier.pos(0)), 0.1f);
    assertTrue(last.bezier.dir(1).nor().dot(station.bezier.dir(0).nor()) > 0.99f);
    assertEquals(1, GameClass.track.selectedTrackIndex);

    // Selecting previous from index 1 must land on the closing piece. Removing it clears its
    // closing state and brings ADD back.
    Player.tap(host, builder().selectPreviousPieceButton);
    Player.waitForModels(host);
    assertEquals(last.trackIndex, GameClass.track.selectedTrackIndex);
    Player.tap(host, builder().removePieceButton);
    Player.waitForModels(host);
    assertTrue(last.canBeEdited);
    assertFalse(last.isCircuitCompleting);
    assertTrue(builder().addPieceButton.visible);
  }

  @Test
  public void advancedButtonsSetSegmentBankingAndSpeedOfThePiece() {
    Host host = Player.startEditor();
    TrackBuilder b = builder();
    Player.tap(host, b.toggleAdvancedButton);
    assertTrue(b.changeSegTypeButton.visible);
    // Five taps step the segment type label through this order, ending at CHAIN.
    String[] cycle = {"BRAKE", "BLK BRAKE", "LIM", "NORMAL", "CHAIN"};
    for (String type : cycle) {
      Player.tap(host, b.changeSegTypeButton);
      assertEquals(type, b.changeSegTypeButton.text);
    }
    assertEquals(TrackCurve.SegmentType.CHAIN, selected().segmentType);
    Player.tap(host, b.changeSmoothBankingButton);
    assertEquals("LINEAR", b.changeSmoothBankingButton.text);
    assertFalse(selected().currentSmoothBanking);
    Player.tap(host, b.changeRelativeBankingButton);
    assertEquals("RELATIVE", b.changeRelativeBankingButton.text);
    assertTrue(selected().currentRelativeBanking);

    // A 300 px drag must move the speed off 4 and copy it to the selected curve.
    Player.drag(host, b.changeSpeedButton, 300, 0);
    assertNotEquals(4, b.curSpeed, 0.01f);
    assertEquals(b.curSpeed, selected().speed, 0);
    // Speeds are shown as stored value × 2.24, so the bounds 4.48 and 15.68 match stored 2 and 7.
    // Typing 10 stores 10 / 2.24 ≈ 4.464 and shows "10.0".
    assertEquals("MUST BE BETWEEN 4.48 AND 15.68", typeValue(host, b.changeSpeedButton, "50"));
    acceptTyped(host, "\b\b10");
    assertEquals(10 / 2.24f, selected().speed, 0.001f);
    assertEquals("10.0", b.changeSpeedButton.text);
    // The saved text must carry the stored speed as a ";speed;<value>;" field.
    assertTrue(TrackSaver.saveToString(GameClass.track).contains(";speed;" + selected().speed + ";"));
  }

  @Test
  public void backClosesTheDialogThenTheMenuThenLeaves() {
    Host host = Player.startEditor();
    host.hold(Player.x(builder().changeLenButton), Player.y(builder().changeLenButton), 100);
    assertTrue(Dialog.isOpen());
    host.key("BACK");
    assertFalse(Dialog.isOpen());
    // Tapping at (100, 60) opens the menu.
    host.tap(100, 60);
    assertTrue(Menu.isOpen());
    host.key("BACK");
    assertFalse(Menu.isOpen());
    // A third BACK, with nothing left to close, ends the activity within two frames.
    host.keyDown("BACK");
    host.frames(2);
    assertEquals(null, host.activity());
  }

  @Test
  public void typedValuesAreCheckedPerQuantityAndUnit() {
    // The preference must be written before the app starts so the editor reads metric units.
    Player.setPreferences("imperialUnits", false);
    Host host = Player.startEditor();
    TrackBuilder b = builder();
    assertEquals("MUST BE BETWEEN -45.0 AND 45.0", typeValue(host, b.changeLeftButton, "50"));
    acceptTyped(host, "\b\b-30");
    assertEquals(-30, b.curLeft, 0);
    // A typed bank of 200 is accepted as is, with no range message asserted.
    typeValue(host, b.changeBankButton, "200");
    assertEquals(200, b.curBank, 0);

    Player.tap(host, b.toggleAdvancedButton);
    Player.tap(host, b.changeSegTypeButton);
    // In metric, the speed bounds 7.2 to 144.0 are shown as stored × 3.6, so typing 36 stores 10
    // and shows "36.0".
    assertEquals("MUST BE BETWEEN 7.2 AND 144.0", typeValue(host, b.changeSpeedButton, "200"));
    acceptTyped(host, "\b\b\b36");
    assertEquals(10, b.curSpeed, 0.001f);
    assertEquals("36.0", b.changeSpeedButton.text);
    // The acceleration's upper bound is not fixed here, only its start. One backspace drops the 9,
    // and the accepted 1 is stored after toMpspf conversion.
    assertTrue(typeValue(host, b.changeAccelerationButton, "9").startsWith("MUST BE BETWEEN 0.0 AND "));
    acceptTyped(host, "\b1");
    assertEquals(UnitConverter.toMpspf(1), selected().accel, 0.0001f);
  }

  @Test
  public void removingAPieceRenumbersTheTrack() {
    Host host = Player.startEditor();
    // Three ADDs on the two-curve start track, then two previous-selections, leave index 2
    // selected.
    for (int i = 0; i < 3; i++) {
      Player.tap(host, builder().addPieceButton);
      Player.waitForModels(host);
    }
    Player.tap(host, builder().selectPreviousPieceButton);
    Player.waitForModels(host);
    Player.tap(host, builder().selectPreviousPieceButton);
    Player.waitForModels(host);
    assertEquals(2, GameClass.track.selectedTrackIndex);
    Player.tap(host, builder().removePieceButton);
    Player.waitForModels(host);
    assertTrue(selected().canBeEdited);
    Player.tap(host, builder().removePieceButton);
    Player.waitForModels(host);
    assertEquals(4, GameClass.track.curves.size());
    assertEquals(1, GameClass.track.selectedTrackIndex);
    // The remaining curves must be numbered 0 to 3 with no gaps, and only the one at index 1
    // flagged selected.
    for (int i = 0; i < 4; i++) {
      assertEquals(i, GameClass.track.curves.get(i).trackIndex);
      assertEquals(i == 1, GameClass.track.curves.get(i).isSelected);
    }
  }
}
