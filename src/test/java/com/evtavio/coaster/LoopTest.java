/*
 * Robolectric tests of the editor's special-piece button, which turns the piece after the start
 * track into a vertical loop. The first test checks the loop's shape from its cached points,
 * normals and derivatives, and that its height scales with length. It also checks that a new piece
 * added after the loop is standard again. The second test saves and reloads the track and expects
 * the same control points and special-type state. startWithLoop sets the loop up, and top()
 * measures its highest sampled y.
 */
package com.evtavio.coaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector3;
import com.evtavio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoopTest {
  static float top(Bezier bezier) {
    // Starting from 0 means an empty point list, or one with every y below zero, gives 0.
    float top = 0;
    for (Vector3 point : bezier.cachedPoints) {
      top = Math.max(top, point.y);
    }
    return top;
  }

  /** ADVANCED, then the special-piece button: the current piece becomes a vertical loop. */
  static Host startWithLoop() {
    Host host = Player.startEditor();
    Player.tap(host, GameClass.trackBuilder.toggleAdvancedButton);
    Player.tap(host, GameClass.trackBuilder.changeSpecialButton);
    // Four frames pass before the loop is read, as after every later length change.
    host.frames(4);
    return host;
  }

  @Test
  public void specialButtonTurnsThePieceIntoAVerticalLoop() {
    Host host = startWithLoop();
    TrackBuilder b = GameClass.trackBuilder;
    Bezier loop = b.curBezier;
    assertEquals("VERTICAL LOOP", b.changeSpecialButton.text);
    assertEquals(loop, GameClass.track.curves.get(1).bezier);
    // While a loop is the current piece, the left-turn button sits at x = -500.
    assertEquals(-500, b.changeLeftButton.x);

    Vector3 entry = GameClass.track.curves.get(0).bezier.dir(1).nor();
    assertEquals(0, loop.pos(0).dst(GameClass.track.curves.get(0).bezier.pos(1)), 0.01f);
    int topIndex = 0;
    for (int i = 0; i < loop.cachedPoints.size(); i++) {
      if (loop.cachedPoints.get(i).y > loop.cachedPoints.get(topIndex).y) topIndex = i;
    }
    // At the highest sample the normal points down (y below -0.9) and the tangent runs against the
    // entry direction.
    assertTrue(loop.normals.get(topIndex).y < -0.9f);
    assertTrue(loop.derivatives.get(topIndex).cpy().nor().dot(entry) < -0.9f);
    Vector3 exit = loop.dir(1).nor();
    // The exit must be parallel to the entry at the same height, yet shifted more than 2 sideways
    // from the entry line.
    assertTrue(exit.dot(entry) > 0.99f);
    assertEquals(loop.pos(0).y, loop.pos(1).y, 0.01f);
    assertTrue(loop.pos(1).sub(loop.pos(0)).crs(entry).len() > 2);

    float height = top(loop) - loop.pos(0).y;
    Player.drag(host, b.changeLenButton, 300, 0);
    host.frames(4);
    // Height scales with length over 15: for example, a length of 20 must give 20/15 of the first
    // height, within 0.5.
    assertEquals(b.curLen / 15 * height, top(loop) - loop.pos(0).y, 0.5f);

    Player.tap(host, b.addPieceButton);
    Player.waitForModels(host);
    assertEquals(3, GameClass.track.curves.size());
    // The added piece starts at the loop's end and shows the standard label.
    assertEquals(0, b.curBezier.pos(0).dst(loop.pos(1)), 0.01f);
    assertEquals("STANDARD PIECE", b.changeSpecialButton.text);

    Player.tap(host, b.selectPreviousPieceButton);
    Player.waitForModels(host);
    Player.tap(host, b.removePieceButton);
    // After removing from the previous piece, pressing the button again gives a standard cubic: no
    // special type and four control points.
    Player.tap(host, b.changeSpecialButton);
    host.frames(4);
    assertEquals("STANDARD PIECE", b.changeSpecialButton.text);
    assertNull(b.curBezier.specialType);
    assertEquals(4, b.curBezier.ctrlPoints.size());
  }

  @Test
  public void aTypedLengthResizesTheLoopWhichLoadsBackWithTheSameShape() {
    Host host = startWithLoop();
    TrackBuilder b = GameClass.trackBuilder;
    float height = top(b.curBezier) - b.curBezier.pos(0).y;
    host.hold(Player.x(b.changeLenButton), Player.y(b.changeLenButton), 100);
    host.type("10");
    Player.tapDialogButton(host, "ACCEPT");
    host.frames(4);
    assertEquals(10, b.curLen, 0);
    // A typed length of 10 must give 10/15 of the first height.
    assertEquals(10 / 15f * height, top(b.curBezier) - b.curBezier.pos(0).y, 0.5f);
    String saved = TrackSaver.saveToString(GameClass.track);
    Bezier before = GameClass.trackBuilder.curBezier;
    // The index is reset to 0 before loading, so the later value of 1 can only come from the saved
    // track.
    GameClass.trackBuilder.specialTrackTypeIndex = 0;
    GameClass.g.loadTrack(saved);
    Player.waitForModels(host);
    Bezier after = GameClass.track.curves.get(1).bezier;
    assertEquals(before.ctrlPoints.size(), after.ctrlPoints.size());
    for (int i = 0; i < before.ctrlPoints.size(); i++) {
      assertEquals(0, before.ctrlPoints.get(i).dst(after.ctrlPoints.get(i)), 0.001f);
    }
    assertEquals(1, GameClass.trackBuilder.specialTrackTypeIndex);
    assertEquals("VERTICAL LOOP", GameClass.trackBuilder.changeSpecialButton.text);
  }
}
