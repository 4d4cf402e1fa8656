package com.evtavio.coaster;

public class SpecialTrackMaker {
  public static String[][] specialTrackTypes = {{"STANDARD PIECE", null}, {"VERTICAL LOOP", "LOOP"}};

  public static void makeBezierForItsType(float len) {
    makeBezierForItsType(len, GameClass.trackBuilder.curBezier);
  }

  public static void makeBezierForItsType(float len, Bezier bezier) {
  }
}
