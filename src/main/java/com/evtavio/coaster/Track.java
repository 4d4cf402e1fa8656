/*
 * Models a coaster track as an ordered list of curves whose bezier lengths add up to the cached
 * length, and answers position, direction and normal queries. Each query turns a fraction of that
 * total into a curve index and a position inside that curve. makeSupports uses the same
 * fraction-based lookup to walk the track in 6-unit steps, place support posts, test them against
 * every curve for collisions and bake them into one supports model. The draw methods choose full
 * or low-poly models per curve by squared camera distance. The cached length must be refreshed
 * through update or calcLength after the curves change, because every lookup scales by it.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coaster.modelling.ModelMaker;

import java.util.ArrayList;

public class Track {
  /**
   * Sum of all curve lengths, cached; only calcLength writes it.
   */
  public float length;
  public ArrayList<TrackCurve> curves = new ArrayList<TrackCurve>();

  public Model supportsModel;
  public ModelInstance supportsModelInstance;

  public Type type;
  public boolean isInverted;

  public int selectedTrackIndex = 1;
  /**
   * Starts at 1 and is replaced by updateBlockSectionCount.
   */
  public int numBlockSections = 1;

  public int numTrainsGoal = 5;

  public enum Type {
    BOX_TUBULAR,
    BOX_TUBULAR_INVERTED,


    VEKOMA,
    VEKOMA_INVERTED,


    INTAMIN,
    INTAMIN_ALL_TRUSS,
    INTAMIN_ALL_TRUSS_INVERT
  }

  /**
   * Maps each Type to the label shown to the player; a null or unlisted type yields an empty
   * string.
   */
  public static String getTypeDisplayName (Type type) {
    if (type == Type.BOX_TUBULAR) {
      return "BOX-SPINED";
    } else if (type == Type.BOX_TUBULAR_INVERTED) {
      return "BOX-SPINED INVERTED";
    } else if (type == Type.VEKOMA) {
      return "TUBE-SPINED";
    } else if (type == Type.VEKOMA_INVERTED) {
      return "TUBE-SPINED INVERTED";
    } else if (type == Type.INTAMIN) {
      return "DOUBLE SPINED";
    } else if (type == Type.INTAMIN_ALL_TRUSS) {
      return "STEEL TRUSS";
    } else if (type == Type.INTAMIN_ALL_TRUSS_INVERT) {
      return "STEEL TRUSS INVERTED";
    }
    return "";
  }

  public Track () {
    setType(Type.BOX_TUBULAR);
  }

  public Track (Type type) {
    setType(type);
  }

  /**
   * Stores the type and derives isInverted, which is true for exactly the three inverted types,
   * before calling Train.makeModelsForAll, so that call already sees both fields updated.
   */
  public void setType (Type type) {
    this.type = type;
    isInverted = type == Type.VEKOMA_INVERTED || type == Type.BOX_TUBULAR_INVERTED || type == Type.INTAMIN_ALL_TRUSS_INVERT;
    Train.makeModelsForAll();
  }

  public void update () {
    calcLength();
  }



  /**
   * Counts the places where a STATION or BLOCKBRAKE curve is followed by a curve of another type.
   * For example, STATION, lift, drop, BLOCKBRAKE, turn gives 2. The scan does not wrap, so a
   * station or brake as the last curve adds nothing.
   */
  public void updateBlockSectionCount () {
    numBlockSections = 0;
    boolean waitingForStartOfBlockSection = false;
    for (int c = 0; c < curves.size(); ++c) {
      if (curves.get(c).segmentType == TrackCurve.SegmentType.STATION || curves.get(c).segmentType == TrackCurve.SegmentType.BLOCKBRAKE) {
        waitingForStartOfBlockSection = true;
      } else {
        if (waitingForStartOfBlockSection) {
          waitingForStartOfBlockSection = false;
          ++numBlockSections;
        }
      }
    }
  }


  public float calcLength () {
    length = 0;
    for (TrackCurve curve : curves) {
      length += curve.bezier.length;
    }
    return length;
  }

  /**
   * nor, pos, leftNor and dir share one pattern: getIntPos puts the curve index in x and the
   * position within that curve in y, and that curve's bezier answers the query.
   */
  public Vector3 nor (float posAsPercent) {
    Vector3 intPos = getIntPos(posAsPercent);
    int trackPartIndex = (int) intPos.x;
    float pos = intPos.y;
    return curves.get(trackPartIndex).bezier.nor(pos);
  }

  public Vector3 pos (float posAsPercent) {
    Vector3 intPos = getIntPos(posAsPercent);
    int trackPartIndex = (int) intPos.x;
    float pos = intPos.y;
    return curves.get(trackPartIndex).bezier.pos(pos);
  }

  public Vector3 leftNor (float posAsPercent) {
    Vector3 intPos = getIntPos(posAsPercent);
    int trackPartIndex = (int) intPos.x;
    float pos = intPos.y;
    return curves.get(trackPartIndex).bezier.leftNor(pos);
  }

  public Vector3 dir (float posAsPercent) {
    Vector3 intPos = getIntPos(posAsPercent);
    int trackPartIndex = (int) intPos.x;
    float pos = intPos.y;
    return curves.get(trackPartIndex).bezier.dir(pos);
  }

  /**
   * Despite its name, posWorld arrives as a fraction of the whole track and is scaled by length
   * here. The loop finds the first curve whose running end lies past it and returns x = index, y =
   * fraction into that curve, z = curve count. With lengths 10 and 20 and fraction 0.5, posWorld
   * 15 falls in curve 1 and y = 1 + (15 - 30) / 20 = 0.25. Positions at or past the end give the
   * last curve at 1, so at least one curve must exist.
   */
  public Vector3 getIntPos (float posWorld) {
    float disSoFar = 0;
    posWorld = posWorld * length;
    for (int c = 0; c < curves.size(); ++c) {
      disSoFar += curves.get(c).bezier.length;
      if (posWorld < disSoFar) {
        return VPool.get(c, 1 + (posWorld - disSoFar) / curves.get(c).bezier.length, curves.size());
      }
    }
    return VPool.get(curves.size() - 1, 1, curves.size());
  }

  /**
   * Requires a non-empty curve list.
   */
  public TrackCurve lastCurve () {
    return curves.get(curves.size() - 1);
  }

  /**
   * Draws track in one pass and chains in a second, then the supports. A curve counts as near when
   * it is a station, or when the camera's squared distance to its first, last or middle cached
   * point is under the limit for the platform and the draw distance preference. A curve is left
   * out while it is selected, the ride camera is off and stepsTillAllowBuild has run out; for the
   * track pass this also requires VR to be off.
   */
  public void draw (final ModelBatch modelBatch, final Environment lights) {
    int drawDist = PreferencesManager.getDrawDist();
    // Squared camera distances within which the full-detail track and the chains are drawn.
    float trackDisMobile = 50000;
    float chainDisDesktop = 80000;
    float trackDisDesktop = 100000;
    float trackDisVR;
    float chainDisMobile;
    float chainDisVR;


    // Preferences 0 and 1 shrink the limits, and any other value keeps the larger ones;
    // chainDisDesktop stays at 80000 only for preference 0.
    if (drawDist == 0) {
      trackDisMobile = 8500;
      trackDisVR = 4500;
      trackDisDesktop = 25000;
      chainDisMobile = 55000;
      chainDisVR = 33000;
    } else if (drawDist == 1) {
      trackDisMobile = 18000;
      trackDisVR = 7000;
      trackDisDesktop = 50000;
      chainDisMobile = 65000;
      chainDisVR = 40000;
      chainDisDesktop = 100000;
    } else {
      trackDisVR = 10000;
      chainDisDesktop = 100000;
      chainDisMobile = 100000;
      chainDisVR = 80000;
    }

    for (int c = 0; c < curves.size(); ++c) {
      TrackCurve curve = curves.get(c);
      // A curve's track is drawn only when it has both full-detail instances and a low-poly
      // instance.
      if (!curve.modelInstances.isEmpty()) {
        if (curve.lowPolyModelInstance != null) {
          if (!(curve.isSelected && !GameClass.isOnRideCamera && GameClass.trackBuilder.stepsTillAllowBuild <= 0 && !GameClass.isInVRMode)) {
            float dis;
            if (GameClass.isMobile) {
              if (GameClass.isInVRMode) {
                dis = trackDisVR;
              } else {
                dis = trackDisMobile;
              }
            } else {
              dis = trackDisDesktop;
            }
            // Near curves render every full-detail instance; far ones fall back to the single
            // low-poly instance.
            if (curve.segmentType == TrackCurve.SegmentType.STATION || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(0)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() - 1)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() / 2)).len2() < dis) {
              for (ModelInstance modelInstance : curve.modelInstances) {
                modelBatch.render(modelInstance, lights);
              }
            } else {
              modelBatch.render(curve.lowPolyModelInstance, lights);
            }
          }
        }
      }
    }

    for (int c = 0; c < curves.size(); ++c) {
      TrackCurve curve = curves.get(c);
      if (curve.chainModelInstance != null) {
        if (!(curve.isSelected && !GameClass.isOnRideCamera && GameClass.trackBuilder.stepsTillAllowBuild <= 0)) {
          float dis;
          if (GameClass.isMobile) {
            if (GameClass.isInVRMode) {
              dis = chainDisVR;
            } else {
              dis = chainDisMobile;
            }
          } else {
            dis = chainDisDesktop;
          }
          // Far non-station chains are skipped; a station keeps its chain at any distance.
          if (curve.segmentType != TrackCurve.SegmentType.STATION && !(VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(0)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() - 1)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() / 2)).len2() < dis)) {
            continue;
          }
          modelBatch.render(curve.chainModelInstance, lights);
        }
      }
    }
    if (supportsModelInstance != null) {
      modelBatch.render(supportsModelInstance, lights);
    }
  }

  /**
   * Runs the same two passes as the lit draw but without an environment and with fixed squared
   * limits: 25000 for track, and 55000 for chains on mobile or 85000 on desktop. The
   * selected-curve exemption does not check VR here.
   */
  public void draw (final ModelBatch modelBatch) {
    for (int c = 0; c < curves.size(); ++c) {
      TrackCurve curve = curves.get(c);
      if (!curve.modelInstances.isEmpty()) {
        if (curve.lowPolyModelInstance != null) {
          if (!(curve.isSelected && !GameClass.isOnRideCamera && GameClass.trackBuilder.stepsTillAllowBuild <= 0)) {
            float dis = 25000;
            if (curve.segmentType == TrackCurve.SegmentType.STATION || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(0)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() - 1)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() / 2)).len2() < dis) {
              for (ModelInstance modelInstance : curve.modelInstances) {
                modelBatch.render(modelInstance);
              }
            } else {
              modelBatch.render(curve.lowPolyModelInstance);
            }
          }
        }
      }
    }

    for (int c = 0; c < curves.size(); ++c) {
      TrackCurve curve = curves.get(c);
      if (curve.chainModelInstance != null) {
        if (!(curve.isSelected && !GameClass.isOnRideCamera && GameClass.trackBuilder.stepsTillAllowBuild <= 0)) {
          float dis = 55000;
          if (!GameClass.isMobile) {
            dis = 85000;
          }
          if (curve.segmentType != TrackCurve.SegmentType.STATION && !(VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(0)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() - 1)).len2() < dis || VPool.cln(GameClass.cam.position).sub(curve.bezier.cachedPoints.get(curve.bezier.cachedPoints.size() / 2)).len2() < dis)) {
            continue;
          }
          modelBatch.render(curve.chainModelInstance);
        }
      }
    }
    if (supportsModelInstance != null) {
      modelBatch.render(supportsModelInstance);
    }
  }


  /**
   * Rebuilds the supports model from scratch and disposes the previous one first so its meshes are
   * released. A post is added only where the connection point lies more than 18 units horizontally
   * from the last post, or where a double post is needed. Each post picks a layout from the
   * banking, is tested against all curves and falls back to simpler layouts on collision. Footers
   * are gathered along the way and meshed last under their own material.
   */
  public void makeSupports (boolean includeSelected) {
    if (supportsModel != null) {
      supportsModel.dispose();
    }
    ModelMaker.setTrackDimensions(type);
    ModelBuilder modelBuilder = new ModelBuilder();

    Material material = GameClass.material_color_supports;
    modelBuilder.begin();
    Vector3 prevConnectPos = new Vector3();
    float prevYSideways = 0;
    // Inverted tracks start the flip test as if the previous sample faced past 90 degrees.
    if (isInverted) {
      prevYSideways = 180;
    }
    ArrayList<Vector3> footersToMake = new ArrayList<Vector3>();
    long attributes = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates;
    MeshPartBuilder meshPartBuilder = modelBuilder.part("supports", GL20.GL_TRIANGLES, attributes, material);
    float spaceSoFar = 0;
    while (spaceSoFar < length) {
      float posPercent = spaceSoFar / length;
      float posInCurve = getIntPos(posPercent).y;
      int index = (int) getIntPos(posPercent).x;
      // With includeSelected false, a selected curve gets no posts: the step adds the curve length
      // rounded down to a multiple of 6, plus 6, so a curve of length 20 advances spaceSoFar by
      // 24.
      if (!includeSelected && curves.get((int) getIntPos(posPercent).x).isSelected) {
        spaceSoFar += curves.get((int) getIntPos(posPercent).x).bezier.length - (curves.get((int) getIntPos(posPercent).x).bezier.length % 6) + 6;
        if (spaceSoFar >= length) {
          break;
        }
        continue;
      }
      int sign = 1;
      if (isInverted) {
        sign = -1;
      }
      // Flipping the normal for inverted tracks moves connect to the opposite side of the track.
      Vector3 upNor = nor(posPercent).scl(sign);
      Vector3 dir = dir(posPercent);
      // connect sits tubeOffset - tubeHeight along the up normal from the track position; clamp(1,
      // 1) first rescales that normal to length 1.
      Vector3 connect = VPool.cln(pos(posPercent)).add(VPool.cln(upNor).clamp(1, 1).scl(TrackCurve.tubeOffset - TrackCurve.tubeHeight));
      Vector3 secondaryConnect = VPool.cln(connect);
      // Point on the track itself, where the cross tube meets the track.
      Vector3 trackConnect = VPool.cln(connect);

      Vector3 leftNor = leftNor(posPercent);

      // Both angles are wrapped into -180 to 180 so the thresholds below compare magnitudes.
      float yBanking = Bezier.getBanking(dir, leftNor, upNor);
      if (yBanking > 180) {
        yBanking -= 360;
      }
      float ySideways = (Mx.calcAngle(0, 0, Mx.calcDis(0, 0, dir.x, dir.z), dir.y) + 360) % 360;
      if (ySideways > 180) {
        ySideways -= 360;
      }
      // ySideways is folded to at most 90, then mirrored to 180 - ySideways when the banking
      // passes 90 degrees, so a magnitude above 90 marks a sample facing the other way.
      if (ySideways > 90) {
        ySideways -= 180;
      }
      if (Math.abs(yBanking) > 90) {
        ySideways = (180 - ySideways);
      }
      // Only x and z are passed, so height differences do not count toward the spacing.
      float distToPrev = Mx.calcDis(prevConnectPos.x, prevConnectPos.z, connect.x, connect.z);

      // Flags a sample whose absolute ySideways crossed 90 since the previous sample; because &&
      // binds tighter than ||, the spaceSoFar != 0 guard applies only when the angle drops below
      // 90.
      boolean flippedSincePrev = spaceSoFar != 0 && Math.abs(ySideways) < 90 && Math.abs(prevYSideways) > 90 || Math.abs(ySideways) > 90 && Math.abs(prevYSideways) < 90;
      // A flip forces an extra post once the last post is over 4.5 units away, well under the
      // usual 18-unit spacing.
      boolean doublePost = distToPrev > 4.5f && flippedSincePrev;
      if (distToPrev > 18 || doublePost) {
        ArrayList<Vector3> tubeFull = new ArrayList<Vector3>();
        ArrayList<Vector3> tubeSupport = new ArrayList<Vector3>();
        VPool.get(0, -1, 0);
        VPool.get(0, -1, 0);

        // Zeroing y keeps the sideways offsets below level; these are the vectors returned by
        // leftNor and dir, changed in place.
        leftNor.y = 0;
        dir.y = 0;
        int sphereDivisions = 2;
        Vector3 fullDir;
        Vector3 supportDir;
        int supportMode;
        // Mode 0 (double post) and mode 3 push both points along the flipped up normal, with one
        // leg straight down and one slanting. Mode 1 splays two legs left and right. Mode 2 leans
        // both legs away from the up normal and splays them along the track. Mode 4 pushes the
        // points 3 units to either side. Every leg direction has a negative y, which makeTubeList
        // needs in order to stop.
        if (doublePost) {
          connect.add(VPool.cln(upNor, -1).clamp(1, 1));
          secondaryConnect.add(VPool.cln(upNor, -1).clamp(2, 2));
          fullDir = VPool.get(0, -1, 0);
          supportDir = VPool.cln(upNor, -1).clamp(1, 1).add(0, -5, 0);
          supportMode = 0;
        } else if (Math.abs(yBanking) < 60) {
          fullDir = VPool.cln(leftNor).clamp(1, 1).add(0, -5, 0);
          supportDir = VPool.cln(leftNor, -1).clamp(1, 1).add(0, -5, 0);
          supportMode = 1;
        } else if (Math.abs(yBanking) < 90) {
          fullDir = VPool.get(-upNor.x, 0, -upNor.z).clamp(1, 1).add(0, -5, 0).add(VPool.cln(dir).clamp(1, 1));
          supportDir = VPool.get(-upNor.x, 0, -upNor.z).clamp(1, 1).add(0, -5, 0).add(VPool.cln(dir, -1).clamp(1, 1));
          supportMode = 2;
        } else if (Math.abs(yBanking) < 135) {
          connect.add(VPool.cln(upNor, -1).clamp(1, 1));
          secondaryConnect.add(VPool.cln(upNor, -1).clamp(3, 3));
          fullDir = VPool.get(0, -1, 0);
          supportDir = VPool.cln(upNor, -1).clamp(1, 1).add(0, -5, 0);
          supportMode = 3;
        } else {
          connect.add(VPool.cln(leftNor).clamp(3, 3));
          secondaryConnect.add(VPool.cln(leftNor, -1).clamp(3, 3));
          fullDir = VPool.cln(leftNor).clamp(1, 1).add(0, -5, 0);
          supportDir = VPool.cln(leftNor, -1).clamp(1, 1).add(0, -5, 0);
          supportMode = 4;
        }

        // These lists are the collision probes: points every 2 units along each leg, from its top
        // down to below y = -2.
        makeTubeList(tubeFull, connect, fullDir);
        makeTubeList(tubeSupport, secondaryConnect, supportDir);

        boolean worksFull = true;
        boolean worksSupport = true;


        // Each curve is tested, and for the curve this post hangs from the local position is
        // passed as well; the loop stops once both legs have failed.
        for (int c2 = 0; c2 < curves.size(); ++c2) {
          if (curves.get(c2).bezier.checkCollision(tubeFull, c2 == index, posInCurve)) {
            worksFull = false;
          }
          if (curves.get(c2).bezier.checkCollision(tubeSupport, c2 == index, posInCurve)) {
            worksSupport = false;
          }
          if (worksFull == false && worksSupport == false) {
            break;
          }
        }

        // Try a simpler layout when one of the posts hits the track.
        boolean salvageFull = false;
        boolean salvageSupport = false;
        // Modes 1 and 2 turn each failing leg vertical; if both failed, they keep a single
        // vertical post at connect and mark secondaryConnect with the y = -1 sentinel. Mode 3
        // drops only the secondary leg. Mode 4 gives up when both legs fail and otherwise replaces
        // the failing leg with a vertical one. Mode 0 has no fallback.
        if ((worksFull == false || worksSupport == false)) {
          switch (supportMode) {
            case 1:
            case 2:
              if (worksFull == false && worksSupport == false) {
                fullDir = VPool.get(0, -1, 0);
                supportDir = VPool.get(0, -1, 0);
                secondaryConnect = VPool.get(0, -1, 0);
                salvageFull = true;
                salvageSupport = true;
              } else if (worksFull != false) {
                supportDir = VPool.get(0, -1, 0);
                salvageSupport = true;
              } else {
                fullDir = VPool.get(0, -1, 0);
                salvageFull = true;
              }
              supportMode = 6;
              break;
            case 3:
              if (worksSupport == false) {
                secondaryConnect = VPool.get(0, -1, 0);
                salvageSupport = true;
              }
              supportMode = 7;
              break;
            case 4:
              if (worksFull == false && worksSupport == false) {
                break;
              }
              if (worksFull == false) {
                fullDir = VPool.get(0, -1, 0);
                // connect copies secondaryConnect before secondaryConnect moves, so the vertical
                // post takes the old secondary point and the slanted leg shifts one unit further
                // out.
                connect.set(secondaryConnect);
                secondaryConnect.add(VPool.get(-leftNor.x, 0, -leftNor.z).nor());
              } else {
                supportDir = VPool.get(0, -1, 0);
                secondaryConnect.set(connect);
                connect.add(VPool.get(leftNor.x, 0, leftNor.z).nor());
              }
              salvageFull = true;
              salvageSupport = true;
              supportMode = 8;
              break;
            default:
              break;
          }
        }

        // Salvaged legs are rebuilt and rechecked; a leg whose point carries the y = -1 sentinel
        // is not tested, and a leg that was not salvaged keeps its earlier result.
        if (salvageFull || salvageSupport) {
          worksFull = worksFull || salvageFull;
          worksSupport = worksSupport || salvageSupport;
          if (salvageFull) {
            makeTubeList(tubeFull, connect, fullDir);
          }
          if (salvageSupport) {
            makeTubeList(tubeSupport, secondaryConnect, supportDir);
          }
          for (int c2 = 0; c2 < curves.size(); ++c2) {
            if (salvageFull && connect.y != -1 && curves.get(c2).bezier.checkCollision(tubeFull, c2 == index, posInCurve)) {
              worksFull = false;
            }
            if (salvageSupport && secondaryConnect.y != -1 && curves.get(c2).bezier.checkCollision(tubeSupport, c2 == index, posInCurve)) {
              worksSupport = false;
            }
            if (worksFull == false && worksSupport == false) {
              break;
            }
          }
        }

        // Geometry is emitted only when both legs pass. Desktop opens a new mesh part per post and
        // uses more rings and sphere divisions; mobile reuses one part and skips the joint
        // spheres.
        if (worksFull && worksSupport) {
          if (!GameClass.isMobile) {
            meshPartBuilder = modelBuilder.part("supports", GL20.GL_TRIANGLES, attributes, material);
          }

          int horizontalRings = 4;
          if (!GameClass.isMobile) {
            horizontalRings = 16;
          }
          int verticalSideOutsides = 3;
          if (!GameClass.isMobile) {
            verticalSideOutsides = 7;
          }
          if (!GameClass.isMobile) {
            sphereDivisions = 7;
          }

          float tubesRad = 0.25f;
          float ballRad = 0.7f;

          float yLenA = Mx.calcDis(0, 0, fullDir.x, fullDir.z);
          float yLenB = Mx.calcDis(0, 0, supportDir.x, supportDir.z);

          // Taking the absolute value keeps each leg length positive whatever the signs of the
          // point's y and the direction's y; each footer sits that far along the unit leg
          // direction.
          float height = Math.abs(connect.y * Mx.calcDis(yLenA, fullDir.y, 0, 0) / fullDir.y);
          float height2 = Math.abs(secondaryConnect.y * Mx.calcDis(yLenB, supportDir.y, 0, 0) / supportDir.y);

          // A y of exactly -1 marks a dropped leg, so that leg gets no tube and no footer.
          if (connect.y != -1) {
            Vector3 connectFooter = VPool.cln(connect).add(fullDir.cpy().nor().scl(height));
            ModelMaker.meshTube(meshPartBuilder, connect, connectFooter, tubesRad, horizontalRings);
            footersToMake.add(VPool.cln(connectFooter));
          }

          if (secondaryConnect.y != -1) {
            Vector3 secondaryFooter = VPool.cln(secondaryConnect).add(supportDir.cpy().nor().scl(height2));
            ModelMaker.meshTube(meshPartBuilder, secondaryConnect, secondaryFooter, tubesRad, horizontalRings);
            footersToMake.add(VPool.cln(secondaryFooter));
          }

          // When both legs are present, one tube joins their tops and a second runs from their
          // midpoint to trackConnect, tying the frame to the track.
          if (connect.y != -1 && secondaryConnect.y != -1) {
            if (VPool.cln(connect).sub(secondaryConnect).len() > 0 || supportMode == 8) {
              ModelMaker.meshTube(meshPartBuilder, connect, secondaryConnect, tubesRad, verticalSideOutsides);
              ModelMaker.meshTube(meshPartBuilder, Bezier.weightedAverage(0.5f, connect, secondaryConnect), trackConnect, tubesRad, verticalSideOutsides);
            }
          }


          // Each sphere gets its own node and part, named with spaceSoFar so the names stay
          // distinct. A fresh node at the origin is opened afterwards so later parts, such as the
          // footers, are not offset.
          if (!GameClass.isMobile) {
            modelBuilder.node().translation.set(connect);
            modelBuilder.part("segment_s1_" + spaceSoFar, GL20.GL_TRIANGLES, attributes, material).sphere(ballRad, ballRad, ballRad, sphereDivisions, sphereDivisions);
            modelBuilder.node().translation.set(secondaryConnect);
            modelBuilder.part("segment_s2_" + spaceSoFar, GL20.GL_TRIANGLES, attributes, material).sphere(ballRad, ballRad, ballRad, sphereDivisions, sphereDivisions);
            modelBuilder.node().translation.set(Bezier.weightedAverage(0.5f, connect, secondaryConnect));
            modelBuilder.part("segment_s3_" + spaceSoFar, GL20.GL_TRIANGLES, attributes, material).sphere(ballRad, ballRad, ballRad, sphereDivisions, sphereDivisions);
            modelBuilder.node().translation.set(trackConnect);
            meshPartBuilder = modelBuilder.part("segment_s4_" + spaceSoFar, GL20.GL_TRIANGLES, attributes, material);
            meshPartBuilder.sphere(ballRad, ballRad, ballRad, sphereDivisions, sphereDivisions);
            modelBuilder.node().translation.set(0, 0, 0);
          }

          // The next spacing test measures from the remaining point, or from the midpoint when
          // both exist.
          if (connect.y == -1) {
            prevConnectPos.set(secondaryConnect);
          } else {
            if (secondaryConnect.y == -1) {
              prevConnectPos.set(connect);
            } else {
              prevConnectPos.set(Bezier.weightedAverage(0.5f, connect, secondaryConnect));
            }
          }
        }
      }
      // spaceSoFar advances whether or not a post was placed, and prevYSideways follows every
      // sample, not only the posts.
      spaceSoFar += 6;
      prevYSideways = ySideways;
    }

    meshPartBuilder = modelBuilder.part("footers", GL20.GL_TRIANGLES, attributes, GameClass.material_footers);
    for (Vector3 pos : footersToMake) {
      ModelMaker.meshFooter(meshPartBuilder, pos);
    }

    // The instance sits at the origin because the vertices were built from track positions
    // directly.
    supportsModel = modelBuilder.end();
    supportsModelInstance = new ModelInstance(supportsModel, 0, 0, 0);
  }

  /**
   * Fills list with points 2 units apart from start along dir until one reaches y = -2 or lower.
   * dir.clamp(2, 2) rescales the caller's vector in place to length 2, so fullDir and supportDir
   * have length 2 afterwards. dir must have a negative y, or the loop never ends.
   */
  public void makeTubeList (ArrayList<Vector3> list, Vector3 start, Vector3 dir) {
    list.clear();
    Vector3 pos = start.cpy();
    while (pos.y > -2) {
      pos.add(dir.clamp(2, 2));
      list.add(pos.cpy());
    }
  }

  /**
   * Converts a distance along the track into a wrapped fraction: with length 100, len -10 gives
   * 0.9 and len 150 gives 0.5. Only distances above -length wrap to a non-negative result, because
   * Java's % keeps the sign of the dividend.
   */
  public float lenToPos (float len) {
    return (len / length + 1) % 1;
  }
}
