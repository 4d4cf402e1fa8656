/*
 * Generates the meshes for one track curve. The caller thread clears the curve's old models,
 * refreshes its Bezier and appends a row of ModelBuilderAsync builders, then a worker thread walks
 * the curve parameter from 0 to 1 and adds rail tubes, spine or girder tubes, braces or trusses,
 * and extras per segment type: LIM pieces, brake pieces, chain, walkways and the station platform.
 * Detailed geometry is spread over builders by position along the curve; the second-to-last
 * builder takes the chain or brake part and the last one a coarse low-poly copy of the track.
 * Progress goes out through the shared flags array as STARTED and FINISHED values, ending with
 * LOWPOLY_MODEL written under a lock on that array, after which the Bezier's lockedMaking is
 * cleared.
 */
package com.evtavio.coaster.modelling;

import static com.evtavio.coaster.modelling.ModelMaker.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.async.ModelBuilderAsync;
import com.evtavio.coaster.Bezier;
import com.evtavio.coaster.GameClass;
import com.evtavio.coaster.Track;
import com.evtavio.coaster.TrackCurve;
import com.evtavio.coaster.VPool;

/**
 * Builds the models of one track curve on a thread of its own, with the dimensions and mesh
 * helpers of {@link ModelMaker}.
 */
public class CurveModelMaker {
  /**
   * Returns as soon as the worker thread is started, so callers learn of progress only through
   * flags, indexed by the MAIN_MODELS, CHAIN_MODEL and LOWPOLY_MODEL constants from ModelMaker.
   * The builders go onto ModelMaker's shared modelBuilders and meshpartBuilders lists, and the
   * worker later addresses them by frame index and by size() - 2 and size() - 1. Anything else
   * appended to those lists before the worker finishes would therefore shift what those indexes
   * reach.
   */
  public static void initModelMaking(final TrackCurve tc, final int[] flags) {
    // Previous models are released on the caller thread before the new build is marked as running.
    tc.disposeModels();
    tc.isModelBeingBuilt = true;
    Bezier bezier = tc.bezier;
    final Track track = tc.track;
    // Called before bezier.length is read for maxFrame and for every step size below; the worker
    // repeats the call only if the cached lists disagree in size.
    bezier.update();
    TrackCurve.SegmentType segmentType = tc.segmentType;
    // Station segments have speed set to 5 and accel to 0.35 here, on the caller thread, whatever
    // values the curve held before.
    if (segmentType == TrackCurve.SegmentType.STATION) {
      tc.speed = 5;
      tc.accel = 0.35f;
    }
    // Called with the track type before the worker starts. The dimensions the worker reads, such
    // as tubeOffset, braceDist and catwalkWidth, are ModelMaker statics reached through the static
    // import, so they are shared by every curve being built.
    setTrackDimensions(tc.track.type);
    // One frame per 100 length units, plus one: a length of 250 gives (int) 2.5 + 1 = 3, and any
    // length under 100 gives 1. The worker maps a curve position p in [0, 1] to (int) (maxFrame *
    // p) clamped to [0, maxFrame], so a 250-unit curve spreads its detailed geometry over frames 0
    // to 3.
    int maxFrame = (int) (bezier.length / 100) + 1;
    Gdx.app.log("COASTER", "MAKING MODEL makeId = " + bezier.debugMakeId + ", bezId = " + bezier.debugBezId);
    // Creates maxFrame + 2 builders, each begun and given a "track" part with the track material;
    // for a 250-unit curve that is five. Frames index meshpartBuilders, while the chain or brake
    // part later goes on modelBuilders.get(size() - 2) and the low-poly track on get(size() - 1),
    // the last two builders appended here.
    for (int i = 0; i < maxFrame + 2; ++i) {
      ModelBuilderAsync mb = new ModelBuilderAsync();
      mb.begin();
      modelBuilders.add(mb);
      meshpartBuilders.add(mb.part("track", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, //
          GameClass.material_color_track));
    }
    // Raised on the caller thread before the worker exists, and lowered by the worker as its last
    // statement, after the LOWPOLY_MODEL flag is published.
    bezier.lockedMaking = true;
    // The worker reads tc, track, bezier and the ModelMaker statics without locking and writes
    // tc.trackOffset, tc.trackEndOffset and tc.chainModel. Its VPool temporaries come from rings
    // held per thread, so they are separate from the render thread's rings.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Only the final LOWPOLY_MODEL write is made inside synchronized(flags); this and the
        // other flag writes are plain array stores.
        flags[MAIN_MODELS] = STARTED; // Under Construction
        // Every offset along bezier.nor is multiplied by dir, so on an inverted track tubes,
        // braces, girders and the chain move to the opposite side of the curve point. Station
        // heights and the walkway's normal offset are not scaled by dir and handle inversion on
        // their own.
        int dir = track.isInverted ? -1 : 1;
        boolean isInverted = track.isInverted;
        // Box-tube types take the four-face spine branch in both the detailed and the low-poly
        // loop; hasVekomaTube is always false for them, since those types are not among the ones
        // it names.
        boolean isQTubeTrack = track.type == Track.Type.BOX_TUBULAR || track.type == Track.Type.BOX_TUBULAR_INVERTED;
        // Round spine tube: both Vekoma types on every segment, and INTAMIN except on station and
        // chain segments, where it gets supportType 2 or 4 instead.
        boolean hasVekomaTube =
            track.type == Track.Type.VEKOMA || track.type == Track.Type.VEKOMA_INVERTED
                || (track.type == Track.Type.INTAMIN && segmentType != TrackCurve.SegmentType.STATION && segmentType != TrackCurve.SegmentType.CHAIN);
        boolean isVekomaType = track.type == Track.Type.VEKOMA || track.type == Track.Type.VEKOMA_INVERTED;
        // Used only to decide whether CHAIN segments get the two chain strips in the frame
        // builders.
        boolean isIntaminType = track.type == Track.Type.INTAMIN || track.type == Track.Type.INTAMIN_ALL_TRUSS || track.type == Track.Type.INTAMIN_ALL_TRUSS_INVERT;
        // Plain INTAMIN adds a second round tube at tube2Offset beside the spine wherever
        // hasVekomaTube holds.
        boolean isIntaminPlain = track.type == Track.Type.INTAMIN;
        // Support style: 0 places braces every braceDist, 2 draws crossbars only, 3 one girder
        // tube with a truss, 4 two girder tubes with a truss. Because && binds tighter than ||,
        // the first test reads (INTAMIN or INTAMIN_ALL_TRUSS) on a CHAIN segment, or
        // INTAMIN_ALL_TRUSS_INVERT on any segment, and both give 4.
        int supportType = 0;
        if ((track.type == Track.Type.INTAMIN || track.type == Track.Type.INTAMIN_ALL_TRUSS) && segmentType == TrackCurve.SegmentType.CHAIN || track.type == Track.Type.INTAMIN_ALL_TRUSS_INVERT) {
          supportType = 4;
        } else if (track.type == Track.Type.INTAMIN_ALL_TRUSS) {
          supportType = 3;
        } else if (track.type == Track.Type.INTAMIN && segmentType == TrackCurve.SegmentType.STATION) {
          supportType = 2;
        }

        // Stations with a girder style fall back to 2, so INTAMIN_ALL_TRUSS on a station gets
        // crossbars only; INTAMIN_ALL_TRUSS_INVERT is excluded and keeps 4 even on stations.
        if (supportType > 0 && segmentType == TrackCurve.SegmentType.STATION && track.type != Track.Type.INTAMIN_ALL_TRUSS_INVERT) {
          supportType = 2;
        }

        // Each cached point needs a matching left normal, normal and derivative; if the list sizes
        // differ, the leftNormals and cachedPoints sizes are logged and the Bezier is updated
        // again before any sampling.
        if (bezier.leftNormals.size() != bezier.cachedPoints.size() || bezier.normals.size() != bezier.cachedPoints.size() || bezier.derivatives.size() != bezier.cachedPoints.size()) {
          Gdx.app.log("COASTER", "CRITICAL: BEZIER POINT SIZE MISMATCH " + bezier.leftNormals.size() + ", " + bezier.cachedPoints.size());
          bezier.update();
        }

        // About 1.5 length units per segment, but at least 20 segments: a length of 100 gives
        // 0.015, about 67 segments, while any length under 30 is capped at 0.05. A nonzero
        // curSpecialType cuts the step to 60%, so the same 100-unit curve gets 0.009, about 111
        // segments.
        float step = 1.5f / bezier.length;
        if (step > 0.05f) {
          step = 0.05f;
        }
        if (tc.curSpecialType != 0) {
          step *= 0.6f;
        }
        // Starts one step before 0 so the first pass of the loop lands on st = 0.
        float st = -step;
        boolean looping = true;
        Vector3 lastPos = null, lastPos2 = null, lastPosCore0 = null, lastPosCore1 = null;
        MeshPartBuilder.VertexInfo[] lastVert1 = null, lastVert2 = null, lastVert3 = null, lastVert4 = null;
        while (looping) {
          // The frame is taken from st before it advances, so each segment is filed under the
          // position where the previous segment started; on the first pass st = -step and the max
          // clamps the frame to 0.
          int frame = (int) Math.min(maxFrame, Math.max(0, maxFrame * st));
          MeshPartBuilder b = meshpartBuilders.get(frame);
          st += step;
          // Stops once the next segment would reach or pass 1, pulling st back so the last segment
          // ends exactly at 1. With step 0.03 the segment from 0.96 to 0.99 is followed by st =
          // 0.97, so the last segment overlaps the one before rather than stopping short of the
          // end.
          if (st + step >= 1) {
            st = 1 - step;
            looping = false;
          }

          // Both equal st + step capped at 1; t0 sets the segment's end position and t1 the
          // parameter at which the end normals are sampled.
          float t0 = Math.min(1, st + step);
          float t1 = Math.min(1, st + step);
          if (isQTubeTrack) {
            // Box tube: one quad per face of the tube.
            Vector3 a, b1, c, d;
            // Corners lie ±tubeHalfWidth along leftNor and at tubeOffset (top) or tubeOffset -
            // tubeHeight (bottom) along the normal; the four meshRect calls order them differently
            // so each face gets its own winding. Every cln2 copy comes from this thread's
            // 8192-entry ring and stays valid only until that ring wraps round.
            a = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), (tubeOffset * dir)));
            b1 = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), (tubeOffset * dir)));
            c = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), (tubeOffset * dir)));
            d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), (tubeOffset * dir)));
            meshRect(b, a, b1, c, d, isInverted, hasVekomaTube);

            // Bottom face, tubeHeight further in along the normal than the top; its corners are
            // passed in the reverse of the top face's order.
            a = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), (tubeOffset - tubeHeight) * dir));
            b1 = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), (tubeOffset - tubeHeight) * dir));
            c = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), (tubeOffset - tubeHeight) * dir));
            d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), (tubeOffset - tubeHeight) * dir));
            meshRect(b, d, c, b1, a, isInverted, hasVekomaTube);

            // Side at -tubeHalfWidth, joining the bottom edge a–d to the top edge b1–c.
            a = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), (tubeOffset - tubeHeight) * dir));
            b1 = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), tubeOffset * dir));
            c = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), tubeOffset * dir));
            d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), -tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), (tubeOffset - tubeHeight) * dir));
            meshRect(b, c, d, a, b1, isInverted, hasVekomaTube);

            // Side at +tubeHalfWidth, built like the previous one with the corner order mirrored.
            a = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), (tubeOffset - tubeHeight) * dir));
            b1 = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), tubeHalfWidth)).add(VPool.cln2(bezier.nor(st), tubeOffset * dir));
            c = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), tubeOffset * dir));
            d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), tubeHalfWidth)).add(VPool.cln2(bezier.nor(t1), (tubeOffset - tubeHeight) * dir));
            meshRect(b, b1, a, d, c, isInverted, hasVekomaTube);
          } else if (hasVekomaTube) {
            // Sides per tube: 13 on desktop, 9 on mobile and 6 on mobile in VR.
            int segs = 13;
            if (GameClass.isMobile) {
              segs = GameClass.isInVRMode ? 6 : 9;
            }
            // Spine centre line from st to t0, tubeOffset along the normal.
            Vector3 a = bezier.pos(st).add(VPool.cln2(bezier.nor(st), tubeOffset * dir));
            Vector3 b1 = bezier.pos(t0).add(VPool.cln2(bezier.nor(t1), tubeOffset * dir));
            // The first segment starts a fresh tube with meshTubeV; later ones pass the ring
            // returned last time and the previous start centre to meshTubeConnectedV. The spine,
            // second tube, girders and both rails each keep their own ring and centre variables.
            lastVert1 = lastVert1 != null ? meshTubeConnectedV(lastVert1, b, a, b1, lastPosCore0, tubeHalfWidth, segs) : meshTubeV(lastVert1, b, a, b1, tubeHalfWidth, segs);
            // Stored as a cln2 copy to serve as the previous centre on the next pass.
            lastPosCore0 = VPool.cln2(a);
            // Plain INTAMIN also gets a second tube at tube2Offset, continued segment to segment
            // through lastVert4 and lastPosCore1.
            if (isIntaminPlain) {
              a = bezier.pos(st).add(VPool.cln2(bezier.nor(st), tube2Offset * dir));
              b1 = bezier.pos(t0).add(VPool.cln2(bezier.nor(t1), tube2Offset * dir));
              lastVert4 = lastVert4 != null ? meshTubeConnectedV(lastVert4, b, a, b1, lastPosCore1, tubeHalfWidth, segs) : meshTubeV(lastVert4, b, a, b1, tubeHalfWidth, segs);
              lastPosCore1 = VPool.cln2(a);
            }

          } else {
            // Single girder tube of radius tubeHalfWidth at girderTubeOffset, with 6 sides on
            // mobile or 4 in VR. supportType 2 matches neither branch and gets no spine at all.
            if (supportType == 3) {
              int segs = 13;
              if (GameClass.isMobile) {
                segs = GameClass.isInVRMode ? 4 : 6;
              }
              Vector3 a = bezier.pos(st).add(VPool.cln2(bezier.nor(st), girderTubeOffset * dir));
              Vector3 b1 = bezier.pos(t0).add(VPool.cln2(bezier.nor(t1), girderTubeOffset * dir));
              lastVert1 = lastVert1 != null ? meshTubeConnectedV(lastVert1, b, a, b1, lastPosCore0, tubeHalfWidth, segs) : meshTubeV(lastVert1, b, a, b1, tubeHalfWidth, segs);
              lastPosCore0 = VPool.cln2(a);
            } else if (supportType == 4) {
              // Two girder tubes at the rails' lateral offsets ±tracktubehalfoffset, both at
              // girderTubeOffset and with the rails' radius, continued through
              // lastVert1/lastPosCore0 and lastVert4/lastPosCore1.
              int segs = 13;
              if (GameClass.isMobile) {
                segs = GameClass.isInVRMode ? 4 : 6;
              }
              Vector3 a = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(st), girderTubeOffset * dir));
              Vector3 b1 = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t1), girderTubeOffset * dir));
              Vector3 c = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(st), girderTubeOffset * dir));
              Vector3 d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t1), girderTubeOffset * dir));
              lastVert1 = lastVert1 != null ? meshTubeConnectedV(lastVert1, b, a, b1, lastPosCore0, tracktubehalfRadius, segs) : meshTubeV(lastVert1, b, a, b1, tracktubehalfRadius, segs);
              lastPosCore0 = VPool.cln2(a);
              lastVert4 = lastVert4 != null ? meshTubeConnectedV(lastVert4, b, c, d, lastPosCore1, tracktubehalfRadius, segs) : meshTubeV(lastVert4, b, c, d, tracktubehalfRadius, segs);
              lastPosCore1 = VPool.cln2(c);
            }
          }
          {
            // The two running rails, built for every track type: 9 sides on desktop, 4 on mobile,
            // 3 in VR.
            int segs = 9;
            if (GameClass.isMobile) {
              segs = GameClass.isInVRMode ? 3 : 4;
            }

            // Left rail at -tracktubehalfoffset across and tracktubeVertOffset along the normal,
            // continued through lastVert2 and lastPos.
            Vector3 a = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(st), tracktubeVertOffset * dir));
            Vector3 b1 = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t1), tracktubeVertOffset * dir));
            lastVert2 = lastVert2 != null ? meshTubeConnectedV(lastVert2, b, a, b1, lastPos, tracktubehalfRadius, segs) : meshTubeV(lastVert2, b, a, b1, tracktubehalfRadius, segs);

            // Right rail at +tracktubehalfoffset, continued through lastVert3 and lastPos2.
            Vector3 c = bezier.pos(st).add(VPool.cln2(bezier.leftNor(st), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(st), tracktubeVertOffset * dir));
            Vector3 d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t1), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t1), tracktubeVertOffset * dir));
            lastVert3 = lastVert3 != null ? meshTubeConnectedV(lastVert3, b, c, d, lastPos2, tracktubehalfRadius, segs) : meshTubeV(lastVert3, b, c, d, tracktubehalfRadius, segs);
            // The segment's start points become the previous centres for the next pass; unlike the
            // spine, they are kept without a cln2 copy.
            lastPos = a;
            lastPos2 = c;
          }
        }

        // BRACING
        tc.trackEndOffset = 0;
        // Carries brace spacing over from the previous curve of the same track: trackOffset is
        // that curve's trackEndOffset minus braceDist, or 0 for the first curve or an index past
        // the list. With braceDist 3, a 10-unit curve braced at 0, 3, 6 and 9 leaves
        // trackEndOffset 5, so the next curve's first brace is at 2, three units after the one at
        // 9. The value used is whatever the previous curve holds at this moment.
        tc.trackOffset = tc.trackIndex - 1 < track.curves.size() && tc.trackIndex > 0 ? track.curves.get(tc.trackIndex - 1).trackEndOffset - braceDist : 0;

        // Braces go every braceDist of length from trackOffset while the distance stays within
        // bezier.length; braceIndex is raised before use, so the first brace has index 0.
        if (supportType == 0) {
          int braceIndex = -1;
          float trackDist = tc.trackOffset;
          while (trackDist <= bezier.length) {
            // Frame from the brace's share of the length; a brace at exactly the curve end gets
            // frame maxFrame.
            int frame = (int) Math.min(maxFrame, Math.max(0, maxFrame * trackDist / bezier.length));
            MeshPartBuilder b = meshpartBuilders.get(frame);
            braceIndex++;
            float trackPos = trackDist / bezier.length;
            // Vekoma brace outline in the plane at trackPos: a1/b1 and c/d are the outer and inner
            // corners of the bottom bar, reaching braceVekomaOut past the rails; e/f, g/h and i/j
            // shape the side arms, k/l and m/o lie at the rail positions, and p, v and q form a
            // triangle centred under the spine.
            if (isVekomaType) {
              Vector3 a1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset - braceVekomaOut - tracktubehalfRadius)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube) * dir));
              Vector3 b1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset + braceVekomaOut + tracktubehalfRadius)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube) * dir));
              Vector3 c = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset - braceVekomaOut - tracktubehalfRadius + braceVekomaThickness)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube + braceVekomaThickness) * dir));
              Vector3 d = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset + braceVekomaOut + tracktubehalfRadius - braceVekomaThickness)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube + braceVekomaThickness) * dir));

              Vector3 e = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset - braceVekomaOut - tracktubehalfRadius)).add(bezier.nor(trackPos).scl((tracktubeVertOffset + tracktubehalfRadius - braceVekomaDown) * dir));
              Vector3 f = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset + braceVekomaOut + tracktubehalfRadius)).add(bezier.nor(trackPos).scl((tracktubeVertOffset + tracktubehalfRadius - braceVekomaDown) * dir));

              Vector3 g = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset - braceVekomaOut - tracktubehalfRadius + braceVekomaThickness)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - tracktubehalfRadius) * dir));
              Vector3 h = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset + braceVekomaOut + tracktubehalfRadius - braceVekomaThickness)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - tracktubehalfRadius) * dir));

              Vector3 i = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset - braceVekomaOut - tracktubehalfRadius + braceVekomaThickness)).add(bezier.nor(trackPos).scl((tracktubeVertOffset + tracktubehalfRadius - braceVekomaTopTrackTubeOffset) * dir));
              Vector3 j = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset + braceVekomaOut + tracktubehalfRadius - braceVekomaThickness)).add(bezier.nor(trackPos).scl((tracktubeVertOffset + tracktubehalfRadius - braceVekomaTopTrackTubeOffset) * dir));

              Vector3 k = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset + tracktubehalfRadius - braceVekomaTopTrackTubeOffset) * dir));
              Vector3 l = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset + tracktubehalfRadius - braceVekomaTopTrackTubeOffset) * dir));

              Vector3 m = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - tracktubehalfRadius) * dir));
              Vector3 o = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - tracktubehalfRadius) * dir));

              Vector3 p = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-braceVekomaBottomHalfWidth)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube) * dir));
              Vector3 v = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(braceVekomaBottomHalfWidth)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube) * dir));
              Vector3 q = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(0)).add(bezier.nor(trackPos).scl((tubeOffset - braceVekomaBottomTriangleOffset) * dir));

              // The same outline moved forward along the track by the brace width.
              Vector3 a2 = VPool.cln2(a1).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              // clamp(braceWidth, braceWidth) sets the copy of the curve direction to exactly
              // braceWidth long, so each back point is its front point moved braceWidth along the
              // track. With braceWidth 0 the scale works out to 0, the offset vanishes and the
              // back outline coincides with the front.
              Vector3 b2 = VPool.cln2(b1).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 c2 = VPool.cln2(c).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 d2 = VPool.cln2(d).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 e2 = VPool.cln2(e).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 f2 = VPool.cln2(f).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 g2 = VPool.cln2(g).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 h2 = VPool.cln2(h).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 i2 = VPool.cln2(i).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 j2 = VPool.cln2(j).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 k2 = VPool.cln2(k).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 l2 = VPool.cln2(l).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 m2 = VPool.cln2(m).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 o2 = VPool.cln2(o).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 p2 = VPool.cln2(p).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 v2 = VPool.cln2(v).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
              Vector3 q2 = VPool.cln2(q).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));

              // Front outline as quads and one triangle: the bottom bar, both side arms with their
              // rail-level pieces, and the triangle under the spine.
              meshRect(b, a1, b1, d, c, isInverted);
              meshRect(b, e, a1, c, i, isInverted);
              meshRect(b, i, g, m, k, isInverted);
              meshTri(b, p, q, v, isInverted);
              meshRect(b, b1, f, j, d, isInverted);
              meshRect(b, j, l, o, h, isInverted);
              // Back outline with each face's vertex order reversed against its front counterpart,
              // so the two sets face opposite ways.
              meshRect(b, c2, d2, b2, a2, isInverted);
              meshRect(b, i2, c2, a2, e2, isInverted);
              meshRect(b, k2, m2, g2, i2, isInverted);
              meshTri(b, v2, q2, p2, isInverted);
              meshRect(b, d2, j2, f2, b2, isInverted);
              meshRect(b, h2, o2, l2, j2, isInverted);

              // Sides joining front and back are added only for a nonzero braceWidth, since at
              // zero width every such quad would have no area.
              if (braceWidth != 0) {
                meshRect(b, b1, a1, a2, b2, isInverted);
                meshRect(b, c, d, d2, c2, isInverted);
                meshRect(b, f, b1, b2, f2, isInverted);
                meshRect(b, j, f, f2, j2, isInverted);
                meshRect(b, l, j, j2, l2, isInverted);
                meshRect(b, d, h, h2, d2, isInverted);
                meshRect(b, a1, e, e2, a2, isInverted);
                meshRect(b, e, i, i2, e2, isInverted);
                meshRect(b, i, k, k2, i2, isInverted);
                meshRect(b, g, c, c2, g2, isInverted);
                meshRect(b, q, p, p2, q2, isInverted);
                meshRect(b, v, q, q2, v2, isInverted);
              }
            } else {
              // Intamin brace made of tubes: a bar between the rails at tracktubeVertOffset -
              // braceIntaminVerticalOffset, and two diagonals from c, on the centre line near the
              // second tube at tube2Offset, out to each end of that bar.
              if (track.type == Track.Type.INTAMIN) {
                Vector3 a1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
                Vector3 b1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
                Vector3 c = bezier.pos(trackPos).add(bezier.nor(trackPos).scl((tube2Offset - tubeHalfWidth + braceOffsetFromTube) * dir));
                // These calls use 3 sides and discard the ring meshTubeV returns, so each brace
                // member stands alone and joins no other segment.
                meshTubeV(lastVert3, b, a1, b1, braceWidth / 2, 3);
                meshTubeV(lastVert3, b, c, a1, braceWidth, braceWidth / 2, 3);
                meshTubeV(lastVert3, b, c, b1, braceWidth, braceWidth / 2, 3);
                // Every third brace, those with braceIndex 1, 4, 7 and so on, also gets a tube of
                // radius tubeHalfWidth from c to the matching point by the main tube at
                // tubeOffset.
                if (braceIndex % 3 == 1) {
                  meshTubeV(lastVert3, b, c, bezier.pos(trackPos).add(bezier.nor(trackPos).scl((tubeOffset - tubeHalfWidth + braceOffsetFromTube) * dir)), tubeHalfWidth, 4);
                }
              } else {
                // Brace for the remaining supportType 0 types: a1 and e are bottom corners
                // ±tubeHalfWidth beside the spine, b1 sits on the spine, and c/d and f/g lie on
                // the left and right rails, from one rail radius inside the rail centre to the
                // centre itself.
                Vector3 a1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tubeHalfWidth)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube - braceBottomWidth) * dir));
                Vector3 b1 = bezier.pos(trackPos).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube) * dir));
                Vector3 c = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - tracktubehalfRadius) * dir));
                Vector3 d = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-tracktubehalfoffset)).add(bezier.nor(trackPos).scl(tracktubeVertOffset * dir));
                Vector3 e = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tubeHalfWidth)).add(bezier.nor(trackPos).scl((tubeOffset + braceOffsetFromTube - braceBottomWidth) * dir));
                Vector3 f = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset)).add(bezier.nor(trackPos).scl((tracktubeVertOffset - tracktubehalfRadius) * dir));
                Vector3 g = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(tracktubehalfoffset)).add(bezier.nor(trackPos).scl(tracktubeVertOffset * dir));

                Vector3 a2 = VPool.cln2(a1).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
                Vector3 b2 = VPool.cln2(b1).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
                Vector3 c2 = VPool.cln2(c).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
                Vector3 d2 = VPool.cln2(d).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
                Vector3 e2 = VPool.cln2(e).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
                Vector3 f2 = VPool.cln2(f).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));
                Vector3 g2 = VPool.cln2(g).add(VPool.cln2(bezier.dir(trackPos)).clamp(braceWidth, braceWidth));

                // Front faces: a quad on each side from the bottom corner and spine point to the
                // rail, plus the triangle across the bottom.
                meshRect(b, a1, b1, d, c, isInverted);
                meshRect(b, f, g, b1, e, isInverted);

                meshTri(b, a1, e, b1, isInverted);

                // Back faces reuse the outline moved braceWidth along the track, with vertex order
                // reversed.
                meshRect(b, c2, d2, b2, a2, isInverted);
                meshRect(b, e2, b2, g2, f2, isInverted);

                meshTri(b, b2, e2, a2, isInverted);

                // Only four sides are closed: the outer edges from each bottom corner to its rail
                // and the inner edges from the spine up to each rail.
                if (braceWidth != 0) {
                  meshRect(b, a1, c, c2, a2, isInverted);
                  meshRect(b, f, e, e2, f2, isInverted);
                  meshRect(b, d, b1, b2, d2, isInverted);
                  meshRect(b, b1, g, g2, b2, isInverted);
                }
              }
            }
            // Advances by exactly braceDist, so the loop ends with trackDist past bezier.length by
            // at most braceDist.
            trackDist += braceDist;
          }
          // How far past the curve end the next brace would have fallen, plus braceDist so that
          // the next curve's subtraction of braceDist leaves just that remainder. Braces at 0 to 9
          // on length 10 with braceDist 3 end with trackDist 12, giving 12 - 10 + 3 = 5.
          tc.trackEndOffset = (trackDist) - bezier.length + braceDist;

        } else {
          // Girder styles do not carry brace spacing over: trackEndOffset stays 0, so a following
          // curve computes its trackOffset as -braceDist.
          tc.trackEndOffset = 0;
          // One truss bay per girderDist of length, at least one: a length of 50 with girderDist 4
          // gives (int) 12.5 = 12 bays of step 1/12. A curve shorter than girderDist gets step 1,
          // and the loop runs once with girderT clamped to 0.
          float girderStep = 1.0f / Math.max(1, (int) (bezier.length / girderDist));
          float girderT = -girderStep;
          int girderIndex = -1;
          boolean looping2 = true;
          while (looping2) {
            // Same stepping as the track loop: the frame comes from girderT before it advances,
            // and the last bay is pulled back to end at 1.
            int frame = (int) Math.min(maxFrame, Math.max(0, maxFrame * girderT));
            MeshPartBuilder b = meshpartBuilders.get(frame);
            girderT += girderStep;
            // Bay number counted from 0; its parity flips the direction of the diagonals.
            girderIndex++;
            if (girderT + girderStep >= 1) {
              girderT = 1 - girderStep;
              looping2 = false;
            }
            float t0 = Math.min(1, girderT + girderStep);
            float t1 = Math.min(1, girderT + girderStep);

            // Single-girder truss: a and b1 are the bay's start and end on the
            // +tracktubehalfoffset side, c and d on the other side, all at tracktubeVertOffset -
            // braceIntaminVerticalOffset; e and f lie on the girder tube at the bay's start and
            // end.
            if (supportType == 3) {
              Vector3 a = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 b1 = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t0), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 c = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t0), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 e = bezier.pos(girderT).add(VPool.cln2(bezier.nor(girderT), girderTubeOffset * dir));
              Vector3 f = bezier.pos(t0).add(VPool.cln2(bezier.nor(t1), girderTubeOffset * dir));
              // Even bays run diagonals from the girder's start point to both end points at rail
              // level, odd bays from the girder's end point back to both start points, so
              // consecutive bays zigzag. Every truss member is a separate 3-sided tube of radius
              // 0.06.
              if (girderIndex % 2 == 0) {
                meshTubeV(lastVert3, b, e, d, 0.06f, 3);
                meshTubeV(lastVert3, b, e, b1, 0.06f, 3);
              } else {
                meshTubeV(lastVert3, b, f, c, 0.06f, 3);
                meshTubeV(lastVert3, b, f, a, 0.06f, 3);
              }
              // In every bay: a diagonal from a to d across the rail level, and members from the
              // girder end f to d and to b1.
              meshTubeV(lastVert3, b, a, d, 0.06f, 3);
              meshTubeV(lastVert3, b, f, d, 0.06f, 3);
              meshTubeV(lastVert3, b, f, b1, 0.06f, 3);
            } else if (supportType == 4) {
              // Twin-girder truss: a/b1 and c/d as in the single-girder case, plus e/f and g/h on
              // the two girder tubes at the same lateral offsets, at the bay's start and end.
              Vector3 a = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 b1 = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t0), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 c = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 d = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t0), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
              Vector3 e = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (girderTubeOffset) * dir));
              Vector3 f = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t0), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), (girderTubeOffset) * dir));
              Vector3 g = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (girderTubeOffset) * dir));
              Vector3 h = bezier.pos(t0).add(VPool.cln2(bezier.leftNor(t0), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), (girderTubeOffset) * dir));

              // A crossbar joins the two girder tubes at the bay start; the parity branch then
              // adds diagonals from the girders up to rail level and one between the girders,
              // mirrored between even and odd bays.
              meshTubeV(lastVert3, b, e, g, 0.06f, 3);
              if (girderIndex % 2 == 0) {
                meshTubeV(lastVert3, b, e, d, 0.06f, 3);
                meshTubeV(lastVert3, b, e, b1, 0.06f, 3);
                meshTubeV(lastVert3, b, e, h, 0.06f, 3);
                meshTubeV(lastVert3, b, h, c, 0.06f, 3);
              } else {
                meshTubeV(lastVert3, b, f, c, 0.06f, 3);
                meshTubeV(lastVert3, b, f, a, 0.06f, 3);
                meshTubeV(lastVert3, b, f, g, 0.06f, 3);
                meshTubeV(lastVert3, b, g, d, 0.06f, 3);
              }
              // In every bay: a to d across the rail level, h to d on the -offset side and f to b1
              // on the +offset side.
              meshTubeV(lastVert3, b, a, d, 0.06f, 3);
              meshTubeV(lastVert3, b, h, d, 0.06f, 3);
              meshTubeV(lastVert3, b, f, b1, 0.06f, 3);
            }

            // Every girder style, including supportType 2, gets a crossbar at the bay start
            // between the two rail-side points; for supportType 2 it is the only member this loop
            // draws.
            Vector3 a = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
            Vector3 b1 = bezier.pos(girderT).add(VPool.cln2(bezier.leftNor(girderT), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(girderT), (tracktubeVertOffset - braceIntaminVerticalOffset) * dir));
            meshTubeV(lastVert3, b, a, b1, 0.06f, 3);

          }
        }

        // LIM segments get extra box pieces: continuous strips along the girder bays for girder
        // styles, otherwise separate boxes between braces.
        if (segmentType == TrackCurve.SegmentType.LIM) {
          if (supportType > 0) {
            float girderStep = 1.0f / Math.max(1, (int) (bezier.length / girderDist));
            float girderT = -girderStep;
            boolean looping2 = true;
            while (looping2) {
              int frame = (int) Math.min(maxFrame, Math.max(0, maxFrame * girderT));
              MeshPartBuilder b = meshpartBuilders.get(frame);
              girderT += girderStep;
              if (girderT + girderStep >= 1) {
                girderT = 1 - girderStep;
                looping2 = false;
              }
              // Cross-section of each strip: from 0.1 to 0.28 across, 0.12 tall, starting 0.04
              // below tracktubeVertOffset along the normal; the first block builds it on the
              // negative leftNor side and the second mirrors it on the positive side.
              float inner = 0.1f;
              float outer = 0.28f;
              float height = 0.12f;
              float offset = -0.04f;
              float t0 = Math.min(1, girderT + girderStep);
              float t1 = Math.min(1, girderT + girderStep);
              {
                Vector3 a, b1, c, d;
                a = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-inner)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                b1 = bezier.pos(t0).add(bezier.leftNor(t1).scl(-inner)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                c = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-outer)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                d = bezier.pos(t0).add(bezier.leftNor(t1).scl(-outer)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                Vector3 e = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-inner)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 f = bezier.pos(t0).add(bezier.leftNor(t1).scl(-inner)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 g = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-outer)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 h = bezier.pos(t0).add(bezier.leftNor(t1).scl(-outer)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));

                // Six quads close each bay, including the start and end caps, so neighbouring bays
                // form separate boxes.
                meshRect(b, d, b1, a, c, isInverted);
                meshRect(b, e, f, h, g, isInverted);
                meshRect(b, g, c, a, e, isInverted);
                meshRect(b, b1, d, h, f, isInverted);
                meshRect(b, a, b1, f, e, isInverted);
                meshRect(b, h, d, c, g, isInverted);
              }
              {
                Vector3 a, b1, c, d;
                a = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(inner)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                b1 = bezier.pos(t0).add(bezier.leftNor(t1).scl(inner)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                c = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(outer)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                d = bezier.pos(t0).add(bezier.leftNor(t1).scl(outer)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                Vector3 e = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(inner)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 f = bezier.pos(t0).add(bezier.leftNor(t1).scl(inner)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 g = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(outer)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 h = bezier.pos(t0).add(bezier.leftNor(t1).scl(outer)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));

                meshRect(b, a, b1, d, c, isInverted);
                meshRect(b, h, f, e, g, isInverted);
                meshRect(b, a, c, g, e, isInverted);
                meshRect(b, h, d, b1, f, isInverted);
                meshRect(b, f, b1, a, e, isInverted);
                meshRect(b, c, d, h, g, isInverted);
              }
            }
          } else {

            // Each piece fills the gap between two braces less limDistFromBrace at both ends;
            // braceDist 3 with limDistFromBrace 0.5 would give 2-unit pieces reaching 1 unit
            // either side of their centre.
            float pieceLength = braceDist - (limDistFromBrace * 2);
            float halfPieceLength = pieceLength / 2.0f;
            // Centres sit half a brace spacing before each brace, or after the first one if that
            // would be negative. With braceDist 3 and trackOffset 2 the first centre is at 0.5,
            // midway between braces at -1 and 2; with trackOffset 0 the -1.5 becomes 1.5.
            float startDist = tc.trackOffset - (braceDist / 2.0f);
            startDist = (startDist < 0) ? tc.trackOffset + (braceDist / 2.0f) : startDist;
            float limDist = startDist;
            while (limDist <= bezier.length) {
              // Each piece goes into the frame of its centre and is one straight box laid along
              // the unit tangent there, scaled by ±halfPieceLength, so it does not follow any bend
              // of the curve.
              int frame = (int) Math.min(maxFrame, Math.max(0, maxFrame * limDist / bezier.length));
              MeshPartBuilder b = meshpartBuilders.get(frame);
              float trackPos = limDist / bezier.length;
              {
                // Left piece
                Vector3 a1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 b1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));
                Vector3 c = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle - limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 d = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle - limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));
                Vector3 e = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 f = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));
                Vector3 g = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle - limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 h = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(-limOffsetFromMiddle - limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));

                // Six faces of the left box: bottom, top, start cap, end cap, inner side and outer
                // side.
                meshRect(b, d, b1, a1, c, isInverted);
                meshRect(b, e, f, h, g, isInverted);
                meshRect(b, g, c, a1, e, isInverted);
                meshRect(b, b1, d, h, f, isInverted);
                meshRect(b, a1, b1, f, e, isInverted);
                meshRect(b, h, d, c, g, isInverted);
              }

              {
                // Right piece
                Vector3 a1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 b1 = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));
                Vector3 c = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle + limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 d = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle + limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));
                Vector3 e = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 f = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));
                Vector3 g = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle + limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(-halfPieceLength));
                Vector3 h = bezier.pos(trackPos).add(bezier.leftNor(trackPos).scl(limOffsetFromMiddle + limPieceWidth)).add(bezier.nor(trackPos).scl((tubeOffset + limVerticalOffset + limPieceHeight) * dir)).add(bezier.dir(trackPos).clamp(1, 1).scl(halfPieceLength));

                // The right box lists the same faces with corner orders mirrored, because its
                // corners lie the other way across the track.
                meshRect(b, a1, b1, d, c, isInverted);
                meshRect(b, h, f, e, g, isInverted);
                meshRect(b, a1, c, g, e, isInverted);
                meshRect(b, h, d, b1, f, isInverted);
                meshRect(b, f, b1, a1, e, isInverted);
                meshRect(b, c, d, h, g, isInverted);
              }
              // Steps by braceDist, so pieces keep the same spacing as the braces.
              limDist += braceDist;
            }
          }
        }
        // Station platforms go into the first builder, whose node is named "station", as a
        // textured "station" part in the concrete material.
        if (segmentType == TrackCurve.SegmentType.STATION) {
          modelBuilders.get(0).node().id = "station";
          MeshPartBuilder bStation = modelBuilders.get(0).part("station", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, GameClass.material_concrete);
          // These heights are added to world y, not along the normal. Upright tracks put the deck
          // at tracktubeVertOffset and the middle strip 0.7 below it; inverted tracks put both at
          // -tracktubeVertOffset - catwalkInvertedOffset - 1. h3 = -20 is the bottom of every
          // wall.
          float h1 = track.isInverted ? -tracktubeVertOffset - catwalkInvertedOffset - 1 : tracktubeVertOffset;
          float h2 = track.isInverted ? -tracktubeVertOffset - catwalkInvertedOffset - 1 : tracktubeVertOffset - 0.7f;
          float h3 = -20f;
          // i = -1 and then 1 builds the two sides mirrored across the track; each deck runs from
          // 1.7 times tracktubehalfoffset out to 4 units beyond that.
          for (int i = -1; i <= 1; i += 2) {
            // Corners sample the Bezier only at parameters 0 and 1, so each platform face is one
            // flat quad spanning the whole curve.
            Vector3 p0In = bezier.pos(0).add(bezier.leftNor(0).scl(tracktubehalfoffset * i * 1.7f)).add(0, h1, 0);
            Vector3 p1In = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * i * 1.7f)).add(0, h1, 0);
            Vector3 p1Out = bezier.pos(1).add(bezier.leftNor(1).scl((tracktubehalfoffset * 1.7f + 4f) * i)).add(0, h1, 0);
            Vector3 p0Out = bezier.pos(0).add(bezier.leftNor(0).scl(i * (tracktubehalfoffset * 1.7f + 4f))).add(0, h1, 0);
            Vector3 p1Mid = bezier.pos(1).add(bezier.leftNor(1).scl(0)).add(0, h2, 0);
            Vector3 p0Mid = bezier.pos(0).add(bezier.leftNor(0).scl(0)).add(0, h2, 0);
            Vector3 p0InLow = bezier.pos(0).add(bezier.leftNor(0).scl(tracktubehalfoffset * i * 1.7f)).add(0, h3, 0);
            Vector3 p1InLow = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * i * 1.7f)).add(0, h3, 0);
            Vector3 p0InWall = bezier.pos(0).add(bezier.leftNor(0).scl(tracktubehalfoffset * i * 1.7f)).add(0, h2, 0);
            Vector3 p1InWall = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * i * 1.7f)).add(0, h2, 0);
            Vector3 p1OutLow = bezier.pos(1).add(bezier.leftNor(1).scl((tracktubehalfoffset * 1.7f + 4f) * i)).add(0, h3, 0);
            Vector3 p0OutLow = bezier.pos(0).add(bezier.leftNor(0).scl(i * (tracktubehalfoffset * 1.7f + 4f))).add(0, h3, 0);
            Vector3 p1MidLow = bezier.pos(1).add(bezier.leftNor(1).scl(0)).add(0, h3, 0);
            Vector3 p0MidLow = bezier.pos(0).add(bezier.leftNor(0).scl(0)).add(0, h3, 0);
            // Deck top, end walls at both curve ends, the inner wall down to the middle strip, the
            // strip itself and the outer wall. i == 1 goes where other calls pass isInverted,
            // differing between the mirrored sides, and the trailing eight floats go to the
            // textured meshRect overload.
            meshRect(bStation, p0In, p1In, p1Out, p0Out, i == 1, 0, 0, 4, 0, 4, 1, 0, 1);
            meshRect(bStation, p1OutLow, p1Out, p1In, p1InLow, i == 1, 0, 0, 5, 0, 5, 1, 0, 1);
            meshRect(bStation, p0InLow, p0In, p0Out, p0OutLow, i == 1, 0, 0, 5, 0, 5, 1, 0, 1);
            meshRect(bStation, p0Mid, p0InWall, p0InLow, p0MidLow, i == 1, 1, 0, 0.8f, 0, 0.8f, 4f, 1, 4f);
            meshRect(bStation, p1InWall, p1Mid, p1MidLow, p1InLow, i == 1, 1, 0, 0.8f, 0, 0.8f, 4f, 1, 4f);
            meshRect(bStation, p1In, p0In, p0InWall, p1InWall, i == 1, 0, 1, 4, 1, 4, 0.8f, 0, 0.8f);
            meshRect(bStation, p0Mid, p1Mid, p1InWall, p0InWall, i == 1, 0, 1, 4, 1, 4, 0.8f, 0, 0.8f);
            meshRect(bStation, p0Out, p1Out, p1OutLow, p0OutLow, i == 1, 0, 5, 4, 5, 4, 0, 0, 0);
          }
          // Handrails are dark grey tubes in their own part of the same builder, on the positive
          // leftNor side only, from 0.5 to 3.5 units beyond the platform's inner edge.
          MeshPartBuilder handrailMB = modelBuilders.get(0).part("handrails", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, GameClass.material_solid_DARKGRAY);
          {
            Vector3 a = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * 1.7f + 0.5f)).add(0, h1, 0);
            Vector3 b1 = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * 1.7f + 3.5f)).add(0, h1, 0);
            Vector3 c = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * 1.7f + 0.5f)).add(0, catwalkHandRailHeight + h1 + catwalkHandRailWidth, 0);
            Vector3 d = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * 1.7f + 3.5f)).add(0, catwalkHandRailHeight + h1 + catwalkHandRailWidth, 0);
            // a/b1 are post feet on the deck and c/d their tops at catwalkHandRailHeight +
            // catwalkHandRailWidth; e/f are the cross rail's ends at catwalkHandRailHeight, one
            // rail width outside each post.
            Vector3 e = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * 1.7f + 0.5f - catwalkHandRailWidth)).add(0, catwalkHandRailHeight + h1, 0);
            Vector3 f = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * 1.7f + 3.5f + catwalkHandRailWidth)).add(0, h1 + catwalkHandRailHeight, 0);
            // All six points move back from the curve end by back, then by len before each set:
            // VEKOMA starts 1 + 1.28 = 2.28 back and puts its 12th set 1 + 12 × 1.28 = 16.36 back;
            // other types start 2 + 1.4 = 3.4 back.
            float len = track.type == Track.Type.VEKOMA ? 1.28f : 1.4f;
            float back = track.type == Track.Type.VEKOMA ? 1f : 2f;
            a.add(bezier.dir(1).nor().scl(-back));
            c.add(bezier.dir(1).nor().scl(-back));
            e.add(bezier.dir(1).nor().scl(-back));
            b1.add(bezier.dir(1).nor().scl(-back));
            d.add(bezier.dir(1).nor().scl(-back));
            f.add(bezier.dir(1).nor().scl(-back));
            // 12 sets for VEKOMA, INTAMIN and INTAMIN_ALL_TRUSS, 8 for every other type; each set
            // is the cross rail e–f and the posts d–b1 and c–a.
            for (int i = 0; i < (track.type == Track.Type.VEKOMA || track.type == Track.Type.INTAMIN || track.type == Track.Type.INTAMIN_ALL_TRUSS ? 12 : 8); i++) {
              a.add(bezier.dir(1).nor().scl(-len));
              c.add(bezier.dir(1).nor().scl(-len));
              e.add(bezier.dir(1).nor().scl(-len));
              b1.add(bezier.dir(1).nor().scl(-len));
              d.add(bezier.dir(1).nor().scl(-len));
              f.add(bezier.dir(1).nor().scl(-len));
              meshTube(handrailMB, e, f, catwalkHandRailWidth, 4);
              meshTube(handrailMB, d, b1, catwalkHandRailWidth, 4);
              meshTube(handrailMB, c, a, catwalkHandRailWidth, 4);
            }
          }
        }
        // Second-to-last builder; its "chain" part takes brake pieces and walkway on brake
        // segments, or the chain holder and walkway on chain segments.
        ModelBuilderAsync chainMB = modelBuilders.get(modelBuilders.size() - 2);
        if (segmentType == TrackCurve.SegmentType.BRAKE || segmentType == TrackCurve.SegmentType.BLOCKBRAKE) {
          // A chain model from an earlier build is disposed and both its references cleared before
          // the new part is started.
          if (tc.chainModel != null) {
            tc.chainModel.dispose();
            tc.chainModel = null;
            tc.chainModelInstance = null;
          }
          // Only brake, block-brake and chain segments touch CHAIN_MODEL; it reaches FINISHED when
          // the walkway loop ends, while MAIN_MODELS still reads STARTED.
          flags[CHAIN_MODEL] = STARTED;
          MeshPartBuilder bChainBrake = chainMB.part("chain", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, GameClass.material_solid_DARKGRAY);
          // Brake pieces follow the LIM box layout with brake dimensions: boxes between braces,
          // brakeDistFromBrace short of each, centred half a brace spacing from trackOffset.
          float pieceLength = braceDist - (brakeDistFromBrace * 2);
          float halfPieceLength = pieceLength / 2.0f;
          float startDist = tc.trackOffset - (braceDist / 2.0f);
          startDist = (startDist < 0) ? tc.trackOffset + (braceDist / 2.0f) : startDist;
          float brakeDist = startDist;
          while (brakeDist <= bezier.length) {
            float pos = brakeDist / bezier.length;
            // Left box corners: a/b1 and c/d span brakePieceWidth on the negative leftNor side at
            // brakeVerticalOffset past tubeOffset, e to h add brakePieceHeight, and
            // ±halfPieceLength along the unit tangent sets the ends.
            Vector3 a = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            Vector3 b1 = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            Vector3 c = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle - brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            Vector3 d = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle - brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            Vector3 e = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            Vector3 f = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            Vector3 g = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle - brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            Vector3 h = bezier.pos(pos).add(bezier.leftNor(pos).scl(-brakeOffsetFromMiddle - brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            // The same six faces and vertex orders as the left LIM box, all in the chain part
            // rather than a frame builder.
            meshRect(bChainBrake, d, b1, a, c, isInverted);
            meshRect(bChainBrake, e, f, h, g, isInverted);
            meshRect(bChainBrake, g, c, a, e, isInverted);
            meshRect(bChainBrake, b1, d, h, f, isInverted);
            meshRect(bChainBrake, a, b1, f, e, isInverted);
            meshRect(bChainBrake, h, d, c, g, isInverted);
            // The corner variables are reused for the mirrored right box, whose faces follow with
            // the right LIM box's vertex orders.
            a = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            b1 = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            c = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle + brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            d = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle + brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            e = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            f = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            g = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle + brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(-halfPieceLength));
            h = bezier.pos(pos).add(bezier.leftNor(pos).scl(brakeOffsetFromMiddle + brakePieceWidth)).add(bezier.nor(pos).scl((tubeOffset + brakeVerticalOffset + brakePieceHeight) * dir)).add(bezier.dir(pos).clamp(1, 1).scl(halfPieceLength));
            meshRect(bChainBrake, a, b1, d, c, isInverted);
            meshRect(bChainBrake, h, f, e, g, isInverted);
            meshRect(bChainBrake, a, c, g, e, isInverted);
            meshRect(bChainBrake, h, d, b1, f, isInverted);
            meshRect(bChainBrake, f, b1, a, e, isInverted);
            meshRect(bChainBrake, c, d, h, g, isInverted);
            brakeDist += braceDist;
          }
          {
            // Walkway beside the brake run
            float walkStep = 1.0f / bezier.length;
            // The walkway advances one length unit per step: walkStep = 1 / length, so a 10-unit
            // curve takes about ten steps, and last = 1 - walkStep is where the final step starts.
            float pos1 = 0;
            // Open-ended loop: once pos1 passes last it is set to last, the step from last to 1 is
            // built and the equality test below ends the loop. Float drift can leave pos1 just
            // short of last, in which case one more, overlapping step is built first.
            for (int walkIndex = 1; ; walkIndex++) {
              float last = 1.0f - walkStep;
              if (pos1 > last) {
                pos1 = last;
              }
              float pos2 = walkStep + pos1;
              // a/b1 are the inner edge and c/d the outer edge of the walkway at the step's two
              // ends, catwalkSideOffset beyond the positive-side rail and catwalkWidth wide; e/f
              // start as copies of the outer edge and become the handrail top. The normal offset
              // here is not multiplied by dir.
              Vector3 a = bezier.pos(pos1).add(bezier.leftNor(pos1).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset)).add(bezier.nor(pos1).scl(tracktubeVertOffset));
              Vector3 b1 = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset)).add(bezier.nor(pos2).scl(tracktubeVertOffset));
              Vector3 c = bezier.pos(pos1).add(bezier.leftNor(pos1).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos1).scl(tracktubeVertOffset));
              Vector3 d = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos2).scl(tracktubeVertOffset));
              Vector3 e = bezier.pos(pos1).add(bezier.leftNor(pos1).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos1).scl(tracktubeVertOffset));
              Vector3 f = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos2).scl(tracktubeVertOffset));

              // Raised in world y, so the handrail height does not tilt with banking.
              e.y += catwalkHandRailHeight;
              f.y += catwalkHandRailHeight;

              // Inverted tracks lower every walkway point by catwalkInvertedOffset in world y.
              if (track.isInverted) {
                a.y -= catwalkInvertedOffset;
                b1.y -= catwalkInvertedOffset;
                c.y -= catwalkInvertedOffset;
                d.y -= catwalkInvertedOffset;
                e.y -= catwalkInvertedOffset;
                f.y -= catwalkInvertedOffset;
              }

              Vector3 no = VPool.get(bezier.pos(pos1).x, 0, bezier.pos(pos1).z);
              no.sub(bezier.pos(pos2).x, 0, bezier.pos(pos2).z).scl(0.5f);
              // Floor copies all take the mean y of the two inner-edge points, so the floor quad
              // is horizontal even where the track banks or climbs.
              Vector3 a2 = VPool.cln2(a);
              Vector3 b2 = VPool.cln2(b1);
              Vector3 c2 = VPool.cln2(c);
              Vector3 d2 = VPool.cln2(d);
              a2.y = (a.y + b1.y) / 2.0f;
              b2.y = a2.y;
              c2.y = a2.y;
              d2.y = a2.y;

              // Tubes along the inner edge, outer edge and handrail of this step.
              meshTube(bChainBrake, a, b1, catwalkHandRailWidth, 4);
              meshTube(bChainBrake, c, d, catwalkHandRailWidth, 4);
              meshTube(bChainBrake, e, f, catwalkHandRailWidth, 4);

              // On steps 4, 12, 20 and so on, a strut runs from the walkway's inner edge (outer
              // edge f when inverted) to h, and g–k joins the spine at tubeOffset - tubeHeight / 2
              // to the end of that strut.
              if (walkIndex % 8 == 4) {
                Vector3 g = bezier.pos(pos2).add(bezier.nor(pos2).scl((tubeOffset - tubeHeight / 2) * dir));
                Vector3 h = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + (track.isInverted ? catwalkWidth : 0))).add(bezier.nor(pos2).scl((tubeOffset - tubeHeight / 2 - catwalkHandRailWidth / 2) * dir));
                Vector3 k = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + (track.isInverted ? catwalkWidth : 0) + catwalkHandRailWidth / 2)).add(bezier.nor(pos2).scl((tubeOffset - tubeHeight / 2) * dir));
                meshTube(bChainBrake, track.isInverted ? f : b1, h, catwalkHandRailWidth, 4);
                meshTube(bChainBrake, g, k, catwalkHandRailWidth, 4);
              }

              // The floor quad is added twice with opposite vertex order, giving it a face in each
              // direction.
              meshRect(bChainBrake, a2, b2, d2, c2);
              meshRect(bChainBrake, d2, b2, a2, c2);

              // A post from the outer edge c up to the handrail point e every fourth step.
              if (walkIndex % 4 == 0) {
                meshTube(bChainBrake, c, e, catwalkHandRailWidth, 4);
              }
              // The step that began exactly at last is the final one, and CHAIN_MODEL is marked
              // finished there.
              if (pos1 == last) {
                flags[CHAIN_MODEL] = FINISHED; // Done
                break;
              }
              pos1 = pos2;
            }
          }
        } else if (segmentType == TrackCurve.SegmentType.CHAIN) {
          // As for brakes, an earlier chain model is disposed and its references cleared first.
          if (tc.chainModel != null) {
            tc.chainModel.dispose();
            tc.chainModel = null;
            tc.chainModelInstance = null;
          }
          flags[CHAIN_MODEL] = STARTED;
          // First do the chain pieces
          if (isIntaminType) {
            // Intamin-type chain segments get two strips per girder bay in the frame builders, not
            // the chain part: one spanning about 0.175 to 0.325 on the negative leftNor side and
            // one about 0.025 to 0.175 on the positive side, 0.09 tall and starting 0.03 below
            // rail level.
            float girderStep = 1.0f / Math.max(1, (int) (bezier.length / girderDist));
            float girderT = -girderStep;
            boolean looping2 = true;
            while (looping2) {
              int frame = (int) Math.min(maxFrame, Math.max(0, maxFrame * girderT));
              MeshPartBuilder b = meshpartBuilders.get(frame);
              girderT += girderStep;
              if (girderT + girderStep >= 1) {
                girderT = 1 - girderStep;
                looping2 = false;
              }
              float height = 0.09f;
              float offset = -0.03f;
              float t0 = Math.min(1, girderT + girderStep);
              float t1 = Math.min(1, girderT + girderStep);
              {
                Vector3 a, b1, c, d;
                a = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-0.17500001f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                b1 = bezier.pos(t0).add(bezier.leftNor(t1).scl(-0.17500001f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                c = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-0.32500002f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                d = bezier.pos(t0).add(bezier.leftNor(t1).scl(-0.32500002f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                Vector3 e = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-0.17500001f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 f = bezier.pos(t0).add(bezier.leftNor(t1).scl(-0.17500001f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 g = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(-0.32500002f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 h = bezier.pos(t0).add(bezier.leftNor(t1).scl(-0.32500002f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));

                meshRect(b, d, b1, a, c, isInverted);
                meshRect(b, e, f, h, g, isInverted);
                meshRect(b, g, c, a, e, isInverted);
                meshRect(b, b1, d, h, f, isInverted);
                meshRect(b, a, b1, f, e, isInverted);
                meshRect(b, h, d, c, g, isInverted);
              }
              {
                Vector3 a, b1, c, d;
                a = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(0.024999999f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                b1 = bezier.pos(t0).add(bezier.leftNor(t1).scl(0.024999999f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                c = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(0.17500001f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset) * dir));
                d = bezier.pos(t0).add(bezier.leftNor(t1).scl(0.17500001f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset) * dir));
                Vector3 e = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(0.024999999f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 f = bezier.pos(t0).add(bezier.leftNor(t1).scl(0.024999999f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 g = bezier.pos(girderT).add(bezier.leftNor(girderT).scl(0.17500001f)).add(bezier.nor(girderT).scl((tracktubeVertOffset + offset + height) * dir));
                Vector3 h = bezier.pos(t0).add(bezier.leftNor(t1).scl(0.17500001f)).add(bezier.nor(t1).scl((tracktubeVertOffset + offset + height) * dir));

                meshRect(b, a, b1, d, c, isInverted);
                meshRect(b, h, f, e, g, isInverted);
                meshRect(b, a, c, g, e, isInverted);
                meshRect(b, h, d, b1, f, isInverted);
                meshRect(b, f, b1, a, e, isInverted);
                meshRect(b, c, d, h, g, isInverted);
              }
            }
          }

          // Now the chain holder
          MeshPartBuilder bChain = chainMB.part("chain", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, GameClass.material_solid_DARKGRAY);
          // The chain holder is a flat strip chainWidth wide, from chainLeftOffset towards the
          // negative leftNor side, chainVertOffset along the normal on the side dir selects.
          float vertOffset = dir * chainVertOffset;
          // One quad per girder bay, with the same last-bay clamping as the truss loops, but every
          // quad goes into the chain part instead of a frame builder.
          float holderStep = 1.0f / Math.max(1, (int) (bezier.length / girderDist));
          float holderT = -holderStep;
          for (boolean looping2 = true; looping2; ) {
            holderT += holderStep;
            if (holderT + holderStep >= 1) {
              holderT = 1 - holderStep;
              looping2 = false;
            }
            float t0 = Math.min(1, holderT + holderStep);
            {
              Vector3 a, b1, c;
              a = VPool.cln2(bezier.pos(holderT)).add(VPool.cln2(bezier.leftNor(holderT), chainLeftOffset)).add(VPool.cln2(bezier.nor(holderT), vertOffset));
              b1 = VPool.cln2(bezier.pos(t0)).add(VPool.cln2(bezier.leftNor(t0), chainLeftOffset - chainWidth)).add(VPool.cln2(bezier.nor(t0), vertOffset));
              c = VPool.cln2(bezier.pos(holderT)).add(VPool.cln2(bezier.leftNor(holderT), chainLeftOffset - chainWidth)).add(VPool.cln2(bezier.nor(holderT), vertOffset));
              // The second corner, at the bay's end on the chainLeftOffset edge, is built inline;
              // the quad runs a, that corner, b1 and c.
              meshRect(bChain, a, VPool.cln2(bezier.pos(t0)).add(VPool.cln2(bezier.leftNor(t0), chainLeftOffset)).add(VPool.cln2(bezier.nor(t0), vertOffset)), b1, c, isInverted);
            }

          }

          // Now the walkway
          float walkStep = 1.0f / bezier.length;
          // Repeats the brake walkway step for step, including struts, posts and the two-sided
          // floor, into the chain part.
          float pos1 = 0;
          for (int walkIndex = 1; ; walkIndex++) {
            float last = 1.0f - walkStep;
            if (pos1 > last) {
              pos1 = last;
            }
            float pos2 = walkStep + pos1;
            Vector3 a = bezier.pos(pos1).add(bezier.leftNor(pos1).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset)).add(bezier.nor(pos1).scl(tracktubeVertOffset));
            Vector3 b1 = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset)).add(bezier.nor(pos2).scl(tracktubeVertOffset));
            Vector3 c = bezier.pos(pos1).add(bezier.leftNor(pos1).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos1).scl(tracktubeVertOffset));
            Vector3 d = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos2).scl(tracktubeVertOffset));
            Vector3 e = bezier.pos(pos1).add(bezier.leftNor(pos1).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos1).scl(tracktubeVertOffset));
            Vector3 f = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + catwalkWidth)).add(bezier.nor(pos2).scl(tracktubeVertOffset));

            e.y += catwalkHandRailHeight;
            f.y += catwalkHandRailHeight;

            if (track.isInverted) {
              a.y -= catwalkInvertedOffset;
              b1.y -= catwalkInvertedOffset;
              c.y -= catwalkInvertedOffset;
              d.y -= catwalkInvertedOffset;
              e.y -= catwalkInvertedOffset;
              f.y -= catwalkInvertedOffset;
            }

            Vector3 no = VPool.get(bezier.pos(pos1).x, 0, bezier.pos(pos1).z);
            no.sub(bezier.pos(pos2).x, 0, bezier.pos(pos2).z).scl(0.5f);
            Vector3 a2 = VPool.cln2(a);
            Vector3 b2 = VPool.cln2(b1);
            Vector3 c2 = VPool.cln2(c);
            Vector3 d2 = VPool.cln2(d);
            a2.y = (a.y + b1.y) / 2.0f;
            b2.y = a2.y;
            c2.y = a2.y;
            d2.y = a2.y;

            meshTube(bChain, a, b1, catwalkHandRailWidth, 4);
            meshTube(bChain, c, d, catwalkHandRailWidth, 4);
            meshTube(bChain, e, f, catwalkHandRailWidth, 4);

            if (walkIndex % 8 == 4) {
              Vector3 g = bezier.pos(pos2).add(bezier.nor(pos2).scl((tubeOffset - tubeHeight / 2) * dir));
              Vector3 h = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + (track.isInverted ? catwalkWidth : 0))).add(bezier.nor(pos2).scl((tubeOffset - tubeHeight / 2 - catwalkHandRailWidth / 2) * dir));
              Vector3 k = bezier.pos(pos2).add(bezier.leftNor(pos2).scl(tracktubehalfoffset + tracktubehalfRadius + catwalkSideOffset + (track.isInverted ? catwalkWidth : 0) + catwalkHandRailWidth / 2)).add(bezier.nor(pos2).scl((tubeOffset - tubeHeight / 2) * dir));
              meshTube(bChain, track.isInverted ? f : b1, h, catwalkHandRailWidth, 4);
              meshTube(bChain, g, k, catwalkHandRailWidth, 4);
            }

            meshRect(bChain, a2, b2, d2, c2);
            meshRect(bChain, d2, b2, a2, c2);

            if (walkIndex % 4 == 0) {
              meshTube(bChain, c, e, catwalkHandRailWidth, 4);
            }
            if (pos1 == last) {
              flags[CHAIN_MODEL] = FINISHED; // Done
              break;
            }
            pos1 = pos2;
          }
        }
        // Detailed meshes and any chain part are complete here; LOWPOLY_MODEL is raised before the
        // coarse copy starts.
        flags[MAIN_MODELS] = FINISHED; // Done
        flags[LOWPOLY_MODEL] = STARTED; // Track being built

        // The low-poly track goes entirely into the last builder with no frame split; it makes the
        // same per-type spine choices as the detailed loop but with 3-sided tubes and no braces,
        // trusses or walkway.
        MeshPartBuilder b = modelBuilders.get(modelBuilders.size() - 1).part("track", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, //
            GameClass.material_color_track);

        // The same 1.5-unit step capped at 0.05 as the detailed track, but without the
        // curSpecialType reduction, so special curves get fewer low-poly segments than detailed
        // ones.
        float lowPolyStep = 1.5f / bezier.length;
        if (lowPolyStep > 0.05f) {
          lowPolyStep = 0.05f;
        }
        float lowPolyT = -lowPolyStep;
        looping = true;
        // Connection state for up to four tubes, separate from the detailed loop's variables so
        // low-poly segments are only ever joined to other low-poly segments.
        MeshPartBuilder.VertexInfo[] lastCoreVert = null, lastCore2Vert = null, lastLeftVert = null, lastRightVert = null;
        Vector3 lastCorePos = null, lastCore2Pos = null, lastLeftPos = null, lastRightPos = null;
        // Same pull-back at the end as the detailed loop, so the final segment ends at 1.
        while (looping) {
          lowPolyT += lowPolyStep;
          if (lowPolyT + lowPolyStep >= 1) {
            lowPolyT = 1 - lowPolyStep;
            looping = false;
          }
          float t0 = Math.min(1, lowPolyT + lowPolyStep);
          float t1 = Math.min(1, lowPolyT + lowPolyStep);

          if (isQTubeTrack) {
            // Box tube: one quad per face of the tube.
            Vector3 a, b1, c, d;
            a = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), -tubeHalfWidth));
            a = a.add(VPool.cln2(bezier.nor(lowPolyT), (tubeOffset * dir)));
            b1 = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), tubeHalfWidth));

            b1 = b1.add(VPool.cln2(bezier.nor(lowPolyT), (tubeOffset * dir)));
            c = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), tubeHalfWidth));
            c = c.add(VPool.cln2(bezier.nor(t0), (tubeOffset * dir)));
            d = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), -tubeHalfWidth));
            d = d.add(VPool.cln2(bezier.nor(t0), (tubeOffset * dir)));

            // Six-argument meshRect, without the hasVekomaTube flag, with the same four face
            // orders as the detailed box tube.
            meshRect(b, a, b1, c, d, isInverted);
            a = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), -tubeHalfWidth));
            a = a.add(VPool.cln2(bezier.nor(lowPolyT), (tubeOffset - tubeHeight) * dir));
            b1 = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), tubeHalfWidth));
            b1 = b1.add(VPool.cln2(bezier.nor(lowPolyT), (tubeOffset - tubeHeight) * dir));
            c = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), tubeHalfWidth));
            c = c.add(VPool.cln2(bezier.nor(t0), (tubeOffset - tubeHeight) * dir));
            d = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), -tubeHalfWidth));
            d = d.add(VPool.cln2(bezier.nor(t0), (tubeOffset - tubeHeight) * dir));

            meshRect(b, d, c, b1, a, isInverted);
            a = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), -tubeHalfWidth));
            a = a.add(VPool.cln2(bezier.nor(lowPolyT), (tubeOffset - tubeHeight) * dir));
            b1 = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), -tubeHalfWidth));
            b1 = b1.add(VPool.cln2(bezier.nor(lowPolyT), tubeOffset * dir));
            c = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), -tubeHalfWidth));
            c = c.add(VPool.cln2(bezier.nor(t0), tubeOffset * dir));
            d = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), -tubeHalfWidth));
            d = d.add(VPool.cln2(bezier.nor(t0), (tubeOffset - tubeHeight) * dir));

            meshRect(b, c, d, a, b1, isInverted);

            a = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), tubeHalfWidth));
            a = a.add(VPool.cln2(bezier.nor(lowPolyT), (tubeOffset - tubeHeight) * dir));
            b1 = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), tubeHalfWidth));
            b1 = b1.add(VPool.cln2(bezier.nor(lowPolyT), tubeOffset * dir));
            c = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), tubeHalfWidth));
            c = c.add(VPool.cln2(bezier.nor(t0), tubeOffset * dir));
            d = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), tubeHalfWidth));
            d = d.add(VPool.cln2(bezier.nor(t0), (tubeOffset - tubeHeight) * dir));

            meshRect(b, b1, a, d, c, isInverted);
          } else if (hasVekomaTube) {
            // Spine tube continued through lastCoreVert and lastCorePos, and for plain INTAMIN a
            // second tube through lastCore2Vert and lastCore2Pos.
            Vector3 a = VPool.cln2(bezier.pos(lowPolyT));
            a = a.add(VPool.cln2(bezier.nor(lowPolyT), tubeOffset * dir));
            Vector3 b1 = VPool.cln2(bezier.pos(t1));
            b1 = b1.add(VPool.cln2(bezier.nor(t0), tubeOffset * dir));
            lastCoreVert = lastCoreVert != null ? meshTubeConnectedV(lastCoreVert, b, a, b1, lastCorePos, tubeHalfWidth, 3) : meshTubeV(lastCoreVert, b, a, b1, tubeHalfWidth, 3);
            if (isIntaminPlain) {
              Vector3 c = VPool.cln2(bezier.pos(lowPolyT));
              c = c.add(VPool.cln2(bezier.nor(lowPolyT), tube2Offset * dir));
              Vector3 d = VPool.cln2(bezier.pos(t1));
              d = d.add(VPool.cln2(bezier.nor(t0), tube2Offset * dir));
              lastCore2Vert = lastCore2Vert != null ? meshTubeConnectedV(lastCore2Vert, b, c, d, lastCore2Pos, tubeHalfWidth, 3) : meshTubeV(lastCore2Vert, b, c, d, tubeHalfWidth, 3);
              lastCore2Pos = c;
            }
            lastCorePos = a;
          } else {
            // Single girder tube for supportType 3, radius tubeHalfWidth.
            if (supportType == 3) {
              Vector3 a = VPool.cln2(bezier.pos(lowPolyT));
              a = a.add(VPool.cln2(bezier.nor(lowPolyT), girderTubeOffset * dir));
              Vector3 b1 = VPool.cln2(bezier.pos(t1));
              b1 = b1.add(VPool.cln2(bezier.nor(t0), girderTubeOffset * dir));
              lastCoreVert = lastCoreVert != null ? meshTubeConnectedV(lastCoreVert, b, a, b1, lastCorePos, tubeHalfWidth, 3) : meshTubeV(lastCoreVert, b, a, b1, tubeHalfWidth, 3);
              lastCorePos = a;
            } else if (supportType == 4) {
              // Twin girder tubes for supportType 4 at ±tracktubehalfoffset; every lateral offset
              // here is taken from leftNor at the segment end t0.
              Vector3 a = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(t0), tracktubehalfoffset));
              a = a.add(VPool.cln2(bezier.nor(lowPolyT), girderTubeOffset * dir));
              Vector3 b1 = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), girderTubeOffset * dir));
              Vector3 c = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(t0), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(lowPolyT), girderTubeOffset * dir));
              Vector3 d = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), -tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), girderTubeOffset * dir));
              // The first tube's new ring is held in coreVert until the second tube has used its
              // own previous state, then stored.
              MeshPartBuilder.VertexInfo[] coreVert = lastCoreVert != null ? meshTubeConnectedV(lastCoreVert, b, a, b1, lastCorePos, tracktubehalfRadius, 3) : meshTubeV(lastCoreVert, b, a, b1, tracktubehalfRadius, 3);
              if (lastCore2Vert != null) {
                lastCore2Vert = meshTubeConnectedV(lastCore2Vert, b, c, d, lastCore2Pos, tracktubehalfRadius, 3);
              } else {
                lastCore2Vert = meshTubeV(lastCore2Vert, b, c, d, tracktubehalfRadius, 3);
              }
              lastCore2Pos = c;
              lastCoreVert = coreVert;
              lastCorePos = a;
            }
          }

          // Both rails, continued through the left and right state variables; these run for every
          // track type.
          Vector3 a = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), -tracktubehalfoffset));
          a = a.add(VPool.cln2(bezier.nor(lowPolyT), tracktubeVertOffset * dir));
          Vector3 b1 = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), -tracktubehalfoffset));
          b1 = b1.add(VPool.cln2(bezier.nor(t0), tracktubeVertOffset * dir));
          lastLeftVert = lastLeftVert != null ? meshTubeConnectedV(lastLeftVert, b, a, b1, lastLeftPos, tracktubehalfRadius, 3) : meshTubeV(lastLeftVert, b, a, b1, tracktubehalfRadius, 3);
          Vector3 c = VPool.cln2(bezier.pos(lowPolyT)).add(VPool.cln2(bezier.leftNor(lowPolyT), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(lowPolyT), tracktubeVertOffset * dir));
          Vector3 d = VPool.cln2(bezier.pos(t1)).add(VPool.cln2(bezier.leftNor(t0), tracktubehalfoffset)).add(VPool.cln2(bezier.nor(t0), tracktubeVertOffset * dir));
          lastRightVert = lastRightVert != null ? meshTubeConnectedV(lastRightVert, b, c, d, lastRightPos, tracktubehalfRadius, 3) : meshTubeV(lastRightVert, b, c, d, tracktubehalfRadius, 3);
          lastLeftPos = a;
          lastRightPos = c;
        }
        // Builds the station platform again on the first builder as another "station" part, with
        // the same corners and texture values as the one made before the chain and brake work.
        if (segmentType == TrackCurve.SegmentType.STATION) {
          modelBuilders.get(0).node().id = "station";
          MeshPartBuilder bStation = modelBuilders.get(0).part("station", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, //
              GameClass.material_concrete);
          float h1 = track.isInverted ? -tracktubeVertOffset - catwalkInvertedOffset - 1 : tracktubeVertOffset;
          float h2 = track.isInverted ? -tracktubeVertOffset - catwalkInvertedOffset - 1 : tracktubeVertOffset - 0.7f;
          float h3 = -20f;
          for (int i = -1; i <= 1; i += 2) {
            Vector3 p0In = bezier.pos(0).add(bezier.leftNor(0).scl(tracktubehalfoffset * i * 1.7f)).add(0, h1, 0);
            Vector3 p1In = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * i * 1.7f)).add(0, h1, 0);
            Vector3 p1Out = bezier.pos(1).add(bezier.leftNor(1).scl((tracktubehalfoffset * 1.7f + 4f) * i)).add(0, h1, 0);
            Vector3 p0Out = bezier.pos(0).add(bezier.leftNor(0).scl((tracktubehalfoffset * 1.7f + 4f) * i)).add(0, h1, 0);
            Vector3 p1Mid = bezier.pos(1).add(bezier.leftNor(1).scl(0)).add(0, h2, 0);
            Vector3 p0Mid = bezier.pos(0).add(bezier.leftNor(0).scl(0)).add(0, h2, 0);
            Vector3 p0InLow = bezier.pos(0).add(bezier.leftNor(0).scl(tracktubehalfoffset * i * 1.7f)).add(0, h3, 0);
            Vector3 p1InLow = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * i * 1.7f)).add(0, h3, 0);
            Vector3 p0InWall = bezier.pos(0).add(bezier.leftNor(0).scl(tracktubehalfoffset * i * 1.7f)).add(0, h2, 0);
            Vector3 p1InWall = bezier.pos(1).add(bezier.leftNor(1).scl(tracktubehalfoffset * i * 1.7f)).add(0, h2, 0);
            Vector3 p1OutLow = bezier.pos(1).add(bezier.leftNor(1).scl((tracktubehalfoffset * 1.7f + 4f) * i)).add(0, h3, 0);
            Vector3 p0OutLow = bezier.pos(0).add(bezier.leftNor(0).scl(i * (tracktubehalfoffset * 1.7f + 4f))).add(0, h3, 0);
            Vector3 p1MidLow = bezier.pos(1).add(bezier.leftNor(1).scl(0)).add(0, h3, 0);
            Vector3 p0MidLow = bezier.pos(0).add(bezier.leftNor(0).scl(0)).add(0, h3, 0);
            meshRect(bStation, p0In, p1In, p1Out, p0Out, i == 1, 0, 0, 4, 0, 4, 1, 0, 1);
            meshRect(bStation, p1OutLow, p1Out, p1In, p1InLow, i == 1, 0, 0, 5, 0, 5, 1, 0, 1);
            meshRect(bStation, p0InLow, p0In, p0Out, p0OutLow, i == 1, 0, 0, 5, 0, 5, 1, 0, 1);
            meshRect(bStation, p0Mid, p0InWall, p0InLow, p0MidLow, i == 1, 1, 0, 0.8f, 0, 0.8f, 4f, 1, 4f);
            meshRect(bStation, p1InWall, p1Mid, p1MidLow, p1InLow, i == 1, 1, 0, 0.8f, 0, 0.8f, 4f, 1, 4f);
            meshRect(bStation, p1In, p0In, p0InWall, p1InWall, i == 1, 0, 1, 4, 1, 4, 0.8f, 0, 0.8f);
            meshRect(bStation, p0Mid, p1Mid, p1InWall, p0InWall, i == 1, 0, 1, 4, 1, 4, 0.8f, 0, 0.8f);
            meshRect(bStation, p0Out, p1Out, p1OutLow, p0OutLow, i == 1, 0, 5, 4, 5, 4, 0, 0, 0);

          }
        }

        // Every builder and part must be complete before this write, which is why it comes after
        // the low-poly track and the station.
        synchronized (flags) { // the GL thread reaps the builders once it sees this
          flags[LOWPOLY_MODEL] = FINISHED; // Done
        }
        // Cleared after the finish flag, so briefly the flags read FINISHED while lockedMaking is
        // still true. If an exception escapes run(), neither this line nor the finish flag is
        // reached.
        bezier.lockedMaking = false;
      }
    }).start();
  }
}
