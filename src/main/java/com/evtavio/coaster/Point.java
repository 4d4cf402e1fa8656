package com.evtavio.coaster;

/** A point on the HUD (the tutorial's pointer targets and offsets). */
public class Point {
  public float x;
  public float y;

  public Point(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public void reset() {
    x = 0;
    y = 0;
  }
}
