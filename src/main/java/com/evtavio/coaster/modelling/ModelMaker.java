/*
 * Sets shared track dimension values per track type, runs queued model-building tasks one at a
 * time, and supplies static helpers that add tubes, triangles, quads and footer boxes to a
 * MeshPartBuilder. addTask enqueues a ModelMakingTask for a TrackCurve. Each update call reaps the
 * head task once every flag it needs reads FINISHED, then clears the shared builder lists and
 * starts the next head. reap reads modelBuilders by position counted from the end, so the lists
 * must hold only the current task's builders, which is why they are cleared just before each
 * start. The tube helpers build rings of quads around an axis, and some return the end ring so a
 * following tube can reuse it.
 */
package com.evtavio.coaster.modelling;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Queue;
import com.evtavio.async.ModelBuilderAsync;
import com.evtavio.coaster.Track;
import com.evtavio.coaster.TrackCurve;
import com.evtavio.coaster.VPool;
import com.evtavio.coaster.Vector3Async;
import java.util.ArrayList;

/**
 * Builds track models. Holds the track dimension settings, the shared builder lists,
 * and the queue that drives model-making tasks.
 */
public class ModelMaker {
  /**
   * Given its value here and never assigned by setTrackDimensions, unlike the dimension fields
   * below.
   */
  public static float girderDist = 1.6f;

  /**
   * Zero until setTrackDimensions runs; each then holds the value from the latest call, and a
   * field the chosen branch skips keeps whatever an earlier call left.
   */
  public static float catwalkInvertedOffset;
  public static float tube2Offset;
  public static float tubeOffset;
  public static float girderTubeOffset;
  public static float tubeHalfWidth;
  public static float tubeHeight;

  public static float tracktubehalfoffset;
  public static float tracktubeVertOffset;
  public static float tracktubehalfRadius;

  public static float braceDist;
  public static float braceWidth;
  public static float braceBottomWidth;
  public static float braceOffsetFromTube;

  public static float braceVekomaBottomHalfWidth;
  public static float braceVekomaOut;
  public static float braceVekomaDown;
  public static float braceVekomaThickness;
  public static float braceVekomaTopTrackTubeOffset;
  public static float braceVekomaBottomTriangleOffset;
  public static float braceIntaminVerticalOffset;

  public static float limDistFromBrace;
  public static float limOffsetFromMiddle;
  public static float limPieceHeight;
  public static float limPieceWidth;

  public static float limVerticalOffset;

  public static float brakeDistFromBrace;
  public static float brakeVerticalOffset;
  public static float brakePieceHeight;

  public static float brakeOffsetFromMiddle;
  public static float brakePieceWidth;

  public static float chainLeftOffset;
  public static float chainVertOffset;
  public static float chainWidth;

  public static float catwalkSideOffset;
  public static float catwalkWidth;
  public static float catwalkLength;
  public static float catwalkHandRailHeight;
  public static float catwalkHandRailWidth;

  /**
   * Fills the dimension fields using three branches: BOX_TUBULAR and BOX_TUBULAR_INVERTED, VEKOMA
   * and VEKOMA_INVERTED, then every other type. The first branch does not assign tube2Offset,
   * girderTubeOffset, the braceVekoma fields or braceIntaminVerticalOffset. The second skips
   * tube2Offset, girderTubeOffset and braceIntaminVerticalOffset. Those fields keep earlier values
   * when the type changes; only the last branch sets all of them.
   */
  public static void setTrackDimensions(Track.Type type) {
    catwalkInvertedOffset = 2.2f;
    if (type == Track.Type.BOX_TUBULAR_INVERTED || type == Track.Type.BOX_TUBULAR) {
      tubeOffset = -0.60f;
      tubeHalfWidth = 0.24f;
      tubeHeight = 0.44f;

      tracktubehalfoffset = 0.55f;
      tracktubeVertOffset = -0.45f;
      tracktubehalfRadius = 0.075f;

      braceDist = 1.5f;
      braceWidth = 0.10f;
      braceBottomWidth = 0.25f;
      braceOffsetFromTube = 0.065f;

      limDistFromBrace = 0.2f;
      limOffsetFromMiddle = 0.08f;
      limPieceHeight = 0.13f;

      limVerticalOffset = 0.05f;
      limPieceWidth = 0.24f;

      brakeDistFromBrace = 0.25f;
      brakeVerticalOffset = 0.02f;
      brakePieceHeight = 0.27f;

      brakeOffsetFromMiddle = 0.24f;
      brakePieceWidth = 0.07f;

      chainLeftOffset = 0.2f;
      chainWidth = 0.15f;
      chainVertOffset = -0.45f;

      catwalkSideOffset = 0.4f;
      catwalkWidth = 1.3f;
      catwalkLength = 0.3f;
      catwalkHandRailHeight = 1.0f;
      catwalkHandRailWidth = 0.08f;
    } else if (type == Track.Type.VEKOMA || type == Track.Type.VEKOMA_INVERTED) {
      tubeOffset = -1.1f;
      tubeHalfWidth = 0.16f;
      tubeHeight = 0.16f;

      tracktubehalfoffset = 0.55f;
      tracktubeVertOffset = -0.45f;
      tracktubehalfRadius = 0.075f;

      braceDist = 1.5f;
      braceWidth = 0.10f;
      braceBottomWidth = 1;
      braceOffsetFromTube = 0.10f;

      braceVekomaBottomHalfWidth = 0.25f;
      braceVekomaOut = 0.09f;
      braceVekomaDown = 0.07f;
      braceVekomaThickness = 0.11f;
      braceVekomaTopTrackTubeOffset = 0.02f;
      braceVekomaBottomTriangleOffset = 0.08f;

      limDistFromBrace = 0.2f;
      limOffsetFromMiddle = 0.08f;
      limPieceHeight = 0.13f;
      limVerticalOffset = 0.05f;
      limPieceWidth = 0.24f;

      brakeDistFromBrace = 0.25f;
      brakeVerticalOffset = 0.02f;
      brakePieceHeight = 0.27f;

      brakeOffsetFromMiddle = 0.24f;
      brakePieceWidth = 0.07f;

      chainLeftOffset = 0.2f;
      chainWidth = 0.15f;
      chainVertOffset = -0.45f;

      catwalkSideOffset = 0.4f;
      catwalkWidth = 1.3f;
      catwalkLength = 0.3f;
      catwalkHandRailHeight = 1.0f;
      catwalkHandRailWidth = 0.08f;
    } else {
      // Branch for any type not matched above; it sets every field and uses lim and brake vertical
      // offsets of 0.95 and 0.92, where the other branches use 0.05 and 0.02.
      tubeOffset = -1.45f;
      tube2Offset = -1.05f;
      girderTubeOffset = -1.45f;
      tubeHalfWidth = 0.14f;
      tubeHeight = 0.16f;

      tracktubehalfoffset = 0.55f;
      tracktubeVertOffset = -0.45f;
      tracktubehalfRadius = 0.075f;

      braceDist = 0.9f;
      braceWidth = 0.13f;
      braceBottomWidth = 1;
      braceOffsetFromTube = 0.10f;

      braceVekomaBottomHalfWidth = 0.25f;
      braceVekomaOut = 0.09f;
      braceVekomaDown = 0.07f;
      braceVekomaThickness = 0.11f;
      braceVekomaTopTrackTubeOffset = 0.02f;
      braceVekomaBottomTriangleOffset = 0.08f;
      braceIntaminVerticalOffset = 0.02f;

      limDistFromBrace = 0.1f;
      limOffsetFromMiddle = 0.08f;
      limPieceHeight = 0.13f;
      limVerticalOffset = 0.95f;
      limPieceWidth = 0.24f;

      brakeDistFromBrace = 0.15f;
      brakeVerticalOffset = 0.92f;
      brakePieceHeight = 0.27f;

      brakeOffsetFromMiddle = 0.24f;
      brakePieceWidth = 0.07f;

      chainLeftOffset = 0f;
      chainWidth = 0.15f;
      chainVertOffset = -0.35f;

      catwalkSideOffset = 0.4f;
      catwalkWidth = 1.3f;
      catwalkLength = 0.3f;
      catwalkHandRailHeight = 1.0f;
      catwalkHandRailWidth = 0.08f;
    }
  }

  /**
   * Builders for the task being run, cleared by update right before a task starts. reap takes the
   * last entry as the low-poly model, the second to last as the chain model, and all earlier
   * entries as main models, so the order in which builders are added matters.
   */
  static ArrayList<ModelBuilderAsync> modelBuilders = new ArrayList<ModelBuilderAsync>();
  /**
   * Cleared together with modelBuilders before each task starts.
   */
  static ArrayList<MeshPartBuilder> meshpartBuilders = new ArrayList<MeshPartBuilder>();
  /**
   * FIFO of pending work; the head stays queued while it runs and is removed only after reap, so
   * at most one task is in progress.
   */
  static Queue<ModelMakingTask> tasks = new Queue<ModelMakingTask>();

  /**
   * A started task that has not yet been reaped still counts, so this stays false for the whole
   * build.
   */
  public static boolean isIdle() {
    return tasks.size == 0;
  }

  /**
   * Values stored in ModelMakingTask.flags; readyForReaping treats NOT_REQUIRED and FINISHED alike
   * as done.
   */
  static final int NOT_REQUIRED = -1;
  static final int REQUIRED = 0;
  static final int STARTED = 1;
  static final int FINISHED = 2;

  /**
   * Indexes into ModelMakingTask.flags, one per kind of model a task can produce.
   */
  static final int MAIN_MODELS = 0;
  static final int LOWPOLY_MODEL = 1;
  static final int CHAIN_MODEL = 2;


  /**
   * Does at most one reap and one start per call, so it must be called repeatedly to drain the
   * queue. Reaping comes before the lists are cleared because reap reads modelBuilders, and the
   * next task then starts in the same call.
   */
  public static void update() {
    if (tasks.size == 0) return; // If the Queue is empty, do nothing.

    // Reap the topmost task if it's ready.
    if (tasks.first().readyForReaping()) {
      tasks.first().reap();
      tasks.removeFirst();
    }

    if (tasks.size == 0) return; // If there are no more tasks after reaping stop.

    // Start the top task if it needs to be started.
    if (!tasks.first().started) {
      // Cleared only here, after any reap above has read them; leftover builders would shift the
      // end-based positions reap uses for the next task.
      modelBuilders.clear();
      meshpartBuilders.clear();
      tasks.first().start();
    }
  }

  /**
   * Enqueues a new task on every call, even when the curve already has one queued; the task takes
   * the curve's models, chainModel and lowPolyModel references as they are now.
   */
  public static void addTask(TrackCurve trackCurve) {
    tasks.addLast(new ModelMakingTask(trackCurve, trackCurve.models, trackCurve.chainModel, trackCurve.lowPolyModel));
  }

  // Drops every queued task except the first one.
  public static void clearTasks() {
    // The head may already have started, so it is kept and still gets reaped; on an empty or
    // one-entry queue the loop does nothing.
    while (tasks.size > 1) {
      tasks.removeLast();
    }
  }

  /**
   * Builds a tube from posA to posB, one quad per segment. The ring at posA is tilted by the angle
   * between the posC-to-posA and posA-to-posB directions, about the axis normal to both; the ring
   * at posB stays perpendicular to the tube axis.
   */
  public static void meshTubeConnected(MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB, Vector3 posC, float radius, int segments) {
    // 6.28 is just under 2π, so the steps alone would leave a small gap; the reset at segments − 2
    // below closes the ring. Example: segments = 8 gives a step of 0.785 rad.
    float angleDiff = 6.28f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    Vector3Async c = Vector3Async.cpy(posC);
    // A tube running straight up or down has no horizontal part, and ab × (0,1,0) would be zero,
    // so a fixed x offset is used instead.
    boolean vertical = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    // (ab × up) × ab is perpendicular to ab and lies in the vertical plane holding ab; clamp with
    // equal bounds sets its length to radius.
    Vector3Async offset = vertical ? new Vector3Async(radius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(radius, radius);
    Vector3Async startOffset = offset.cpy();
    // endOffset runs one step ahead of startOffset, so each quad spans one angular step of the
    // ring.
    Vector3Async endOffset = offset.cpy().rotateRad(ab, angleDiff);
    Vector3Async ca = a.cpy().sub(c);
    Vector3Async axis = ab.cpy().crs(ca);
    // Angle between unit ab and unit ca, where ca points from posC to posA. acos gives NaN when
    // rounding pushes the dot product past ±1, as can happen with nearly parallel directions; the
    // loop then leaves the posA ring unrotated.
    float angle = (float) Math.acos(ab.cpy().clamp(1, 1).dot(ca.cpy().clamp(1, 1)));
    for (int i = 0; i < segments; i++) {
      // Only the posA end is turned about axis; the posB points below use the plain offsets.
      Vector3Async startP = a.cpy().add(Float.isNaN(angle) ? startOffset.cpy() : startOffset.cpy().rotateRad(axis, angle));
      Vector3Async endP = a.cpy().add(Float.isNaN(angle) ? endOffset.cpy() : endOffset.cpy().rotateRad(axis, angle));
      // Named crosswise: nextStartP sits at the end angle and nextEndP at the start angle, so
      // start, end, nextStart, nextEnd walk around the quad in order.
      Vector3Async nextStartP = b.cpy().add(endOffset);
      Vector3Async nextEndP = b.cpy().add(startOffset);
      Vector3Async startToEnd = startP.cpy().sub(nextStartP);
      Vector3Async endToEnd = endP.cpy().sub(nextStartP);
      // Face normal from two edges meeting at nextStartP; the vertex normals below turn it half a
      // step either way so the tube shades as rounded.
      Vector3Async cross = startToEnd.cpy().crs(endToEnd);
      MeshPartBuilder.VertexInfo startVertex = new MeshPartBuilder.VertexInfo();
      startVertex.setPos(startP.toVector3());
      MeshPartBuilder.VertexInfo endVertex = new MeshPartBuilder.VertexInfo();
      endVertex.setPos(endP.toVector3());
      MeshPartBuilder.VertexInfo nextStartVertex = new MeshPartBuilder.VertexInfo();
      nextStartVertex.setPos(nextStartP.toVector3());
      MeshPartBuilder.VertexInfo nextEndVertex = new MeshPartBuilder.VertexInfo();
      nextEndVertex.setPos(nextEndP.toVector3());
      startVertex.setNor(cross.cpy().rotateRad(ca, -angleDiff / 2).toVector3());
      endVertex.setNor(cross.cpy().rotateRad(ca, angleDiff / 2).toVector3());
      nextStartVertex.setNor(cross.cpy().rotateRad(ab, angleDiff / 2).toVector3());
      nextEndVertex.setNor(cross.cpy().rotateRad(ab, -angleDiff / 2).toVector3());
      meshPartBuilder.rect(startVertex, endVertex, nextStartVertex, nextEndVertex);
      startOffset = startOffset.cpy().rotateRad(ab, angleDiff);
      endOffset = endOffset.cpy().rotateRad(ab, angleDiff);
      // After the second-to-last step endOffset returns to the unrotated offset, so the last quad
      // ends exactly where the first began. With segments = 8 this happens at i = 6, and quad 7
      // runs from seven steps round back to the start. It takes effect only when segments is at
      // least 2.
      if (i == segments - 2) {
        endOffset = offset.cpy();
      }
    }
  }

  /**
   * Extends a tube from posA to posB with quads from the given ring (start, one vertex per
   * segment) to a new ring around posB, so the joint shares vertices with the previous tube.
   * Returns the same array, overwritten with the posB ring. posC is used only in the turn check.
   */
  public static MeshPartBuilder.VertexInfo[] meshTubeConnectedV(MeshPartBuilder.VertexInfo[] start, MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB, Vector3 posC, float radius, int segments) {

    // Dot product of A→B and A→C in the horizontal plane, ignoring y. Example: B − A = (1,0,0) and
    // C − A = (−1,0,0) give −1, so the shared-ring path is taken.
    float turnDot = (posB.x - posA.x) * (posC.x - posA.x) + (posB.z - posA.z) * (posC.z - posA.z);
    // Without matching previous vertices, or when B and C lie on the same side of A, build a plain tube.
    if (start == null || start.length != segments || turnDot > 0) {
      // This path builds a tube with its own first ring and returns a new array; the contents of
      // start are left as they were.
      return meshTubeV(null, meshPartBuilder, posA, posB, radius, segments);
    }
    float angleDiff = 6.28f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    boolean vertical = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    // This is the offset from the axis point to the 'corner'
    Vector3Async offset = vertical ? new Vector3Async(radius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(radius, radius);
    offset = offset.cpy();

    // Precompute the target position & vertexInfo
    Vector3Async target = b.cpy().add(offset);
    // targetInfo is the posB-ring vertex at the current angle, starting at the unrotated offset,
    // with the radial offset as its normal.
    MeshPartBuilder.VertexInfo targetInfo = new MeshPartBuilder.VertexInfo();
    targetInfo.setPos(target.toVector3());
    targetInfo.setNor(offset.toVector3());

    // Now go around in a circle and make the rect
    MeshPartBuilder.VertexInfo first = start[0];
    // first was saved because start[0] is overwritten on the first pass but is needed to close the
    // ring on the last one. start[i + 1] is read before index i + 1 is overwritten, so each quad
    // joins old ring vertices i and i + 1 to the new ones.
    for (int i = 0; i < segments; i++) {
      offset = offset.rotateRad(ab, angleDiff);
      MeshPartBuilder.VertexInfo prevStart = start[i];
      MeshPartBuilder.VertexInfo nextStart;
      if (i < segments - 1) {
        nextStart = start[i + 1];
      } else {
        nextStart = first;
      }
      MeshPartBuilder.VertexInfo nextInfo = new MeshPartBuilder.VertexInfo();
      nextInfo.setPos(b.cpy().add(offset).toVector3());
      nextInfo.setNor(offset.toVector3());
      // After the loop, start[i] holds the posB vertex i steps round, ready to be passed in for
      // the next tube.
      start[i] = targetInfo;
      if (i == segments - 2) {
        meshPartBuilder.rect(prevStart, nextStart, nextInfo, targetInfo);
      } else {
        meshPartBuilder.rect(prevStart, nextStart, nextInfo, targetInfo);
      }
      targetInfo = nextInfo;
    }

    return start;
  }

  /**
   * Builds a box around pos that reaches from the ground up to just above pos.
   */
  public static void meshFooter(MeshPartBuilder meshPartBuilder, Vector3 pos) {
    // The top sits 0.15 above pos on a square 1.6 wide. Example: pos = (10, 5, 10) gives a top at
    // y = 5.15 with corners at x and z of 9.2 and 10.8.
    final float footerTop = 0.15f;

    float halfWidth = 0.8f;
    float halfDepth = 0.8f;

    float h = footerTop;

    Vector3 p0 = VPool.cln2(pos).add(halfWidth, h, halfDepth);
    Vector3 p1 = VPool.cln2(pos).add(halfWidth, h, -halfDepth);
    Vector3 p2 = VPool.cln2(pos).add(-halfWidth, h, -halfDepth);
    Vector3 p3 = VPool.cln2(pos).add(-halfWidth, h, halfDepth);

    // Copies of the top corners dropped to y = 0, so the walls reach world height zero rather than
    // a fixed depth below pos; no bottom face is added.
    Vector3 n0 = VPool.cln2(p0);
    n0.y = 0;
    Vector3 n1 = VPool.cln2(p1);
    n1.y = 0;
    Vector3 n2 = VPool.cln2(p2);
    n2.y = 0;
    Vector3 n3 = VPool.cln2(p3);
    n3.y = 0;

    // Top face: meshRect's normal here is (p0 − p2) × (p1 − p2) = (1.6,0,1.6) × (1.6,0,0) = (0,
    // 2.56, 0), pointing up.
    meshRect(meshPartBuilder, p0, p1, p2, p3);

    // Each wall takes a top edge in reverse and then the matching ground corners, so all four
    // walls wind the same way around the box.
    meshRect(meshPartBuilder, p1, p0, n0, n1);
    meshRect(meshPartBuilder, p2, p1, n1, n2);
    meshRect(meshPartBuilder, p3, p2, n2, n3);
    meshRect(meshPartBuilder, p0, p3, n3, n0);
  }

  /**
   * Builds one closed tube with rings at both ends perpendicular to the axis; it returns nothing,
   * so a following tube cannot share its ring. With segments of zero the loop does not run.
   */
  public static void meshTube(MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB, float radius, int segments) {
    // 6.284 is just over 2π; the reset at segments − 2 still makes the last quad end on the first
    // offset.
    float angleDiff = 6.284f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    boolean vertical = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    Vector3Async offset = vertical ? new Vector3Async(radius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(radius, radius);
    Vector3Async startOffset = offset.cpy();
    Vector3Async endOffset = offset.cpy().rotateRad(ab, angleDiff);
    for (int i = 0; i < segments; i++) {
      Vector3Async startP = a.cpy().add(startOffset).cpy();
      Vector3Async endP = a.cpy().add(endOffset).cpy();
      Vector3Async nextStartP = b.cpy().add(endOffset).cpy();
      Vector3Async nextEndP = b.cpy().add(startOffset).cpy();
      Vector3Async startToEnd = startP.cpy().sub(nextStartP);
      Vector3Async endToEnd = endP.cpy().sub(nextStartP);
      Vector3Async cross = startToEnd.cpy().crs(endToEnd);
      MeshPartBuilder.VertexInfo startVertex = new MeshPartBuilder.VertexInfo();
      startVertex.setPos(startP.toVector3());
      MeshPartBuilder.VertexInfo endVertex = new MeshPartBuilder.VertexInfo();
      endVertex.setPos(endP.toVector3());
      MeshPartBuilder.VertexInfo nextStartVertex = new MeshPartBuilder.VertexInfo();
      nextStartVertex.setPos(nextStartP.toVector3());
      MeshPartBuilder.VertexInfo nextEndVertex = new MeshPartBuilder.VertexInfo();
      nextEndVertex.setPos(nextEndP.toVector3());
      // Face normal turned half a step each way about the tube axis, so the start and end vertices
      // of a quad get different normals for smooth shading.
      startVertex.setNor(cross.cpy().rotateRad(a.cpy().sub(b), angleDiff / 2).toVector3());
      endVertex.setNor(cross.cpy().rotateRad(a.cpy().sub(b), -angleDiff / 2).toVector3());
      // Vertices at posB share the normal of the posA vertex at the same angle: nextStart sits at
      // endOffset and nextEnd at startOffset.
      nextStartVertex.setNor(endVertex.normal.cpy());
      nextEndVertex.setNor(startVertex.normal.cpy());
      meshPartBuilder.rect(startVertex, endVertex, nextStartVertex, nextEndVertex);
      startOffset = startOffset.cpy().rotateRad(ab, angleDiff);
      endOffset = endOffset.cpy().rotateRad(ab, angleDiff);
      if (i == segments - 2) {
        endOffset = offset.cpy();
      }
    }
  }

  /**
   * Builds a tube whose radius goes from posARadius at posA to posBRadius at posB and returns a
   * new array of posB ring vertices. Both offsets come from one base direction, so the two rings
   * line up angle for angle.
   */
  public static MeshPartBuilder.VertexInfo[] meshTubeV(MeshPartBuilder.VertexInfo[] lastVertices, MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB,
                                                       float posARadius, float posBRadius, int segments) {
    MeshPartBuilder.VertexInfo[] out = new MeshPartBuilder.VertexInfo[segments];
    float angleDiff = 6.284f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    boolean vertical = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    Vector3Async baseOffset = vertical ? new Vector3Async(posARadius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(posARadius, posARadius);
    Vector3Async offsetA = baseOffset.cpy();
    // Same direction as baseOffset with length posBRadius; example: posARadius 0.2 and posBRadius
    // 0.1 give a posB ring half as wide.
    Vector3Async offsetB = baseOffset.cpy().clamp(posBRadius, posBRadius);
    // Precompute the target position & vertexInfo
    Vector3Async pA = a.cpy().add(offsetA).cpy();
    // prevA and prevB form the ring at the unrotated offset; the first quad uses them, but they
    // are never stored in out.
    MeshPartBuilder.VertexInfo prevA = new MeshPartBuilder.VertexInfo();
    prevA.setPos(pA.toVector3());
    prevA.setNor(offsetA.toVector3());
    Vector3Async pB = b.cpy().add(offsetB).cpy();
    MeshPartBuilder.VertexInfo prevB = new MeshPartBuilder.VertexInfo();
    prevB.setPos(pB.toVector3());
    prevB.setNor(offsetA.toVector3());

    // Each pass turns both offsets one step and then joins the previous angle to the new one. So
    // out[i] holds the posB vertex i + 1 steps round, and out[segments − 1] lands near 6.284 rad,
    // close to the unrotated start.
    for (int i = 0; i < segments; i++) {
      offsetA.rotateRad(ab, angleDiff);
      offsetB.rotateRad(ab, angleDiff);
      pA = a.cpy().add(offsetA).cpy();
      pB = b.cpy().add(offsetB).cpy();
      MeshPartBuilder.VertexInfo currA = new MeshPartBuilder.VertexInfo();
      currA.setPos(pA.toVector3());
      currA.setNor(offsetA.toVector3());
      MeshPartBuilder.VertexInfo currB = new MeshPartBuilder.VertexInfo();
      currB.setPos(pB.toVector3());
      // posB normals use offsetA, which has the same direction as offsetB, so both rings get the
      // same radial normals.
      currB.setNor(offsetA.toVector3());
      out[i] = currB;

      if (i == segments - 2) {
        meshPartBuilder.rect(prevA, currA, currB, prevB);
      } else {
        meshPartBuilder.rect(prevA, currA, currB, prevB);
      }

      prevB = currB;
      prevA = currA;
    }

    return out;
  }

  /**
   * Adds a single circular tube and returns the end vertices of its segments.
   */
  public static VertexInfo[] meshTubeV(
          VertexInfo[] vertices,
          MeshPartBuilder tubeBuilder,
          Vector3 a,
          Vector3 b,
          float radius,
          final int segments) {
    // Same layout as the two-radius overload, using one radius at both ends: entry i of the
    // returned array is the posB vertex i + 1 steps round.
    VertexInfo[] endVertices = new VertexInfo[segments];
    Vector3Async aCpy = Vector3Async.cpy(a);
    Vector3Async bCpy = Vector3Async.cpy(b);
    float angleDiff = 6.284f / segments;

    // Vertical check as in meshTube; the cross product with (0,1,0) would be zero for such an
    // axis.
    final boolean vertical = bCpy.x == aCpy.x && bCpy.z == aCpy.z;
    Vector3Async tubeAxis = bCpy.cpy().sub(aCpy);
    // Edge offset perpendicular to the tube axis, with length radius.
    Vector3Async tubeEdge = vertical ? new Vector3Async(radius, 0f, 0f) : tubeAxis.cpy().crs(0f, 1f, 0f).crs(tubeAxis).clamp(radius, radius);

    // First pass.
    tubeEdge = tubeEdge.cpy();
    // Angle-zero vertices at both ends; they open the first quad but are not placed in
    // endVertices.
    Vector3Async tubeEdgeCurrentPosA = aCpy.cpy().add(tubeEdge).cpy();
    VertexInfo cExternA = new VertexInfo();
    cExternA.setPos(tubeEdgeCurrentPosA.toVector3());
    cExternA.setNor(tubeEdge.toVector3());
    Vector3Async tubeEdgeCurrentPosB = bCpy.cpy().add(tubeEdge).cpy();
    VertexInfo cExternB = new VertexInfo();
    cExternB.setPos(tubeEdgeCurrentPosB.toVector3());
    cExternB.setNor(tubeEdge.toVector3());

    for (int i = 0; i < segments; i++) {
      tubeEdge.rotateRad(tubeAxis, angleDiff);
      tubeEdgeCurrentPosA = aCpy.cpy().add(tubeEdge).cpy();
      tubeEdgeCurrentPosB = bCpy.cpy().add(tubeEdge).cpy();
      VertexInfo nExternA = new VertexInfo();
      nExternA.setPos(tubeEdgeCurrentPosA.toVector3());
      nExternA.setNor(tubeEdge.toVector3());

      VertexInfo nExternB = new VertexInfo();
      nExternB.setPos(tubeEdgeCurrentPosB.toVector3());
      nExternB.setNor(tubeEdge.toVector3());
      endVertices[i] = nExternB;

      if (i == segments - 2) {
        tubeBuilder.rect(cExternA, nExternA, nExternB, cExternB);
      } else {
        tubeBuilder.rect(cExternA, nExternA, nExternB, cExternB);
      }

      cExternB = nExternB;
      cExternA = nExternA;
    }
    return endVertices;
  }


  /**
   * Front-facing form of the overload below.
   */
  public static void meshTri(MeshPartBuilder builder, Vector3 a, Vector3 b, Vector3 c) {
    meshTri(builder, a, b, c, false);
  }

  /**
   * Flat-shaded triangle whose three vertices share the normal (a − c) × (b − c). With backFace
   * the normal is negated and b and c swap places, so the triangle faces the other way. Example: c
   * at the origin, a = (0,0,1), b = (1,0,0) give (0,1,0).
   */
  public static void meshTri(MeshPartBuilder builder, Vector3 a, Vector3 b, Vector3 c, boolean backFace) {
    {
      VertexInfo aInfo = new VertexInfo();
      aInfo.setPos(a);
      aInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f));
      VertexInfo bInfo = new VertexInfo();
      bInfo.setPos(b);
      bInfo.setNor(aInfo.normal);
      VertexInfo cInfo = new VertexInfo();
      cInfo.setPos(c);
      cInfo.setNor(aInfo.normal);
      if (backFace) {
        builder.triangle(aInfo, cInfo, bInfo);
      } else {
        builder.triangle(aInfo, bInfo, cInfo);
      }
    }
  }

  /**
   * Same as the overload above, with a texture coordinate for each vertex.
   */
  public static void meshTri(MeshPartBuilder builder, Vector3 a, Vector3 b, Vector3 c, boolean backFace, float aU, float aV, float bU, float bV, float cU, float cV) {
    {
      VertexInfo aInfo = new VertexInfo();
      aInfo.setPos(a);
      aInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f));
      aInfo.setUV(aU, aV);
      VertexInfo bInfo = new VertexInfo();
      bInfo.setPos(b);
      bInfo.setNor(aInfo.normal);
      bInfo.setUV(bU, bV);
      VertexInfo cInfo = new VertexInfo();
      cInfo.setPos(c);
      cInfo.setNor(aInfo.normal);
      cInfo.setUV(cU, cV);
      if (backFace) {
        builder.triangle(aInfo, cInfo, bInfo);
      } else {
        builder.triangle(aInfo, bInfo, cInfo);
      }
    }
  }


  /**
   * With facingCenter false this is the plain backFace quad. Otherwise the vertex normals are the
   * face normal turned 45 degrees about the b-to-c direction: positive at b and c, negative at a
   * and d, so the shading bends across the quad.
   */
  public static void meshRect(MeshPartBuilder meshPartBuilder, Vector3 a, Vector3 b, Vector3 c, Vector3 d, boolean backFace, boolean facingCenter) {
    if (!facingCenter) {
      meshRect(meshPartBuilder, a, b, c, d, backFace);
      return;
    }
    {
      VertexInfo aInfo = new VertexInfo();
      aInfo.setPos(a);
      aInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f).rotate(-45, c.x - b.x, c.y - b.y, c.z - b.z));
      VertexInfo bInfo = new VertexInfo();
      bInfo.setPos(b);
      bInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f).rotate(45, c.x - b.x, c.y - b.y, c.z - b.z));
      VertexInfo cInfo = new VertexInfo();
      cInfo.setPos(c);
      cInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f).rotate(45, c.x - b.x, c.y - b.y, c.z - b.z));
      if (backFace) {
        meshPartBuilder.triangle(aInfo, cInfo, bInfo);
      } else {
        meshPartBuilder.triangle(aInfo, bInfo, cInfo);
      }
    }
    {
      VertexInfo aInfo = new VertexInfo();
      aInfo.setPos(a);
      aInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f).rotate(-45, c.x - b.x, c.y - b.y, c.z - b.z));
      VertexInfo bInfo = new VertexInfo();
      bInfo.setPos(c);
      bInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f).rotate(45, c.x - b.x, c.y - b.y, c.z - b.z));
      VertexInfo cInfo = new VertexInfo();
      cInfo.setPos(d);
      cInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f).rotate(-45, c.x - b.x, c.y - b.y, c.z - b.z));
      if (backFace) {
        meshPartBuilder.triangle(aInfo, cInfo, bInfo);
      } else {
        meshPartBuilder.triangle(aInfo, bInfo, cInfo);
      }
    }
  }

  /**
   * Triangles (a,b,c) and (a,c,d), each with its own flat normal, so a quad whose corners are not
   * in one plane shows a crease along a–c.
   */
  public static void meshRect(MeshPartBuilder meshPartBuilder, Vector3 a, Vector3 b, Vector3 c, Vector3 d, boolean backFace) {
    meshTri(meshPartBuilder, a, b, c, backFace);
    meshTri(meshPartBuilder, a, c, d, backFace);
  }

  /**
   * Front-facing quad with no backFace option. a, b and c take (a − c) × (b − c), and d takes (a −
   * d) × (c − d), which points the same way when all four points lie in one plane. The second
   * triangle reuses aInfo and cInfo, so its a and c keep the first triangle's normal.
   */
  public static void meshRect(MeshPartBuilder meshPartBuilder, Vector3 a, Vector3 b, Vector3 c, Vector3 d) {
    VertexInfo aInfo = new VertexInfo();
    {
      aInfo.setPos(a);
      aInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)));
    }
    VertexInfo bInfo = new VertexInfo();
    {
      bInfo.setPos(b);
      bInfo.setNor(aInfo.normal);
    }
    VertexInfo cInfo = new VertexInfo();
    {
      cInfo.setPos(c);
      cInfo.setNor(aInfo.normal);
    }
    VertexInfo dInfo = new VertexInfo();
    {
      dInfo.setPos(d);
      dInfo.setNor(VPool.cln2(a).sub(d).crs(VPool.cln2(c).sub(d)));
    }
    meshPartBuilder.triangle(aInfo, bInfo, cInfo);
    meshPartBuilder.triangle(aInfo, cInfo, dInfo);
  }

  /**
   * Textured quad with the same normals as the plain overload; backFace negates them and reverses
   * the winding of both triangles.
   */
  public static void meshRect(MeshPartBuilder meshPartBuilder, Vector3 a, Vector3 b, Vector3 c, Vector3 d, boolean backFace, float aU, float aV, float bU, float bV, float cU, float cV, float dU, float dV) {
    {
      VertexInfo aInfo = new VertexInfo();
      aInfo.setPos(a);
      aInfo.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)).scl(backFace ? -1f : 1f));
      aInfo.setUV(aU, aV);
      VertexInfo bInfo = new VertexInfo();
      bInfo.setPos(b);
      bInfo.setNor(aInfo.normal);
      bInfo.setUV(bU, bV);
      VertexInfo cInfo = new VertexInfo();
      cInfo.setPos(c);
      cInfo.setNor(aInfo.normal);
      cInfo.setUV(cU, cV);
      VertexInfo dInfo = new VertexInfo();
      dInfo.setPos(d);
      dInfo.setNor(VPool.cln2(a).sub(d).crs(VPool.cln2(c).sub(d)).scl(backFace ? -1f : 1f));
      dInfo.setUV(dU, dV);
      if (backFace) {
        meshPartBuilder.triangle(aInfo, cInfo, bInfo);
        meshPartBuilder.triangle(aInfo, dInfo, cInfo);
      } else {
        meshPartBuilder.triangle(aInfo, bInfo, cInfo);
        meshPartBuilder.triangle(aInfo, cInfo, dInfo);
      }
    }
  }

  /**
   * One queued build for a TrackCurve, tracking for each model kind whether it is needed and how
   * far along it is.
   */
  static class ModelMakingTask {
    int[] flags = new int[]{NOT_REQUIRED, NOT_REQUIRED, NOT_REQUIRED};//0 - build tracks, 1 - build polymesh, 2 - build chain
    /**
     * Set by start, so update starts each task only once.
     */
    boolean started = false;
    TrackCurve curve;
    ArrayList<Model> trackCurveModels;
    Model chainModel;
    Model trackCurveLowPolyModel;

    public ModelMakingTask(TrackCurve curve, ArrayList<Model> trackCurveModels, Model chainModel, Model trackCurveLowPolyModel) {
      this.curve = curve;
      this.trackCurveModels = trackCurveModels;
      this.chainModel = chainModel;
      this.trackCurveLowPolyModel = trackCurveLowPolyModel;
      flags[MAIN_MODELS] = REQUIRED;
      flags[LOWPOLY_MODEL] = REQUIRED;
      // The chain model is wanted only for CHAIN, BRAKE and BLOCKBRAKE segments; otherwise its
      // flag stays NOT_REQUIRED and readyForReaping ignores it.
      if (curve.segmentType == TrackCurve.SegmentType.CHAIN || curve.segmentType == TrackCurve.SegmentType.BRAKE || curve.segmentType == TrackCurve.SegmentType.BLOCKBRAKE) {
        flags[CHAIN_MODEL] = REQUIRED;
      }
    }

    /**
     * Passes this task's flags array itself to CurveModelMaker.initModelMaking, so any change made
     * to it there is what readyForReaping later sees.
     */
    public void start() {
      if (curve != null) {
        CurveModelMaker.initModelMaking(curve, flags);
      }
      started = true;
    }

    /**
     * True once started and every flag reads NOT_REQUIRED or FINISHED. Example: main FINISHED,
     * low-poly STARTED and chain NOT_REQUIRED give false until low-poly reads FINISHED.
     */
    public boolean readyForReaping() {
      if (!started) {
        return false;
      }
      // Locks the array, so the check runs under the same monitor as any writer that also locks
      // it.
      synchronized (flags) {
        for (int i = 0; i < flags.length; i++) {
          if (flags[i] != NOT_REQUIRED && flags[i] != FINISHED) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Turns the builders into models on the curve, picking them by position from the end of
     * modelBuilders. Example: with five builders, entries 0 to 2 become main models, entry 3 the
     * chain model and entry 4 the low-poly model. It needs at least one builder when low-poly is
     * FINISHED and at least two when chain is.
     */
    public void reap() {
      if (curve != null) {
        // Cleared before any model is set, whatever the flags hold.
        curve.isModelBeingBuilt = false;
        if (flags[LOWPOLY_MODEL] == FINISHED) {
          curve.lowPolyModel = modelBuilders.get(modelBuilders.size() - 1).end();
          curve.lowPolyModelInstance = new ModelInstance(curve.lowPolyModel);
        }
        if (flags[CHAIN_MODEL] == FINISHED) {
          curve.chainModel = modelBuilders.get(modelBuilders.size() - 2).end();
          curve.chainModelInstance = new ModelInstance(curve.chainModel);
        }
        if (flags[MAIN_MODELS] == FINISHED) {

          // Always stops two entries short of the end, whether or not a chain model was required,
          // and adds to curve.models without clearing what it already held.
          for (int i = 0; i < modelBuilders.size() - 2; i++) {
            Model m = modelBuilders.get(i).end();
            // Prints the vertex count of each main model's first mesh.
            System.out.println("MODEL " + i + ", " + m.meshes.first().getNumVertices());
            curve.models.add(m);
            curve.modelInstances.add(new ModelInstance(m));
          }
        }
      }
    }
  }
}
