package com.evtavio.coaster.modelling;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.utils.Queue;
import com.evtavio.async.ModelBuilderAsync;
import com.evtavio.coaster.Track;
import com.evtavio.coaster.TrackCurve;

import java.util.ArrayList;

/**
 * Builds track models. Holds the track dimension settings, the shared builder lists,
 * and the queue that drives model-making tasks.
 */
public class ModelMaker {
  public static float girderDist = 1.6f;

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

  static ArrayList<ModelBuilderAsync> modelBuilders = new ArrayList<ModelBuilderAsync>();
  static ArrayList<MeshPartBuilder> meshpartBuilders = new ArrayList<MeshPartBuilder>();
  static Queue<ModelMakingTask> tasks = new Queue<ModelMakingTask>();

  public static boolean isIdle() {
    return tasks.size == 0;
  }

  static final int NOT_REQUIRED = -1;
  static final int REQUIRED = 0;
  static final int STARTED = 1;
  static final int FINISHED = 2;

  static final int MAIN_MODELS = 0;
  static final int LOWPOLY_MODEL = 1;
  static final int CHAIN_MODEL = 2;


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
      modelBuilders.clear();
      meshpartBuilders.clear();
      tasks.first().start();
    }
  }

  public static void addTask(TrackCurve trackCurve) {
    tasks.addLast(new ModelMakingTask(trackCurve, trackCurve.models, trackCurve.chainModel, trackCurve.lowPolyModel));
  }

  // Drops every queued task except the first one.
  public static void clearTasks() {
    while (tasks.size > 1) {
      tasks.removeLast();
    }
  }
}
