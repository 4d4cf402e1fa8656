/*
 * Starts the editor through Player and runs 60 frames. Then checks that the start track is a
 * station followed by a chain with one model instance, that the add-piece and length buttons are
 * placed, and that a tap at (100, 60) opens the Track menu.
 */
package com.evtavio.coaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtavio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsWithTheStartTrackAndItsEditor() {
    Host host = Player.startEditor();
    host.frames(60);
    assertEquals(2, GameClass.track.curves.size());
    assertEquals(TrackCurve.SegmentType.STATION, GameClass.track.curves.get(0).segmentType);
    assertEquals(TrackCurve.SegmentType.CHAIN, GameClass.track.curves.get(1).segmentType);
    assertEquals(1, GameClass.track.curves.get(1).modelInstances.size());
    assertTrue(GameClass.trackBuilder.addPieceButton.visible);
    assertTrue(GameClass.trackBuilder.changeLenButton.x > 0);
    host.tap(100, 60);
    assertTrue(TrackMenu.get().isOpen);
  }
}
