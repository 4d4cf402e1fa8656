/*
 * Static float conversions between units, where each conversion has an inverse dividing by the
 * same factor, so a round trip returns the input up to float rounding.
 */
package com.evtavio.coaster;

public class UnitConverter {
  public static float toFeet(float meters) {
    return meters * 3.28f;
  }
  
  public static float toMeters(float feet) {
    return feet / 3.28f;
  }
  
  public static float toKPH(float mps) {
    return mps * 3.6f;
  }
  
  public static float toMPH(float mps) {
    return mps * 2.24f;
  }
  
  public static float toMPS(float mph) {
    return mph / 2.24f;
  } 
  
  public static float toMPSFromKMPH(float kph) {
    return kph / 3.6f;
  }
  
  public static float toGs(float mpspf) {
    // For example, 1 becomes 1 × 0.10197 × 60 ≈ 6.118, and toMpspf divides by both factors again.
    return mpspf * 0.10197f * 60f;
  }

  public static float toMpspf(float gs) {
    return gs / 0.10197f / 60f;
  }

}
