package com.evtavio.coaster.modelling;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coaster.VPool;
import com.evtavio.coaster.Vector3Async;

public class ModelMaker {

  public static void meshTubeConnected(MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB, Vector3 posC, float radius, int segments) {
    float angleDiff = 6.28f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    Vector3Async c = Vector3Async.cpy(posC);
    boolean linear = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    Vector3Async offset = linear ? new Vector3Async(radius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(radius, radius);
    Vector3Async startOffset = offset.cpy();
    Vector3Async endOffset = offset.cpy().rotateRad(ab, angleDiff);
    Vector3Async ca = a.cpy().sub(c);
    Vector3Async axis = ab.cpy().crs(ca);
    float angle = (float) Math.acos(ab.cpy().clamp(1, 1).dot(ca.cpy().clamp(1, 1)));
    for (int i = 0; i < segments; i++) {
      Vector3Async startP = a.cpy().add(Float.isNaN(angle) ? startOffset.cpy() : startOffset.cpy().rotateRad(axis, angle));
      Vector3Async endP = a.cpy().add(Float.isNaN(angle) ? endOffset.cpy() : endOffset.cpy().rotateRad(axis, angle));
      Vector3Async nextStartP = b.cpy().add(endOffset);
      Vector3Async nextEndP = b.cpy().add(startOffset);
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
      startVertex.setNor(cross.cpy().rotateRad(ca, -angleDiff / 2).toVector3());
      endVertex.setNor(cross.cpy().rotateRad(ca, angleDiff / 2).toVector3());
      nextStartVertex.setNor(cross.cpy().rotateRad(ab, angleDiff / 2).toVector3());
      nextEndVertex.setNor(cross.cpy().rotateRad(ab, -angleDiff / 2).toVector3());
      meshPartBuilder.rect(startVertex, endVertex, nextStartVertex, nextEndVertex);
      startOffset = startOffset.cpy().rotateRad(ab, angleDiff);
      endOffset = endOffset.cpy().rotateRad(ab, angleDiff);
      if (i == segments - 2) {
        endOffset = offset.cpy();
      }
    }
  }

  public static MeshPartBuilder.VertexInfo[] meshTubeConnectedV(MeshPartBuilder.VertexInfo[] start, MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB, Vector3 posC, float radius, int segments) {

    float turnDot = (posB.x - posA.x) * (posC.x - posA.x) + (posB.z - posA.z) * (posC.z - posA.z);
    // Without matching previous vertices, or when B and C lie on the same side of A, build a plain tube.
    if (start == null || start.length != segments || turnDot > 0) {
      return meshTubeV(null, meshPartBuilder, posA, posB, radius, segments);
    }
    float angleDiff = 6.28f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    boolean linear = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    // This is the offset from the axis point to the 'corner'
    Vector3Async offset = linear ? new Vector3Async(radius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(radius, radius);
    offset = offset.cpy();

    // Precompute the target position & vertexInfo
    Vector3Async target = b.cpy().add(offset);
    MeshPartBuilder.VertexInfo targetInfo = new MeshPartBuilder.VertexInfo();
    targetInfo.setPos(target.toVector3());
    targetInfo.setNor(offset.toVector3());

    // Now go around in a circle and make the rect
    MeshPartBuilder.VertexInfo first = start[0];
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
    final float footerTop = 0.15f;

    float width2 = 0.8f;
    float depth2 = 0.8f;

    float h = pos.y + footerTop;

    Vector3 p0 = VPool.cln2(pos).add(width2, h, depth2);
    Vector3 p1 = VPool.cln2(pos).add(width2, h, -depth2);
    Vector3 p2 = VPool.cln2(pos).add(-width2, h, -depth2);
    Vector3 p3 = VPool.cln2(pos).add(-width2, h, depth2);

    Vector3 n0 = VPool.cln2(p0);
    n0.y = 0;
    Vector3 n1 = VPool.cln2(p1);
    n1.y = 0;
    Vector3 n2 = VPool.cln2(p2);
    n2.y = 0;
    Vector3 n3 = VPool.cln2(p3);
    n3.y = 0;

    meshRect(meshPartBuilder, p0, p1, p2, p3);

    meshRect(meshPartBuilder, p1, p0, n0, n1);
    meshRect(meshPartBuilder, p2, p1, n1, n2);
    meshRect(meshPartBuilder, p3, p2, n2, n3);
    meshRect(meshPartBuilder, p0, p3, n3, n0);
  }

  public static void meshTube(MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB, float radius, int segments) {
    float angleDiff = 6.284f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    boolean linear = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    Vector3Async offset = linear ? new Vector3Async(radius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(radius, radius);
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
      startVertex.setNor(cross.cpy().rotateRad(a.cpy().sub(b), angleDiff / 2).toVector3());
      endVertex.setNor(cross.cpy().rotateRad(a.cpy().sub(b), -angleDiff / 2).toVector3());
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

  public static MeshPartBuilder.VertexInfo[] meshTubeV(MeshPartBuilder.VertexInfo[] lastVertices, MeshPartBuilder meshPartBuilder, Vector3 posA, Vector3 posB,
                                                       float posARadius, float posBRadius, int segments) {
    MeshPartBuilder.VertexInfo[] out = new MeshPartBuilder.VertexInfo[segments];
    float angleDiff = 6.284f / segments;
    Vector3Async a = Vector3Async.cpy(posA);
    Vector3Async b = Vector3Async.cpy(posB);
    boolean linear = b.x == a.x && b.z == a.z;
    Vector3Async ab = b.cpy().sub(a);
    Vector3Async baseOffset = linear ? new Vector3Async(posARadius, 0, 0) : ab.cpy().crs(0, 1, 0).crs(ab).clamp(posARadius, posARadius);
    Vector3Async offsetA = baseOffset.cpy();
    Vector3Async offsetB = baseOffset.cpy().clamp(posBRadius, posBRadius);
    // Precompute the target position & vertexInfo
    Vector3Async pA = a.cpy().add(offsetA).cpy();
    MeshPartBuilder.VertexInfo prevA = new MeshPartBuilder.VertexInfo();
    prevA.setPos(pA.toVector3());
    prevA.setNor(offsetA.toVector3());
    Vector3Async pB = b.cpy().add(offsetB).cpy();
    MeshPartBuilder.VertexInfo prevB = new MeshPartBuilder.VertexInfo();
    prevB.setPos(pB.toVector3());
    prevB.setNor(offsetA.toVector3());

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

}
