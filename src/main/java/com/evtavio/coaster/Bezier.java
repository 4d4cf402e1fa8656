/*
 * Samples a Bezier curve from its control points by repeated linear interpolation and caches four
 * things per step: the points, the step vectors between them, a banked frame of normal and left
 * normal, and the fraction of total length reached. make rebuilds every cache in a fixed order:
 * child first, then points, step vectors, lengths, normals, and last the length table, and the
 * pos, dir, nor and leftNor queries read those caches only after make has filled them. Curves
 * chain through childBezier, and each query hands parameters beyond this curve's share of the
 * total length on to the child. Values at the last step blend into the first value of the child or
 * of the next connected curve in the owning track.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

public class Bezier {
  public ArrayList<Vector3> ctrlPoints = new ArrayList<Vector3>();
  /**
   * Points sampled on this curve alone; after make there is one point per step vector, ending at
   * the point for t = 1.
   */
  public ArrayList<Vector3> cachedPoints = new ArrayList<Vector3>();
  public Bezier childBezier;
  public Bezier parentBezier;
  public Vector3 forcedStartingDir = null;
  public Vector3 forcedStartingLeftNor = null;
  /**
   * Step vectors between consecutive sampled points, not unit length; summing their lengths gives
   * the arc length.
   */
  public ArrayList<Vector3> derivatives = new ArrayList<Vector3>();
  public ArrayList<Vector3> normals = new ArrayList<Vector3>();
  public ArrayList<Vector3> leftNormals = new ArrayList<Vector3>();
  /**
   * Fraction of the whole chain's length reached at the start of each step, filled by calcPos.
   */
  public ArrayList<Float> dirLenList = new ArrayList<Float>();
  /**
   * Roll in degrees around the travel direction at the start and end of this curve, passed to
   * Vector3.rotate.
   */
  public float bankStart = 0;
  public float bankEnd = 0;
  public boolean currentRelativeBanking = false;
  public boolean currentSmoothBanking = false;
  /**
   * Scaled by make into a step in t; larger values give denser sampling.
   */
  public float cachedPointDensity = 2f;
  /**
   * Arc length of this curve plus all chained children; selfLength covers this curve only.
   */
  public float length;
  public float selfLength = 0;
  public TrackCurve owner = null;
  public float logisticCurveHalfDomain = 6f;
  public float logisticCurveBeginOffset = 0;
  public float logisticCurveRange = 1f;
  public int debugMakeId = -1;
  public int debugBezId = -1;
  public boolean lockedMaking = false;
  
  String specialType;
  
  public Bezier() {
    debugBezId = (int) (Math.random() * 1000);
  }
  
  public Bezier(ArrayList<Vector3> cps) {
    this.ctrlPoints = cps;
    debugBezId = (int) (Math.random() * 1000);
  }
  
  /**
   * Returns false without rebuilding while lockedMaking is set, otherwise rebuilds and throws if
   * populateNormals left normals empty.
   */
  public boolean update() {
    if (lockedMaking) {
      Gdx.app.log("COASTER", "Bezier locked making");
      return false;
    }
    updateChildBezierMeta();
    make();
    if (normals.isEmpty()) {
      System.out.println("ERROR");
      System.out.print("ControlPoints:");
      for (Vector3 v : this.ctrlPoints) {
        System.out.print(" " + v);
      }
      throw new RuntimeException("NORMALS WAS EMPTY!!!");
    }
    return true;
  }
  
  public void updateChildBezierMeta() {
    if (childBezier == null) return;
  }
  
  /**
   * Walks to the end of the chain, so repeated calls append rather than replace; b's parent
   * becomes the curve directly before it.
   */
  public void addChildBezier(Bezier b) {
    if (childBezier == null) {
      childBezier = b;
      childBezier.parentBezier = this;
    } else {
      childBezier.addChildBezier(b);
    }
  }
  
  public void throwIfEmpty() {
    if (cachedPoints.isEmpty()) {
      throw new RuntimeException("EMPTY ERROR: makeid = " + this.debugMakeId + ", bezid = " + this.debugBezId);
    }
  }
  
  /**
   * f is a fraction of the whole chain's length; from selfLength / length onward it is rescaled
   * into the child's range, e.g. selfLength 30, length 50, f 0.8 gives (40 - 30) / 20 = 0.5.
   */
  public Vector3 pos(float f) {
    throwIfEmpty();
    
    if (childBezier != null && f >= selfLength / length) {
      return childBezier.pos((f * length - selfLength) / (length - selfLength));
    }
    // x of intPos is the step index and y the fraction within it, so the result is linear between
    // the two bracketing cached points.
    Vector3 intPos = getIntPos(f, true);
    return inBetween(intPos.y, cachedPoints.get((int) intPos.x), cachedPoints.get((int) intPos.x + 1));
  }
  
  public Vector3 dir(float f) {
    throwIfEmpty();
    if (childBezier != null && f >= selfLength / length) {
      return childBezier.dir((f * length - selfLength) / (length - selfLength));
    }
    Vector3 intPos = getIntPos(f, false);
    // At the last bracket, the next value comes from the first step of the child, or of the next
    // curve in the owner's track when connected at the end, so direction does not jump at the
    // join; with neither, the step vector is returned unblended.
    if ((int) intPos.x == this.derivatives.size() - 2) {
      if (childBezier != null) {
        return weightedAverage(intPos.y, derivatives.get((int) intPos.x), childBezier.derivatives.get(0));
      }
      if (owner != null && owner.track != null && owner.track.curves.size() - 1 > owner.trackIndex && owner.isConnectedAtEnd) {
        return weightedAverage(intPos.y, derivatives.get((int) intPos.x), owner.track.curves.get(owner.trackIndex + 1).bezier.derivatives.get(0));
      }
      return VPool.cln2(derivatives.get((int) intPos.x));
    }
    return weightedAverage(intPos.y, derivatives.get((int) intPos.x), derivatives.get((int) intPos.x + 1));
  }
  
  /**
   * Same routing and end blending as dir, applied to the normals.
   */
  public Vector3 nor(float f) {
    throwIfEmpty();
    if (childBezier != null && f >= selfLength / length) {
      return childBezier.nor((f * length - selfLength) / (length - selfLength));
    }
    Vector3 intPos = getIntPos(f, false);
    if ((int) intPos.x == this.normals.size() - 2) {
      if (childBezier != null) {
        return weightedAverage(intPos.y, normals.get((int) intPos.x), childBezier.normals.get(0));
      }
      if (owner != null && owner.track != null && owner.track.curves.size() - 1 > owner.trackIndex && owner.isConnectedAtEnd) {
        return weightedAverage(intPos.y, normals.get((int) intPos.x), owner.track.curves.get(owner.trackIndex + 1).bezier.normals.get(0));
      }
      return VPool.cln2(normals.get((int) intPos.x));
    }
    return weightedAverage(intPos.y, normals.get((int) intPos.x), normals.get((int) intPos.x + 1));
  }
  
  /**
   * Same routing and end blending as dir, applied to the left normals.
   */
  public Vector3 leftNor(float f) {
    throwIfEmpty();
    if (childBezier != null && f >= selfLength / length) {
      return childBezier.leftNor((f * length - selfLength) / (length - selfLength));
    }
    Vector3 intPos = getIntPos(f, false);
    if ((int) intPos.x == this.leftNormals.size() - 2) {
      if (childBezier != null) {
        return weightedAverage(intPos.y, leftNormals.get((int) intPos.x), childBezier.leftNormals.get(0));
      }
      if (owner != null && owner.track != null && owner.track.curves.size() - 1 > owner.trackIndex && owner.isConnectedAtEnd) {
        return weightedAverage(intPos.y, leftNormals.get((int) intPos.x), owner.track.curves.get(owner.trackIndex + 1).bezier.leftNormals.get(0));
      }
      return VPool.cln2(leftNormals.get((int) intPos.x));
    }
    return weightedAverage(intPos.y, leftNormals.get((int) intPos.x), leftNormals.get((int) intPos.x + 1));
    
  }
  
  /**
   * A Bezier curve is never longer than its control polygon; make uses this length to pick the
   * sampling step.
   */
  public float calcCtrlPointsLength() {
    float len = 0;
    for (int i = 1; i < ctrlPoints.size(); i++) {
      len += ctrlPoints.get(i).dst(ctrlPoints.get(i - 1));
    }
    return len;
  }
  
  /**
   * The child is measured first so length includes it; selfLength leaves out the last step vector,
   * which runs past t = 1 to the extra sample.
   */
  public float calcLength() {
    float len = 0;
    if (childBezier != null) {
      len = childBezier.calcLength();
    }
    selfLength = 0;
    for (int i = 0; i < this.derivatives.size() - 1; i++) {
      selfLength += this.derivatives.get(i).len();
    }
    this.length = selfLength + len;
    return this.length;
  }
  
  public void make() {
    Gdx.app.log("COASTER", "MAKE");
    if (childBezier != null) {
      // The child is rebuilt first because calcLength and the end blends read its lengths and
      // derivatives.
      childBezier.make();
    }
    float density = cachedPointDensity / calcCtrlPointsLength();
    if (GameClass.isMobile) {
      density = density * 1f;
    }
    if (GameClass.isInVRMode) {
      // In VR mode the step in t is 1.5 times larger, giving fewer samples.
      density = density * 1.5f;
    }
    // step size chosen so that a whole number of steps spans [0, 1]
    density = 1f / (int) (1f / (density > 0.05 ? 0.05f : density));
    cachedPoints.clear();
    derivatives.clear();
    normals.clear();
    leftNormals.clear();
    float last_f = 0;
    for (float f = 0; f <= 1; f += density) {
      last_f = f;
      cachedPoints.add(makeRecursive(f, ctrlPoints).cpy());
    }
    // A last sample within half a step of 1 is dropped, so the exact end sample added next cannot
    // make a near-zero step.
    if (1 - last_f < density / 2) {
      cachedPoints.remove(cachedPoints.size() - 1);
    }
    cachedPoints.add(makeRecursive(1, ctrlPoints).cpy());
    // One sample past the end continues the same polynomial, so the last step vector exists;
    // populateNormals removes this point again.
    cachedPoints.add(makeRecursive(1 + density, ctrlPoints).cpy());
    for (int i = 1; i < cachedPoints.size(); i++) {
      derivatives.add(VPool.cln2(cachedPoints.get(i)).sub(cachedPoints.get(i - 1)).cpy());
    }
    // Order matters: calcPos divides by length, and populateNormals needs the step vectors.
    calcLength();
    populateNormals();
    calcPos();
    
    this.debugMakeId = (int) (Math.random() * 10000);
    Gdx.app.log("COASTER", "MAKE FINISHED: makeid = " + this.debugMakeId + ", bezid = " + this.debugBezId);
  }
  
  /**
   * Entry i is the share of length reached before step i, and the last step is left out, e.g. step
   * lengths 2, 3, 5 and the extra step with length 10 give 0, 0.2, 0.5; with a child the entries
   * stay below selfLength / length.
   */
  public void calcPos() {
    dirLenList.clear();
    float len = 0;
    for (int i = 0; i < this.derivatives.size() - 1; i++) {
      dirLenList.add(len);
      len += this.derivatives.get(i).len() / this.length;
    }
  }
  
  /**
   * Wraps f into [0, 1], finds the first entry above f, and returns through VPool.get the bracket
   * index, the fraction within it and the table size; past the last entry the fraction uses the
   * previous bracket's width, e.g. 0, 0.2, 0.5 with f 0.8 gives index 2 and (0.8 - 0.5) / 0.3 = 1.
   */
  public Vector3 getIntPosSelf(float f, boolean lenNotDer) {
    while (f < 0) {
      f += 1;
    }
    while (f > 1) {
      f -= 1;
    }
    if (!lenNotDer) {
      for (int i = 1; i < dirLenList.size(); i++) {
        if (dirLenList.get(i) > f) {
          return VPool.get(i - 1, (f - dirLenList.get(i - 1)) / (dirLenList.get(i) - dirLenList.get(i - 1)), dirLenList.size());
        }
      }
      return VPool.get(dirLenList.size() - 1,
          (f - dirLenList.get(dirLenList.size() - 1)) / (dirLenList.get(dirLenList.size() - 1) - dirLenList.get(dirLenList.size() - 2)), dirLenList.size());
      
    } else {
      for (int i = 1; i < dirLenList.size(); i++) {
        if (dirLenList.get(i) > f) {
          return VPool.get(i - 1, (f - dirLenList.get(i - 1)) / (dirLenList.get(i) - dirLenList.get(i - 1)), dirLenList.size());
        }
      }
      return VPool.get(dirLenList.size() - 1,
          (f - dirLenList.get(dirLenList.size() - 1)) / (dirLenList.get(dirLenList.size() - 1) - dirLenList.get(dirLenList.size() - 2)), dirLenList.size());
      
    }
  }
  
  public Vector3 getIntPos(float f, boolean lenNotDer) {
      return getIntPosSelf(f, lenNotDer);
  }
  
  /**
   * The frame is carried from step to step with a constant extra roll of bankAvg, the remaining
   * miss against bankEnd is measured, and the same propagation then runs again so the error can be
   * spread over the steps.
   */
  public void populateNormals() {
    if (this.derivatives.size() == 0) {
      return;
    }
    // Relative banking starts at zero roll; a forced left normal makes bankStart the roll that
    // normal already has.
    if (currentRelativeBanking) {
      bankStart = 0;
    } else if (forcedStartingLeftNor != null) {
      bankStart = getBanking(derivatives.get(0), forcedStartingLeftNor, VPool.cln2(derivatives.get(0)).crs(forcedStartingLeftNor));
    }
    // Wraps the roll change into the shorter turn, e.g. start 170 and end -170 gives (720 - 340) %
    // 360 = 20.
    float bankDiff = bankEnd - bankStart;
    bankDiff = (720 + bankDiff) % 360;
    if (bankDiff > 180) {
      bankDiff = bankDiff - 360;
    }
    float bankAvg = 0;
    // Absolute smooth banking adds no roll during propagation; all of its roll comes from the
    // error correction.
    if (!currentSmoothBanking || currentRelativeBanking) {
      bankAvg = bankDiff / derivatives.size();
    }
    normals.clear();
    leftNormals.clear();
    Vector3 tempNor = null;
    Vector3 tempLeft = null;
    // first pass: propagate the frame along the curve to measure the banking error at the end
    for (int i = 0; i < derivatives.size(); i++) {
      
      Mx.calcAngle(0, 0, derivatives.get(i).x, derivatives.get(i).z);
      Vector3 nor;
      if (i == 0) {
        if (forcedStartingLeftNor == null) {
          // Crossing the step with straight down gives a horizontal vector sideways to travel,
          // which is then rolled by bankStart.
          nor = VPool.cln2(derivatives.get(i)).crs(0, -1, 0).rotate(derivatives.get(i), bankStart);
        } else {
          nor = VPool.cln2(forcedStartingLeftNor);
        }
      } else {
        // Each later step starts from the previous left normal negated and rolled by bankAvg
        // around the previous step.
        nor = VPool.cln2(tempLeft).scl(-1).rotate(derivatives.get(i - 1), bankAvg);
      }
      // Two cross products make the frame perpendicular to the new step, and clamp(1, 1) sets each
      // to unit length.
      tempNor = VPool.cln2(derivatives.get(i)).crs(nor).clamp(1, 1);
      tempLeft = VPool.cln2(derivatives.get(i)).crs(tempNor).clamp(1, 1);
      
    }
    float bankError = -(getBanking(derivatives.get(derivatives.size() - 1), tempLeft, tempNor) - bankEnd);
    // In linear mode step i gets i times this, so the last step gets the full error.
    float bankErrIncrement = bankError / (derivatives.size() - 1);
    
    // second pass: build the frames again and distribute the banking error
    for (int i = 0; i < derivatives.size(); i++) {
      
      Mx.calcAngle(0, 0, derivatives.get(i).x, derivatives.get(i).z);
      Vector3 nor;
      if (i == 0) {
        if (forcedStartingLeftNor == null) {
          nor = VPool.cln2(derivatives.get(i)).crs(0, -1, 0).rotate(derivatives.get(i), bankStart);
        } else {
          nor = VPool.cln2(forcedStartingLeftNor);
        }
      } else {
        nor = VPool.cln2(tempLeft).scl(-1).rotate(derivatives.get(i - 1), bankAvg);
      }
      tempNor = VPool.cln2(derivatives.get(i)).crs(nor).clamp(1, 1);
      normals.add(tempNor.cpy());
      tempLeft = VPool.cln2(derivatives.get(i)).crs(normals.get(normals.size() - 1)).clamp(1, 1);
      leftNormals.add(tempLeft.cpy());
      
      if (!currentRelativeBanking) {
        
        if (currentSmoothBanking) {
          logisticCurveHalfDomain = 7f;
          // Logistic weight of steepness 7 over the normalised step index, shifted by its value at
          // step 0 and scaled; e.g. step 0 gives about 0.029, so the midpoint weight is (0.5 -
          // 0.029) * 1.059, about 0.499; the last step is forced to 1 so the end roll is exact.
          float thisLogisticCurvePoint = 1f / (1f + (float) Math.pow(Math.E, -((float) i / (derivatives.size() - 1) - 0.5f) * logisticCurveHalfDomain));
          if (i == 0) {
            logisticCurveBeginOffset = thisLogisticCurvePoint;
            logisticCurveRange = 1f + 2 * logisticCurveBeginOffset;
          }
          
          float logisticCurvePoint = thisLogisticCurvePoint;
          logisticCurvePoint -= logisticCurveBeginOffset;
          logisticCurvePoint = logisticCurvePoint * logisticCurveRange;
          
          if (i == derivatives.size() - 1) {
            logisticCurvePoint = 1f;
          }
          
          //rotate
          leftNormals.get(i).rotate(derivatives.get(i), logisticCurvePoint * bankError);
          normals.get(i).rotate(derivatives.get(i), logisticCurvePoint * bankError);
          
        } else {
          float bankOffset = bankErrIncrement * i;
          
          //rotate
          
          leftNormals.get(i).rotate(derivatives.get(i), bankOffset);
          normals.get(i).rotate(derivatives.get(i), bankOffset);
        }
      }
    }
    // Drops the sample past t = 1 that make added, leaving one cached point per step vector.
    cachedPoints.remove(cachedPoints.size() - 1);
  }
  
  /**
   * The reference is world up made perpendicular to dir, and a left normal at right angles to it
   * reads 0 degrees; when nor points down the sign flips, e.g. an acos of 60 degrees gives -30
   * upright but 30 inverted.
   */
  public static float getBanking(Vector3 dir, Vector3 leftNor, Vector3 nor) {
    boolean negative = nor.y < 0;
    if (!negative) {
      float angle = (float) (Math.acos(VPool.cln2(leftNor).dot(VPool.cln2(dir).crs(0, 1, 0).crs(dir).clamp(1, 1))) * (180 / Math.PI) - 90);
      if (angle > 180) {
        angle = angle - 360;
      }
      return angle;
    } else {
      
      float angle = 180 - (float) (Math.acos(VPool.cln2(leftNor).dot(VPool.cln2(dir).crs(0, 1, 0).crs(dir).clamp(1, 1))) * (180 / Math.PI) - 90);
      if (angle > 180) {
        angle = angle - 360;
      }
      return angle;
    }
  }
  
  /**
   * De Casteljau evaluation: each level blends neighbouring points by t until two remain; it needs
   * at least two control points, and t outside [0, 1] extrapolates the same polynomial.
   */
  public Vector3 makeRecursive(float t, ArrayList<Vector3> ctrlps) {
    if (ctrlps.size() == 2) {
      return inBetween(t, ctrlps.get(0), ctrlps.get(1));
    }
    ArrayList<Vector3> ctrl2 = new ArrayList<Vector3>();
    for (int i = 1; i < ctrlps.size(); i++) {
      ctrl2.add(inBetween(t, ctrlps.get(i - 1), ctrlps.get(i)));
    }
    return makeRecursive(t, ctrl2);
  }
  
  public Vector3 inBetween(float t, Vector3 v1, Vector3 v2) {
    return VPool.cln2(v1).add(VPool.cln2(v2).sub(v1).scl(t));
  }
  
  public static Vector3 weightedAverage(float t, Vector3 v1, Vector3 v2) {
    return VPool.cln2(v1, (1 - t)).add(VPool.cln2(v2, t));
  }
  
  /**
   * True when Mx.manhattan between some cached point and some point in cps is below 5; the child
   * chain is checked first when startF lies in its share.
   */
  public boolean checkCollision(ArrayList<Vector3> cps, boolean isConnectedAtEnd, float startF) {
    if (childBezier != null && startF >= selfLength / length) {
      if (childBezier.checkCollision(cps, isConnectedAtEnd, (length * startF - selfLength) / (length - selfLength))) {
        return true;
      }
    }
    for (Vector3 cp : cps) {
      // With density 2 the stride is (int) 2.5 = 2, and a density of 5 or more gives a stride of
      // 1.
      int stepSize = (int) Math.max(1, 5 / cachedPointDensity);
      for (int j = 0; j < cachedPoints.size(); j += stepSize) {
        // When connected at the end, samples less than 8 units along the curve from startF are
        // ignored.
        if (!isConnectedAtEnd || !(selfLength * Math.abs(startF - (float) j / cachedPoints.size()) < 8)) {
          // Distant samples skip 14 extra strides and mid-range ones 4, so far regions are sampled
          // sparsely.
          if (Mx.manhattan(cachedPoints.get(j), cp) > 75) {
            j += stepSize * 14;
          } else if (Mx.manhattan(cachedPoints.get(j), cp) > 25) {
            j += stepSize * 4;
          } else if (Mx.manhattan(cachedPoints.get(j), cp) < 5) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Pads with zero vectors or trims from the end until exactly count points remain.
   */
  public void clampNumCtrlPoints(int count) {
    while (ctrlPoints.size() < count) {
      ctrlPoints.add(new Vector3());
    }
    while (ctrlPoints.size() > count) {
      ctrlPoints.remove(ctrlPoints.size() - 1);
    }
  }
  /**
   * Turns a distance along the whole chain into the fraction that pos and its siblings take.
   */
  public float lenToPos(float len){
    return len/length;
  }
}
