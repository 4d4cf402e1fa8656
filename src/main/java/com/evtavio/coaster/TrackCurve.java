/*
 * Holds one coaster track segment: a chain of Bezier curves, its segment type, editing and
 * connection flags, and the 3D models built for it. draw2d paints the editor overlay as
 * screen-projected lines. When the segment is editable it first draws guides (control polygon, end
 * direction and normals, a box from start to end, height and angle labels). It then draws the
 * track outline stepped along u, and finally the track number or a building indicator. makeModel
 * queues model building on ModelMaker, and disposeModels frees the built models.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.async.ModelBuilderAsync;
import com.evtavio.coaster.modelling.ModelMaker;

import java.util.ArrayList;

public class TrackCurve {
  static float braceVekomaThickness = 0.1f;
  static float braceVekomaOut = 0.1f;
  static float braceVekomaDown = 0.1f;
  static float braceVekomaTopTrackTubeOffset = 0.02f;
  static float braceVekomaBottomHalfWidth = 0.25f;
  static float braceVekomaBottomTriangleOffset = 0.08f;

  /**
   * Dimensions in metres, as the height label reads positions. draw2d uses tracktubehalfRadius's
   * neighbours tracktubeVertOffsset, tracktubehalfoffset, tubeOffset and tubeHeight, each as an
   * offset along the curve's normal or left normal.
   */
  static float tracktubehalfRadius = 0.075f;
  static float tracktubeVertOffsset = -0.45f;
  static float tracktubehalfoffset = 0.55f;
  static float tubeOffset = -0.6f;
  static float tube2Offset = -0.6f;
  static float tubeHalfWidth = 0.24f;
  static float tubeHeight = 0.36f;
  static float girderTubeOffset = -0.9f;
  static float catwalkWidth = 1.3f;
  static float catwalkLength = 0.3f;
  static float catwalkHandRailHeight = 1.0f;
  static float catwalkHandRailWidth = 0.08f;
  static float catwalkSideOffset = 0.4f;
  static float catwalkInvertedOffset = 2.2f;


  static float braceOffsetFromTube = 0.065f;
  static float braceWidth = 0.1f;
  static float braceBottomWidth = 0.25f;
  static float braceIntaminVerticalOffset = 0.05f;
  static float braceDist = 1.5f;

  static float chainWidth = 0.15f;
  static float chainVertOffset = -0.45f;
  static float chainLeftOffset = 0.2f;

  static float brakePieceHeight = 0.27f;
  static float brakePieceWidth = 0.07f;
  static float brakeOffsetFromMiddle = 0.24f;
  static float brakeDistFromBrace = 0.25f;
  static float brakeVerticalOffset = 0.02f;

  static float limPieceHeight = 0.13f;
  static float limPieceWidth = 0.24f;
  static float limOffsetFromMiddle = 0.08f;
  static float limDistFromBrace = 0.2f;
  static float limVerticalOffset = 0.05f;

  public enum SegmentType {
    NORMAL, CHAIN, BRAKE, BLOCKBRAKE, STATION, LIM
  }

  /**
   * disposeModels disposes every Model here and clears both lists together.
   */
  public ArrayList<Model> models = new ArrayList<Model>();
  public ArrayList<ModelInstance> modelInstances = new ArrayList<ModelInstance>();
  public float trackOffset = 0;
  public float trackEndOffset = 0;
  public int trackIndex = 0;

  public boolean isSelected = false;
  public boolean canBeEdited = true;
  public boolean isConnectedAtEnd = true;
  public boolean isConnectedAtStart = true;
  public boolean isCircuitCompleting = false;

  public float curLen = -1;
  public int curSpecialType = 0;
  public float curLeft;
  public float curPitch;
  public float curBank;
  public boolean currentRelativeBanking = false;
  public boolean currentSmoothBanking = true;

  public float speed = 6;
  public float accel = 2.0f;
  public Model lowPolyModel;
  public ModelInstance lowPolyModelInstance;
  public Model chainModel;
  public ModelInstance chainModelInstance;

  public Track track;
  public SegmentType segmentType;
  public Bezier bezier;

  /**
   * A new curve always starts as a NORMAL segment.
   */
  public TrackCurve(Track track_, Bezier bezier_) {
    track = track_;
    segmentType = SegmentType.NORMAL;
    bezier = bezier_;
  }

  /**
   * While true, draw2d shows animated dots in place of the track number.
   */
  public boolean isModelBeingBuilt = false;
  ArrayList<ModelBuilderAsync> modelBuilders = new ArrayList<ModelBuilderAsync>();
  ArrayList<MeshPartBuilder> meshpartBuilders = new ArrayList<MeshPartBuilder>();
  int currentModel = 0;

  ModelBuilder modelBuilder2 = new ModelBuilder();
  MeshPartBuilder meshpartBuilder2 = null;


  public void draw2d() {

    // Flips every normal offset below when the track is inverted, so the tube lines are drawn on
    // the other side of the curve.
    int reversemul = 1;
    if (track.isInverted) {
      reversemul = -1;
    }

    if (canBeEdited) {
      Bezier c = bezier;
      // Walks the bezier and each childBezier in turn, joining consecutive control points of each
      // one.
      while (c != null) {
        for (int i = 1; i < c.ctrlPoints.size(); i++) {
          GameClass.g.lineProject(c.ctrlPoints.get(i - 1), c.ctrlPoints.get(i), Color.BLACK);
        }
        c = c.childBezier;
      }
      // clamp(n, n) forces the vector length to n, so this is a 5-unit end direction and the next
      // two are 8-unit normals.
      GameClass.g.lineProject(bezier.pos(1), bezier.pos(1).add(bezier.dir(1).clamp(5, 5)), Color.RED, 4);
      GameClass.g.lineProject(bezier.pos(0), bezier.pos(0).add(bezier.nor(0).clamp(8, 8)), Color.BROWN, 4);
      GameClass.g.lineProject(bezier.pos(1), bezier.pos(1).add(bezier.nor(1).clamp(8, 8)), Color.BROWN, 4);

      Color c1 = Color.FOREST;
      Color c2 = Color.SALMON;
      Color c3 = Color.CYAN;

      // angle is the difference in degrees between the start direction's heading and the
      // start-to-end chord heading in the xz plane. len = hypot * cos(angle) is the chord
      // projected onto the start direction; a chord of 10 at 60 degrees gives len 5.
      float angle = Mx.calcAngle(0, 0, bezier.dir(0).x, bezier.dir(0).z) - Mx.calcAngle(0, 0, bezier.pos(1).x - bezier.pos(0).x, bezier.pos(1).z - bezier.pos(0).z);
      float hypot = Mx.calcDis(0, 0, bezier.pos(1).x - bezier.pos(0).x, bezier.pos(1).z - bezier.pos(0).z);
      float len = (float) (hypot * Math.sin(angle * Math.PI / 180));
      len = (float) (hypot * Math.cos(angle * Math.PI / 180));

      // p1..p4 pair each end's xz with both end heights, and p5..p8 shift them by the horizontal
      // start direction of length len to form a guide box.
      Vector3 p1 = bezier.pos(0);
      Vector3 p2 = VPool.get(bezier.pos(0).x, bezier.pos(1).y, bezier.pos(0).z);
      Vector3 p3 = VPool.get(bezier.pos(1).x, bezier.pos(0).y, bezier.pos(1).z);
      Vector3 p4 = bezier.pos(1);
      Vector3 dir = VPool.get(VPool.cln(bezier.ctrlPoints.get(1)).sub(bezier.ctrlPoints.get(0)).x, 0, VPool.cln(bezier.ctrlPoints.get(1)).sub(bezier.ctrlPoints.get(0)).z).clamp(len, len);
      Vector3 p5 = VPool.cln(p3).sub(dir);
      Vector3 p6 = VPool.cln(p4).sub(dir);
      Vector3 p7 = VPool.cln(p1).add(dir);
      Vector3 p8 = VPool.cln(p2).add(dir);

      GameClass.g.lineProject(p1, p7, c2);
      GameClass.g.lineProject(p3, p5, c2);
      GameClass.g.lineProject(p8, p2, c2);
      GameClass.g.lineProject(p6, p4, c2);

      GameClass.g.lineProject(p1, p2, c1);
      GameClass.g.lineProject(p3, p4, c1);
      GameClass.g.lineProject(p5, p6, c1);
      GameClass.g.lineProject(p8, p7, c1);

      GameClass.g.lineProject(p1, p5, c3);
      GameClass.g.lineProject(p2, p6, c3);
      GameClass.g.lineProject(p4, p8, c3);
      GameClass.g.lineProject(p7, p3, c3);

      Vector3 p = GameClass.g.projectPoint(bezier.pos(1));
      Vector3 e = GameClass.g.projectPoint(VPool.get(bezier.pos(1).x, 0, bezier.pos(1).z));
      // Labels are drawn only when neither projected x equals -100.
      if (p.x != -100 && e.x != -100) {
        int uioffset = 20;
        GameClass.g.line(p.x + uioffset + 130, p.y, e.x + uioffset + 130, e.y, Color.LIGHT_GRAY, 2);
        GameClass.g.line(p.x, p.y, p.x + 40 + 130, p.y, Color.LIGHT_GRAY, 2);
        GameClass.g.line(e.x, e.y, e.x + 40 + 130, e.y, Color.LIGHT_GRAY, 2);
        // Height of the end point, converted to feet when imperial units are chosen, and centred
        // beside the vertical bar.
        GameClass.g.drawTextCentered(GameClass.fontSmall, (PreferencesManager.getIsImperialUnits() ? (Mx.round(UnitConverter.toFeet(bezier.pos(1).y), 5) + "ft") : (Mx.round(bezier.pos(1).y, 5) + "m")), 130 + ((int) ((p.x + e.x) / 2) + 80), (int) (((p.y + e.y) / 2)), Color.WHITE);


        // angle
        Vector3 q = VPool.cln(bezier.ctrlPoints.get(bezier.ctrlPoints.size() - 1)).sub(bezier.ctrlPoints.get(bezier.ctrlPoints.size() - 2));
        // Pitch in radians of the last control leg: acos of the dot between the unit leg and its
        // unit horizontal part, negated when the leg points down. A straight-up leg has a zero
        // horizontal part, so the dot is 0 and a is pi/2.
        float a = (float) Math.acos(q.nor().dot(VPool.get(q.x, 0, q.z).nor())) * (q.y < 0 ? -1 : 1);


        float ux = 30;
        uioffset = 20;
        // A 30-pixel ray at angle a, starting from the height bar's x.
        GameClass.g.line(p.x + uioffset + 130, p.y, p.x + uioffset + 130 + (float) (Math.cos(a) * ux), p.y + (float) (Math.sin(a) * ux), Color.LIGHT_GRAY, 2);
        int uy = (int) (p.y + (float) (Math.sin(a) * ux));
        // Keep the angle label from overlapping the height label
        if (uy < (p.y + e.y) / 2 + uioffset && uy >= (p.y + e.y) / 2) {
          uy = uioffset + (int) ((p.y + e.y) / 2);
        } else if (uy > (p.y + e.y) / 2 - uioffset && uy < (p.y + e.y) / 2) {
          uy = (int) ((p.y + e.y) / 2) - uioffset;
        }
        GameClass.g.drawTextCentered(GameClass.fontSmall, Mx.round(a / MathUtils.PI * 180, 5) + "deg", (int) (p.x + uioffset + 130 + (float) (Math.cos(a) * ux)) + 60, uy, Color.WHITE);

      }
    }

    // u step that gives about 2 units of curve per step, capped at 0.25 so there are at least four
    // steps. Length 40 gives 0.05, or 20 steps; mobile makes steps four times coarser.
    float du = Math.min(2f / bezier.length, 0.25f);
    if (GameClass.isMobile) {
      du *= 4;
    }
    float u = 0;
    boolean hasDrawnNoti = false;
    while (true) {
      boolean drawLast = false;
      // Pulls the final step back so it ends exactly at u = 1. With du 0.3: u goes 0, 0.3, then
      // 0.6 with step 0.1, then is clamped to 0.7 and drawn to 1.0.
      if (u > 1.0f - du) {
        u = 1.0f - du;
        drawLast = true;
      }
      // The segment before the last one is shortened so it ends where the last one starts
      float step = (!drawLast && u > 1.0f - du * 2) ? 1.0f - u - du : du;

      Vector3 pos = bezier.pos(u);
      Vector3 nor1 = bezier.nor(u).clamp(1, 1);
      // a and b sit on the centre tube line at tubeOffset - tubeHeight/2 = -0.78 along the normal.
      // c..f sit 0.55 to each side through the left normal and -0.45 along the normal, for the two
      // rails.
      Vector3 a = pos.add(nor1.scl((tubeOffset - tubeHeight / 2) * reversemul));
      float nextU = step + u;
      Vector3 b = bezier.pos(nextU).add(bezier.nor(nextU).clamp(1, 1).scl((tubeOffset - tubeHeight / 2) * reversemul));
      Vector3 c = VPool.cln(bezier.pos(u)).add(VPool.cln(bezier.leftNor(u), -tracktubehalfoffset)).add(VPool.cln(bezier.nor(u), tracktubeVertOffsset * reversemul));
      Vector3 d = VPool.cln(bezier.pos(nextU)).add(VPool.cln(bezier.leftNor(nextU), -tracktubehalfoffset)).add(VPool.cln(bezier.nor(nextU), tracktubeVertOffsset * reversemul));
      Vector3 e = VPool.cln(bezier.pos(u)).add(VPool.cln(bezier.leftNor(u), tracktubehalfoffset)).add(VPool.cln(bezier.nor(u), tracktubeVertOffsset * reversemul));
      Vector3 f = VPool.cln(bezier.pos(nextU)).add(VPool.cln(bezier.leftNor(nextU), tracktubehalfoffset)).add(VPool.cln(bezier.nor(nextU), tracktubeVertOffsset * reversemul));

      // NORMAL stays blue; each other type has its own colour.
      Color trackCol = Color.BLUE;
      if (segmentType == SegmentType.CHAIN) {
        trackCol = Color.GREEN;
      } else if (segmentType == SegmentType.BRAKE) {
        trackCol = Color.PINK;
      } else if (segmentType == SegmentType.BLOCKBRAKE) {
        trackCol = Color.PURPLE;
      } else if (segmentType == SegmentType.STATION) {
        trackCol = Color.BROWN;
      } else if (segmentType == SegmentType.LIM) {
        trackCol = Color.YELLOW;
      }

      // Points at or below height 1 override the type colour with red, whose alpha pulses with
      // GameClass.step. The warning text is drawn only once per call, at the first such point.
      if (bezier.pos(u).y <= 1) {
        trackCol = new Color(1, 0, 0, (float) (Math.sin(GameClass.step / 10f) * 0.5f + 0.5f));
        if (!hasDrawnNoti) {
          Vector3 notiPos = GameClass.g.projectPoint(bezier.pos(u));
          GameClass.g.drawTextCentered(GameClass.fontSmall, "WARNING: track goes below ground", (int)notiPos.x + 15, (int)(notiPos.y - 15), Color.WHITE);
          hasDrawnNoti = true;
        }
      }
      // On mobile, while TrackSaver.modelMakingProgress is not -1, only the centre line is drawn.
      if (GameClass.isMobile && TrackSaver.modelMakingProgress != -1) {
        GameClass.g.lineProject(a, b, trackCol, 2);
      } else {
        GameClass.g.lineProject(c, d, trackCol, 2);
        GameClass.g.lineProject(e, f, trackCol, 2);
        // Desktop adds the centre line plus ties from it to both rails, at the segment start or,
        // on the last segment, at its end; mobile draws one tie from rail to rail instead.
        if (!GameClass.isMobile) {
          GameClass.g.lineProject(a, b, trackCol, 2);
          if (drawLast) {
            GameClass.g.lineProject(b, d, trackCol, 2);
            GameClass.g.lineProject(b, f, trackCol, 2);
          } else {
            GameClass.g.lineProject(a, c, trackCol, 2);
            GameClass.g.lineProject(a, e, trackCol, 2);
          }
        } else {
          if (drawLast) {
            GameClass.g.lineProject(f, d, trackCol, 2);
          } else {
            GameClass.g.lineProject(e, c, trackCol, 2);
          }
        }
      }

      // Only the clamped final segment, the one ending at u = 1, ends the loop.
      if (drawLast) {
        break;
      }
      u += du;
    }
    // Draw track number
    Vector3 p = GameClass.g.projectPoint(bezier.pos(0.5f));
    // The label shows only when this curve is being built or ModelMaker is idle. The dots advance
    // every 30 steps, cycling through one, two and three.
    if (isModelBeingBuilt || ModelMaker.isIdle()) {
      if (!isModelBeingBuilt) {
        GameClass.g.drawTextCentered(GameClass.fontSmall, "" + trackIndex, (int) p.x, (int) (p.y + 15), Color.WHITE);
      } else {
        switch ((GameClass.step / 30) % 3) {
          case 0:
            GameClass.g.drawTextCentered(GameClass.font, ".", (int) p.x, (int) (p.y + 15), Color.WHITE);
            break;
          case 1:
            GameClass.g.drawTextCentered(GameClass.font, "..", (int) p.x, (int) (p.y + 15), Color.WHITE);
            break;
          case 2:
            GameClass.g.drawTextCentered(GameClass.font, "...", (int) p.x, (int) (p.y + 15), Color.WHITE);
            break;
        }
      }
    }
  }

  /**
   * lowPolyModel is disposed only when its instance is set, and chainModel when it is set. Both
   * pairs are nulled so a second call skips them.
   */
  public void disposeModels() {
    if (lowPolyModelInstance != null) {
      lowPolyModel.dispose();
      lowPolyModel = null;
      lowPolyModelInstance = null;
    }
    if (chainModel != null) {
      chainModel.dispose();
      chainModel = null;
      chainModelInstance = null;
    }
    for (Model m : models) {
      m.dispose();
    }
    models.clear();
    modelInstances.clear();
  }

  /**
   * Only queues this curve on ModelMaker; the models are built there, not here.
   */
  public void makeModel() {
    ModelMaker.addTask(this);
  }


}
