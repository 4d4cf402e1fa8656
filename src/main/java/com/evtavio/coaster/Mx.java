package com.evtavio.coaster;

import com.badlogic.gdx.math.Vector3;

import java.util.Locale;

/** Small math helpers shared by the editor, the track and the trains. */
public class Mx {
  /** Gravity in m/s². */
  public static final float G = 9.8f;

  public static boolean inBounds(float px, float py, float x, float y, float w, float h) {
    return px >= x && px <= x + w && py >= y && py <= y + h;
  }

  public static float within(float v, float min, float max) {
    return Math.max(min, Math.min(max, v));
  }

  /** Angle in degrees of the line from (x1, y1) to (x2, y2). */
  public static float calcAngle(float x1, float y1, float x2, float y2) {
    return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
  }

  public static float calcDis(float x1, float y1, float x2, float y2) {
    return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
  }

  public static float manhattan(Vector3 a, Vector3 b) {
    return Math.abs(a.x - b.x) + Math.abs(a.y - b.y) + Math.abs(a.z - b.z);
  }

  /** The number as text of at most maxLength characters (the whole part is always kept). */
  public static String round(float f, int maxLength) {
    String s = String.format(Locale.US, "%.3f", f).replaceAll("0+$", "");
    if (s.endsWith(".")) {
      s += "0";
    }
    if (s.length() > maxLength) {
      s = s.substring(0, Math.max(maxLength, s.indexOf('.')));
    }
    return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
  }
}
