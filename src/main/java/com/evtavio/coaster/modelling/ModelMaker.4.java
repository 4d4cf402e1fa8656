package com.evtavio.coaster.modelling;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.async.ModelBuilderAsync;
import com.evtavio.coaster.TrackCurve;
import com.evtavio.coaster.VPool;
import com.evtavio.coaster.Vector3Async;

import java.util.ArrayList;

public class ModelMaker {

  /**
   * Adds a single circular tube and returns its SEGMENT_NUM end vertices.
   */
  public static VertexInfo[] meshTubeV(
          VertexInfo[] vertices,
          MeshPartBuilder tubeBuilder,
          Vector3 a,
          Vector3 b,
          float radius,
          final int SEGMENT_NUM) {
    VertexInfo[] order = new VertexInfo[SEGMENT_NUM];
    Vector3Async aCpy = Vector3Async.cpy(a);
    Vector3Async bCpy = Vector3Async.cpy(b);
    float degIncrement = 6.284f / SEGMENT_NUM;

    final boolean simpleV = bCpy.x == aCpy.x && bCpy.z == aCpy.z;
    Vector3Async tubeAxis = bCpy.cpy().sub(aCpy);
    // Edge offset perpendicular to the tube axis, with length radius.
    Vector3Async tubeEdge = simpleV ? new Vector3Async(radius, 0f, 0f) : tubeAxis.cpy().crs(0f, 1f, 0f).crs(tubeAxis).clamp(radius, radius);

    // First pass.
    tubeEdge = tubeEdge.cpy();
    Vector3Async tubeEdgeCurrentPosA = aCpy.cpy().add(tubeEdge).cpy();
    VertexInfo cExternA = new VertexInfo();
    cExternA.setPos(tubeEdgeCurrentPosA.toVector3());
    cExternA.setNor(tubeEdge.toVector3());
    Vector3Async tubeEdgeCurrentPosB = bCpy.cpy().add(tubeEdge).cpy();
    VertexInfo cExternB = new VertexInfo();
    cExternB.setPos(tubeEdgeCurrentPosB.toVector3());
    cExternB.setNor(tubeEdge.toVector3());

    for (int i = 0; i < SEGMENT_NUM; i++) {
      tubeEdge.rotateRad(tubeAxis, degIncrement);
      tubeEdgeCurrentPosA = aCpy.cpy().add(tubeEdge).cpy();
      tubeEdgeCurrentPosB = bCpy.cpy().add(tubeEdge).cpy();
      VertexInfo nExternA = new VertexInfo();
      nExternA.setPos(tubeEdgeCurrentPosA.toVector3());
      nExternA.setNor(tubeEdge.toVector3());

      VertexInfo nExternB = new VertexInfo();
      nExternB.setPos(tubeEdgeCurrentPosB.toVector3());
      nExternB.setNor(tubeEdge.toVector3());
      order[i] = nExternB;

      if (i == SEGMENT_NUM - 2) {
        tubeBuilder.rect(cExternA, nExternA, nExternB, cExternB);
      } else {
        tubeBuilder.rect(cExternA, nExternA, nExternB, cExternB);
      }

      cExternB = nExternB;
      cExternA = nExternA;
    }
    return order;
  }


  static ArrayList<ModelBuilderAsync> modelBuilders = new ArrayList<>();

  public static void meshTri(MeshPartBuilder builder, Vector3 a, Vector3 b, Vector3 c) {
    meshTri(builder, a, b, c, false);
  }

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

  public static void meshRect(MeshPartBuilder meshPartBuilder, Vector3 a, Vector3 b, Vector3 c, Vector3 d, boolean backFace) {
    meshTri(meshPartBuilder, a, b, c, backFace);
    meshTri(meshPartBuilder, a, c, d, backFace);
  }

  public static void meshRect(MeshPartBuilder meshPartBuilder, Vector3 a, Vector3 b, Vector3 c, Vector3 d) {
    VertexInfo abcTri = new VertexInfo();
    {
      abcTri.setPos(a);
      abcTri.setNor(VPool.cln2(a).sub(c).crs(VPool.cln2(b).sub(c)));
    }
    VertexInfo abcbcdTri = new VertexInfo();
    {
      abcbcdTri.setPos(b);
      abcbcdTri.setNor(abcTri.normal);
    }
    VertexInfo abcadTri = new VertexInfo();
    {
      abcadTri.setPos(c);
      abcadTri.setNor(abcTri.normal);
    }
    VertexInfo adcdefTri = new VertexInfo();
    {
      adcdefTri.setPos(d);
      adcdefTri.setNor(VPool.cln2(a).sub(d).crs(VPool.cln2(c).sub(d)));
    }
    meshPartBuilder.triangle(abcTri, abcbcdTri, abcadTri);
    meshPartBuilder.triangle(abcTri, abcadTri, adcdefTri);
  }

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

  static class ModelMakingTask {
    int[] flags = new int[]{-1, -1, -1};//0 - build tracks, 1 - build polymesh, 2 - build chain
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
      flags[0] = 0;
      flags[1] = 0;
      if (curve.segmentType == TrackCurve.SegmentType.CHAIN || curve.segmentType == TrackCurve.SegmentType.BRAKE || curve.segmentType == TrackCurve.SegmentType.BLOCKBRAKE) {
        flags[2] = 0;
      }
    }

    public void start() {
      if (curve != null) {
        ModelMaker.initModelMaking(curve, flags);
      }
      started = true;
    }

    public boolean readyForReaping() {
      if (!started) {
        return false;
      }
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] != -1 && flags[i] != 2) {
          return false;
        }
      }
      return true;
    }

    public void reap() {
      if (curve != null) {
        curve.isModelBeingBuilt = false;
        if (flags[1] == 2) {
          curve.lowPolyModel = modelBuilders.get(modelBuilders.size() - 1).end();
          curve.lowPolyModelInstance = new ModelInstance(curve.lowPolyModel);
        }
        if (flags[2] == 2) {
          curve.chainModel = modelBuilders.get(modelBuilders.size() - 2).end();
          curve.chainModelInstance = new ModelInstance(curve.chainModel);
        }
        if (flags[0] == 2) {

          for (int i = 0; i < modelBuilders.size() - 2; i++) {
            Model m = modelBuilders.get(i).end();
            System.out.println("MODEL " + i + ", " + m.meshes.first().getNumVertices());
            curve.models.add(m);
            curve.modelInstances.add(new ModelInstance(m));
          }
        }
      }
    }
  }
}
