package com.evtavio.coaster;

import com.badlogic.gdx.math.Vector3;

/**
 * Special track pieces: shapes that are not made from length, yaw, pitch and banking. A piece's
 * bezier names its special type; the shape is laid out from the piece's start point and direction.
 */
public class SpecialTrackMaker {
  /** {button text, special type}; index 0 is the standard piece. */
  public static String[][] specialTrackTypes = {{"STANDARD PIECE", null}, {"VERTICAL LOOP", "loop"}};

  /**
   * The vertical loop's control points as {forward, up}, in units of the loop's scale: it rises,
   * turns over at the top and comes back down level, heading the way it started.
   */
  static final float[][] loopPoints = {{0, 0}, {1, 0}, {2, 0}, {3, 2}, {2, 4}, {-1, 4}, {-2, 2}, {-1, 0}, {0, 0}, {1, 0}};
  /** Loop scale per metre of piece length. */
  static final float loopScale = 0.6f;
  /** How far to the side the loop ends, so it clears its own entry (metres). */
  static final float loopSideOffset = 3.5f;

  /** Shapes the editor's current piece. */
  public static void makeBezierForItsType(float len) {
    makeBezierForItsType(len, GameClass.trackBuilder.curBezier);
  }

  public static void makeBezierForItsType(float len, Bezier bezier) {
    if (bezier.specialType == null) {
      return;
    }
    Vector3 start = bezier.ctrlPoints.get(0).cpy();
    Vector3 dir = bezier.forcedStartingDir != null ? bezier.forcedStartingDir.cpy() : bezier.ctrlPoints.get(1).cpy().sub(start);
    dir.nor();
    Vector3 forward = new Vector3(dir.x, 0, dir.z).nor();
    if (forward.isZero()) {
      forward.set(1, 0, 0);
    }
    Vector3 side = forward.cpy().crs(Vector3.Y).nor();
    float scale = len * loopScale;

    bezier.clampNumCtrlPoints(loopPoints.length);
    for (int i = 0; i < loopPoints.length; i++) {
      bezier.ctrlPoints.get(i).set(start)
          .mulAdd(forward, loopPoints[i][0] * scale)
          .mulAdd(Vector3.Y, loopPoints[i][1] * scale)
          .mulAdd(side, loopSideOffset * i / (loopPoints.length - 1));
    }
    // Leave along the previous piece's direction, so the track stays smooth where they meet.
    bezier.ctrlPoints.get(1).set(start).mulAdd(dir, scale);
    bezier.bankEnd = 0;
    bezier.update();
  }
}
