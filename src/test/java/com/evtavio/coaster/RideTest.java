package com.evtavio.coaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coaster.TrackCurve.SegmentType;
import com.evtavio.host.Host;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trains run the track, the ride camera and reset. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
  private static String piece(String type, float speed, float accel, float... p) {
    StringBuilder s = new StringBuilder("tc!;bezier;|bez!:ctrlPoints:");
    // Control points are x,y,z triples, with a space between points.
    for (int i = 0; i < p.length; i += 3) s.append(i > 0 ? " " : "").append(p[i]).append(',').append(p[i + 1]).append(',').append(p[i + 2]);
    // Every piece has zero banking, both banking flags off and point density 2.0.
    return s + ":bankStart:0:bankEnd:0:currentRelativeBanking:F:currentSmoothBanking:F:cachedPointDensity:2.0;segmentType;" + type
        + ";speed;" + speed + ";accel;" + accel;
  }

  /** A closed circuit: station, chain up 20 m, a falling turn, brake, two block brakes (3 sections), a long turn home. */
  private static final String CIRCUIT = "BOX_TUBULAR"
      + piece("STATION", 6, 2, -20, 5, 0, -10, 5, 0, 0, 5, 0)
      + piece("CHAIN", 4, 0, 0, 5, 0, 10, 5, 0, 30, 25, 0, 40, 25, 0)
      + piece("NORMAL", 6, 2, 40, 25, 0, 80, 25, 0, 80, 5, -60, 40, 5, -60)
      + piece("BRAKE", 5, 0.3f, 40, 5, -60, 30, 5, -60, 20, 5, -60)
      + piece("BLOCKBRAKE", 6, 0.3f, 20, 5, -60, 5, 5, -60, -10, 5, -60)
      + piece("NORMAL", 6, 2, -10, 5, -60, -20, 5, -60, -30, 5, -60)
      + piece("BLOCKBRAKE", 6, 0.3f, -30, 5, -60, -45, 5, -60, -60, 5, -60)
      + piece("NORMAL", 6, 2, -60, 5, -60, -90, 5, -60, -90, 5, 0, -20, 5, 0);

  private static Host startOnCircuit() {
    Host host = Player.startEditor();
    GameClass.g.loadTrack(CIRCUIT);
    Player.waitForModels(host);
    GameClass.g.resetTrains();
    return host;
  }

  /** The piece under the train's head car. */
  private static SegmentType head(Train t) {
    // The x of the int position is the index of the piece holding the head car.
    return GameClass.track.curves.get((int) GameClass.track.getIntPos(t.carPos[0]).x).segmentType;
  }

  /** A Sound that records the last volume set for each of its instances. */
  private static Sound recorder(Map<Long, Float> volumes) {
    long[] next = {1};
    // Calls returning long (new sound instances) get ids 1, 2, 3 and so on; every other call
    // returns null, so a method with another primitive return type would throw.
    return (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] {Sound.class}, (p, m, a) -> {
      if (m.getName().equals("setVolume")) volumes.put((Long) a[0], (Float) a[1]);
      return m.getReturnType() == long.class ? next[0]++ : null;
    });
  }

  @Test
  public void trainsRunTheCircuitInTheirOwnBlockSectionsWithSound() {
    Map<Long, Float> track = new HashMap<>();
    Map<Long, Float> chain = new HashMap<>();
    // Set before the start so every instance the trains make is recorded.
    Train.trackSound = recorder(track);
    Train.chainSound = recorder(chain);
    Host host = startOnCircuit();
    Train a = GameClass.trains[0];
    Train b = GameClass.trains[1];
    assertTrue(b.exists);
    for (int i = 2; i < 5; i++) assertFalse(GameClass.trains[i].exists);
    int held = 0;
    int rest = 0;
    int waitedAtBlock = 0;
    float top = 0;
    boolean silentAtRest = true;
    boolean braked = false;
    // Stops once trains[0] has waited at a block brake and trains[1] is past 40 m again, or after
    // 4000 frames.
    for (int f = 0; f < 4000 && !(waitedAtBlock > 0 && b.posM > 40); f++) { // until trains[1] is up its chain again
      host.frames(1);
      // Two trains never share a block section on any frame.
      assertTrue(a.blockSection != b.blockSection);
      rest = a.speed == 0 ? rest + 1 : 0;
      if (rest > 0 && head(a) == SegmentType.STATION) held++;
      // After more than five frames at rest the track sound must be at volume 0.
      if (rest > 5) silentAtRest &= track.get(a.trackSoundInstance) == 0;
      if (a.posM > 25 && a.posM < 59) {
        assertEquals(4, a.speed, 0.2f); // the whole train on the chain
        assertTrue(chain.get(a.chainSoundInstance) > 0);
      }
      top = Math.max(top, a.speed);
      // Counts as braked only after a run faster than 10 m/s ends near the brake piece's 5 m/s.
      if (head(a) == SegmentType.BLOCKBRAKE && waitedAtBlock == 0) braked |= top > 10 && a.speed < 5.3f;
      // The station's section is 2; trains[0] must stand at the block brake while trains[1] is in
      // it.
      if (a.speed == 0 && head(a) == SegmentType.BLOCKBRAKE && b.blockSection == 2) waitedAtBlock++; // the station's section is taken
    }
    // The hold is 150 frames, give or take 3.
    assertEquals(150, held, 3); // stopped in the station for its hold, then up the chain at the chain's speed
    assertTrue(silentAtRest && a.trackSoundInstance > 0);
    assertTrue(top > 12); // downhill
    assertTrue(braked);
    assertTrue(waitedAtBlock > 60);
    assertTrue(chain.get(b.chainSoundInstance) > 0);

    host.tap(100, 60); // MENU, New track: one block section, one train
    Player.tapMenuItem(host, 0, 150);
    Player.tapDialogButton(host, "YES");
    assertFalse(b.exists);
    assertEquals(0, chain.get(b.chainSoundInstance), 0);
    assertEquals(0, track.get(b.trackSoundInstance), 0);
  }

  @Test
  public void rideButtonPutsTheCameraInTheHeadCarAndBack() {
    Host host = Player.startEditor();
    Train a = GameClass.trains[0];
    Player.tap(host, GameClass.toggleRideCameraButton);
    assertTrue(GameClass.isOnRideCamera && a.isOnCamera);
    for (int i = 0; i < 2; i++) {
      Vector3 at = GameClass.track.pos(a.carPos[0]);
      assertTrue(GameClass.cam.position.dst(at) < 2);
      assertTrue(GameClass.cam.direction.dot(GameClass.track.dir(a.carPos[0]).nor()) > 0.99f);
      host.frames(300); // along with the train
    }
    Player.tap(host, GameClass.trackBuilder.addPieceButton);
    // ADD is ignored while riding, so there are still two pieces.
    assertEquals(2, GameClass.track.curves.size()); // the editor does not act
    Player.tap(host, GameClass.toggleRideCameraButton);
    assertFalse(GameClass.isOnRideCamera || a.isOnCamera);
    host.frames(60);
    // Within 60 frames the camera is back on the editor's goal.
    assertTrue(GameClass.cam.position.dst(GameClass.camPositionGoal) < 0.1f);
    Player.tap(host, GameClass.trackBuilder.addPieceButton);
    assertEquals(3, GameClass.track.curves.size());
  }

  @Test
  public void resetPutsTheTrainsBackAtTheStation() {
    Host host = startOnCircuit();
    Train a = GameClass.trains[0];
    Train b = GameClass.trains[1];
    float bStart = b.posM;
    host.frames(600);
    assertTrue(a.posM > 30 && b.posM > bStart + 20);
    Player.tap(host, GameClass.resetRideButton);
    // Reset puts trains[0] near the start in the station's section and trains[1] back where it
    // began.
    assertTrue(a.posM < 10 && a.blockSection == 2);
    assertEquals(bStart, b.posM, 1);
    host.frames(150);
    assertTrue(a.speed == 0 && head(a) == SegmentType.STATION);
  }

  @Test
  public void stationHoldsATrainForItsTime() {
    Player.setPreferences("tutorialAtLaunch", false);
    // No wait for models here, so the hold is counted from the very first frame.
    Host host = Host.start(); // from the first frame: the start track's station takes its brake when its model is made
    Train a = GameClass.trains[0];
    int held = 0;
    // Runs until the train has been held and then moves again, at most 400 frames.
    for (int f = 0; f < 400 && (held == 0 || a.speed == 0); f++) {
      host.frames(1);
      if (a.speed == 0) held++;
    }
    assertEquals(150, held, 3);
    host.frames(30);
    assertEquals(SegmentType.CHAIN, head(a));
  }

  @Test
  public void chainPullsUpToItsSpeedAndNeverBrakes() {
    Host host = Player.startEditor();
    Train a = GameClass.trains[0];
    GameClass.track.curves.get(1).speed = 6;
    host.frames(480);
    assertTrue(a.posM > 30); // all cars on the (level) chain: pulled up to its speed
    // 6.05 ± 0.06 accepts a small overshoot above the chain speed of 6.
    assertEquals(6.05f, a.speed, 0.06f);
    // A chain slower than the train does not slow it.
    GameClass.track.curves.get(1).speed = 3; // a faster train is not held back
    host.frames(60);
    assertTrue(a.speed > 5.9f);
  }

  @Test
  public void blockBrakeHoldsATrainWhileTheNextSectionIsTaken() {
    Host host = startOnCircuit();
    Train a = GameClass.trains[0];
    Train b = GameClass.trains[1];
    // 220 m lies between the two block brakes, in section 1.
    a.posM = 220; // standing between the block brakes: section 1
    a.speed = 0;
    a.blockSection = 1;
    a.wasInStation = false;
    host.frames(300);
    // trains[1] stands in section 0 while section 1 is taken.
    assertTrue(b.speed == 0 && b.isInBlockBrakesOrStation && b.blockSection == 0);
    a.speed = 5; // it moves on into the last section
    for (int f = 0; f < 600 && a.blockSection == 1; f++) host.frames(1);
    assertEquals(2, a.blockSection);
    host.frames(60);
    // Once trains[0] reaches section 2, trains[1] moves into section 1.
    assertTrue(b.blockSection == 1 && b.speed > 3);
  }
}
