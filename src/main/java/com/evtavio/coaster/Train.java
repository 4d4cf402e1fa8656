/*
 * Simulates, positions and sounds one coaster train running along a Track. Each update advances a
 * distance along the track, maps it to a curve parameter, places every car's model instance there,
 * and sums per-car forces by segment type: gravity, brakes, block brakes and stations, chain lift
 * and LIM. It then sets the pitch and volume of looping track and chain sounds from speed and
 * camera distance. The car models, sounds, car count and car length are static and so shared by
 * every train. makeModels must run before setModelInstances, and both must run before update or
 * draw.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public class Train {
  /**
   * Distance between neighbouring cars along the track; makeModels overwrites it for each track
   * type.
   */
  static float carLength = 1.4f;
  static Model carModel;
  public static Sound chainSound;
  static Model headCarModel;
  /**
   * Shared by all trains; arrays created at construction use the value at that moment, and
   * setModelInstances reallocates them with the current value.
   */
  static int numCars = 8;
  public static Sound trackSound;
  boolean isOnCamera;
  float mass;
  /**
   * Curve parameter obtained from posM through track.lenToPos; posM is the distance along the
   * track that the physics advances.
   */
  float pos;
  boolean exists = false;
  float posM = 5;
  /**
   * Starts at -1, so the first exit from a block brake or station moves the train into section 0.
   */
  int blockSection = -1;
  boolean isInBlockBrakesOrStation = false;
  boolean wasInStation = true;
  /**
   * -1 means no stopping look-ahead has been computed for the current block brake or station.
   */
  float lookAheadDistance = -1;
  /**
   * Step at which a train stopped in a station may depart; -1 while none is scheduled.
   */
  int leaveStationStep = -1;
  float speed = 5;
  ModelInstance[] carModelInstances = new ModelInstance[numCars];
  float[] carPos = new float[numCars];
  ModelBuilder modelBuilder = new ModelBuilder();
  /**
   * Makes the sounds be zeroed only once per stretch of frames in which exists is false.
   */
  boolean mutedSoundsBecauseDNE = false;
  MeshPartBuilder meshpartBuilder = null;
  public int startedLifeStep = -1;
  /**
   * Sound instance ids stay -1 until update starts the loops; the two track instances are
   * crossfaded by loopSound through the multipliers below.
   */
  public long trackSoundInstance = -1;
  public long trackSoundInstance2 = -1;
  public long chainSoundInstance = -1;
  public float trackSoundInstanceVolMultipler = 1;
  public float trackSoundInstance2VolMultipler = 0;
  public float chainSoundMultiplier = 0;
  Track track;

  /**
   * The car arrays are only sized here; setModelInstances fills the model instances.
   */
  public Train(Track _track) {
    track = _track;
    for (int i = 0; i < carPos.length; i++) {
      carPos[i] = 0;
    }
  }

  /**
   * Loads both sounds only once; trackSound being null stands in for both being unloaded.
   */
  public static void initSound() {
    if (trackSound == null) {
      trackSound = Gdx.audio.newSound(Gdx.files.internal("steeltrack1.wav"));
      chainSound = Gdx.audio.newSound(Gdx.files.internal("steelChain.wav"));
    }
  }

  /**
   * Nulls both references so that a later initSound loads them again.
   */
  public static void disposeSounds() {
    if (trackSound != null) {
      trackSound.stop();
      chainSound.stop();
      trackSound.dispose();
      chainSound.dispose();
    }
    trackSound = null;
    chainSound = null;
  }

  public void update() {
    // Sound
    // Remove sounds from if we did not exist.
    if (!exists) {
    // While the train does not exist, the whole update, physics included, is skipped after the
    // volumes are zeroed.
    if (!mutedSoundsBecauseDNE) {
      chainSound.setVolume(chainSoundInstance, 0);
      trackSound.setVolume(trackSoundInstance, 0);
      mutedSoundsBecauseDNE = true;
    }
    return;
    }
    mutedSoundsBecauseDNE = false;

    // Activate sounds after we've been in existence for 15 frames.
    if (startedLifeStep == -1) {
      // Records the first step the train exists; the loops start exactly 15 steps later.
      startedLifeStep = GameClass.step;
    }
    if (GameClass.step == startedLifeStep + 15) {
      // Both loops start silent; the periodic sound block below raises their volumes.
      trackSoundInstance = trackSound.loop(0f);
      chainSoundInstance = chainSound.loop(0f);
    }

    // Wind Resistance.
    speed *= 1 - 0.00014f * GameClass.delta;
    // Position.
    posM += speed * GameClass.delta / 60;
    if (posM > track.length) {
      posM -= track.length;
    }
    if (posM < 0) {
      posM += track.length;
    }
    pos = track.lenToPos(posM);
    // Determine Car Position
    positionCars(pos);

    // The train is held if any other existing train occupies the next block section, wrapping from
    // the last section to 0; with 4 sections, a train in section 3 waits for section 0 to clear.
    boolean canMove = true;
    for (int i = 0; i < GameClass.trains.length; i++) {
      if (GameClass.trains[i] != this && GameClass.trains[i].exists) {
        if (GameClass.trains[i].blockSection == blockSection + 1) {
          canMove = false;
          break;
        }
        if (GameClass.trains[i].blockSection == 0 && blockSection == track.numBlockSections - 1) {
          canMove = false;
          break;
        }
      }
    }

    float accel = 0;
    boolean hasChain = false;
    float chainSpeed = 0;
    // Update acceleration.
    for (int i = 0; i < carPos.length; i++) {
      // only look at current segment
      TrackCurve curve = track.curves.get((int) track.getIntPos(carPos[i]).x);

      if (curve.segmentType == TrackCurve.SegmentType.CHAIN) {
        chainSpeed = curve.speed;
        hasChain = true;
      }

      // Gravity.
      float gravity = (float) (1 - Math.acos(track.dir(carPos[i]).clamp(1, 1).dot(0, -1, 0)) * 2 / Math.PI);
      // Each car adds its share; the sum is divided by the car count after the loop.
      accel += Mx.G * gravity / 60;

      // Brakes
      if (curve.segmentType == TrackCurve.SegmentType.BRAKE) {
        // Brakes act only above curve.speed in either direction, so slower trains pass through
        // unchanged.
        if (speed > curve.speed) {
          accel -= curve.accel;
        }
        if (speed < -curve.speed) {
          accel += curve.accel;
        }
      }

      // Block Brakes and stations
      if (curve.segmentType == TrackCurve.SegmentType.BLOCKBRAKE || curve.segmentType == TrackCurve.SegmentType.STATION) {
        if (speed > curve.speed) {
          accel -= curve.accel;
        }
        if (speed < -curve.speed) {
          accel += curve.accel;
        }
      }

      // Only the lead car decides block-brake and station stopping and the block-section changes.
      if (i == 0) {
        // Block Brake stopping
        if (curve.segmentType == TrackCurve.SegmentType.BLOCKBRAKE || curve.segmentType == TrackCurve.SegmentType.STATION) {
          // Computed once on entering; for example curve.speed 4 and accel 2 give 16/2*0.03 =
          // 0.24.
          if (lookAheadDistance == -1)
            lookAheadDistance = curve.speed * curve.speed / curve.accel * 0.03f;
        } else {
          lookAheadDistance = -1;
        }
        // Stopping applies only when the lead car is on a block brake or station and the point
        // lookAheadDistance ahead (divided by track.length) is no longer on one, that is, near the
        // segment's end.
        if ((curve.segmentType == TrackCurve.SegmentType.BLOCKBRAKE ||
            curve.segmentType == TrackCurve.SegmentType.STATION) &&
            (track.curves.get((int) track.getIntPos(carPos[i] + lookAheadDistance / track.length).x).segmentType !=
                TrackCurve.SegmentType.STATION &&
                track.curves.get((int) track.getIntPos(carPos[i] + lookAheadDistance / track.length).x).segmentType !=
                    TrackCurve.SegmentType.BLOCKBRAKE)) {
          isInBlockBrakesOrStation = true;
          // Holds if the next section is occupied, if the train came from a station with no
          // departure scheduled, or if the departure step is not yet reached.
          if (!canMove || (wasInStation && leaveStationStep == -1) || (wasInStation && GameClass.step < leaveStationStep && leaveStationStep != -1)) {
            // Scaled by the car count so that it survives the division by carPos.length below.
            accel = speed > 0 ? -curve.accel * carPos.length : curve.accel * carPos.length;
            // Under 0.3 the train snaps to a stop; in a station, the departure is scheduled 150
            // steps later.
            if (Math.abs(speed) < 0.3f) {
              speed = 0;
              if (curve.segmentType == TrackCurve.SegmentType.STATION && leaveStationStep == -1)
                leaveStationStep = GameClass.step + 150;
              accel = 0;
            }
          } else {
            // When free to go, pushes the train up to speed 4.
            if (speed < 4) {
              accel = curve.accel * carPos.length;
            }
          }
          wasInStation = curve.segmentType == TrackCurve.SegmentType.STATION;
          // Leaving the loop skips the remaining cars' forces, so only this lead-car acceleration
          // remains before the averaging.
          break;
        } else {
          leaveStationStep = -1;
          wasInStation = false;
          // The block section advances only on the step the lead car leaves a block brake or
          // station, wrapping to 0.
          if (isInBlockBrakesOrStation) {
            blockSection++;
            if (blockSection == track.numBlockSections)
              blockSection = 0;
          }
          isInBlockBrakesOrStation = false;
        }
      }

      // Linear induction motor
      if (curve.segmentType == TrackCurve.SegmentType.LIM) {
        // Removes half the per-car gravity term added above, then pushes toward curve.speed in the
        // direction given by its sign.
        accel -= gravity * Mx.G / 120.f;
        if (speed < curve.speed && curve.speed > 0) {
          accel += curve.accel;
        }
        if (speed > curve.speed && curve.speed < 0) {
          accel -= curve.accel;
        }
      }
    }
    // Averages the per-car contributions.
    accel /= carPos.length;
    // chainSpeed holds the speed of the last car found on a chain; below it, the chain guarantees
    // at least 0.1 of forward acceleration.
    if (hasChain && speed < chainSpeed) {
      accel = Math.max(0.1f, accel);
    }

    speed += accel * GameClass.delta;
    // Sound settings change only every fifth step.
    if (GameClass.step % 5 != 0)
      return;
    // Update sound.
    {
      // Pitch rises with speed, clamped to 0.4 to 3.1; speed 19 gives 19/38 + 0.8 = 1.3.
      float pitch = Math.max(Math.min((Math.abs(speed) / 38) + 0.8f, 3.1f), 0.4f);
      trackSound.setPitch(trackSoundInstance, pitch);
      chainSound.setPitch(chainSoundInstance, pitch);
      if (trackSoundInstance != -1) {
        trackSound.setPitch(trackSoundInstance2, pitch);
      }
      // Track volume is quadratic up to speed 40; speed 20 gives 0.25.
      float vol = Math.abs(speed) < 40 ? (float) Math.pow(Math.abs(speed) / 40, 2) : 1;
      float chainVol = Math.abs(speed) < 2 ? (float) Math.pow(Math.abs(speed) / 2, 2) : 1;
      // Above chain speed the chain fades with the excess, with a floor of 0.4; an excess of 5
      // gives 1 - 0.25 = 0.75.
      chainVol = Math.abs(speed) > chainSpeed
          ? Math.max(0.4f, 1 - (float) Math.pow((Math.abs(speed) - chainSpeed) / 10, 2)) : chainVol;
      // Distance falloff is (1 - d/100)², which is 0 beyond 100 from the camera; d = 50 gives
      // 0.25.
      float volCam = vol * (float) Math.min(Math.pow(
          Math.max(0, 1 - VPool.cln(GameClass.g.cam.position).sub(track.pos(pos)).len() / 100), 2), 1);
      float chainVolCam = chainVol * (float) Math.min(Math.pow(
          Math.max(0, 1 - VPool.cln(GameClass.g.cam.position).sub(track.pos(pos)).len() / 100), 2), 1); 
      if (!hasChain) {
        // Ramps the chain between 0 and 0.35, by 0.02 up or 0.015 down on each sound update.
        chainSoundMultiplier -= 0.015f;
        if (chainSoundMultiplier < 0)
          chainSoundMultiplier = 0;
      } else {
        chainSoundMultiplier += 0.02f;
        if (chainSoundMultiplier > 0.35f)
          chainSoundMultiplier = 0.35f;
      }
      chainSound.setVolume(chainSoundInstance, chainVolCam * chainSoundMultiplier );
      // Each track instance is scaled by its crossfade multiplier from loopSound.
      trackSound.setVolume(trackSoundInstance, Math.max(0, trackSoundInstanceVolMultipler * volCam));
      if (trackSoundInstance != -1) {
        trackSound.setVolume(trackSoundInstance2, Math.max(0, trackSoundInstance2VolMultipler * volCam));
      }
    }
  }

  /**
   * Runs a 90-step cycle with two staggered plays of the track sound. Instance 1 is silenced at 21
   * and restarted silent at 22, both play at 0.7 at 39, and instance 1 takes over at 40. Instance
   * 2 mirrors this at 66, 67, 84 and 85. Settings fire only on exact step residues, so every step
   * must be visited.
   */
  public void loopSound() {
    if (GameClass.step % 90 == 22) {
      trackSound.setVolume(trackSoundInstance, 0);
      trackSoundInstance = trackSound.play(0);
      trackSound.setVolume(trackSoundInstance, 0);
      trackSoundInstanceVolMultipler = 0;
    } else if (GameClass.step % 90 == 67) {
      trackSound.setVolume(trackSoundInstance2, 0);
      trackSoundInstance2 = trackSound.play(0);
      trackSound.setVolume(trackSoundInstance2, 0);
      trackSoundInstance2VolMultipler = 0;
    } else if (GameClass.step % 90 == 21) {
      trackSound.setVolume(trackSoundInstance, 0);
      trackSoundInstanceVolMultipler = 0;
    } else if (GameClass.step % 90 == 66) {
      trackSound.setVolume(trackSoundInstance2, 0);
      trackSoundInstance2VolMultipler = 0;
    } else if (GameClass.step % 90 == 85) {
      trackSoundInstanceVolMultipler = 0;
      trackSoundInstance2VolMultipler = 1;
    } else if (GameClass.step % 90 == 40) {
      trackSoundInstanceVolMultipler = 1;
      trackSoundInstance2VolMultipler = 0;
    } else if (GameClass.step % 90 == 84) {
      trackSoundInstanceVolMultipler = 0.7f;
      trackSoundInstance2VolMultipler = 0.7f;
    } else if (GameClass.step % 90 == 39) {
      trackSoundInstanceVolMultipler = 0.7f;
      trackSoundInstance2VolMultipler = 0.7f;
    }
  }

  public void draw(ModelBatch modelBatch, Environment environment) {
    if (!exists)
      return;
    // When isOnCamera is true, index 0, the head car from setModelInstances, is not rendered.
    for (int i = isOnCamera ? 1 : 0; i < carModelInstances.length; i++)
      modelBatch.render(carModelInstances[i], environment);
  }

  public void draw(ModelBatch modelBatch) {
    if (!exists)
      return;
    for (int i = isOnCamera ? 1 : 0; i < carModelInstances.length; i++)
      modelBatch.render(carModelInstances[i]);
  }

  public void positionCars(float trainPos) {
    for (int i = 0; i < carModelInstances.length; i++) {
      // With 8 cars, numCars/2 is 4 by integer division, so car 0 sits 5.6 ahead of posM and car 7
      // sits 4.2 behind.
      float carDistanceMeter = posM - carLength * (i - numCars / 2);

      float carDistance = track.lenToPos(carDistanceMeter);

      this.carPos[i] = carDistance;

      // The transform is rebuilt from identity, then translated and rotated by yaw, pitch and
      // banking in that order.
      carModelInstances[i].transform.idt();

      Vector3 carDir = track.dir(carDistance);
      Vector3 norm = track.nor(carDistance);
      Vector3 leftNorm = track.leftNor(carDistance);

      float yaw = Mx.calcAngle(0, 0, carDir.x, carDir.z);
      // Pitch is the angle of the direction's vertical part against its horizontal length.
      float pitch = Mx.calcAngle(0, 0, (float) Math.sqrt(carDir.x * carDir.x + carDir.z * carDir.z), carDir.y);
      float banking = Bezier.getBanking(carDir, leftNorm, norm);
      carModelInstances[i].transform.translate(track.pos(carDistance));
      carModelInstances[i].transform.rotate(0, 1, 0, -yaw);
      carModelInstances[i].transform.rotate(0, 0, 1, pitch);
      carModelInstances[i].transform.rotate(1, 0, 0, banking);
    }
  }

  public void setModelInstances() {

    // Sized by the current numCars, so it must follow makeModels, which sets that count for the
    // track type.
    carModelInstances = new ModelInstance[numCars];
    carPos = new float[numCars];
    // Only the head car uses headCarModel; every other instance shares carModel.
    carModelInstances[0] = new ModelInstance(headCarModel, 0, 0, 0);
    for (int i = 1; i < carModelInstances.length; i++) {
      carModelInstances[i] = new ModelInstance(carModel);
    }
  }

  /**
   * Rebuilds the shared head and car models for the track type, disposing the previous ones first.
   * Each model has a "body" node built from a type-specific OBJ, then a "not_body" node with seats
   * and restraints. The head car gets those only for the listed types; the other cars always get
   * them. Also sets numCars and carLength.
   */
  public void makeModels() {
    if (headCarModel != null)
      headCarModel.dispose();
    if (carModel != null)
      carModel.dispose();
    modelBuilder.begin();
    modelBuilder.node().id = "body";
    meshpartBuilder = modelBuilder.part("Main", GL30.GL_TRIANGLES, Usage.Position | Usage.Normal,
        GameClass.material_train);
    Model tempModel;
    if (track.type == Track.Type.BOX_TUBULAR) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/bmBase1.obj"));
      numCars = 8;
      carLength = 1.4f;
    } else if (track.type == Track.Type.BOX_TUBULAR_INVERTED) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/bmInv1.obj"));
      numCars = 8;
      carLength = 1.4f;
    } else if (track.type == Track.Type.VEKOMA_INVERTED) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaInv2.obj"));
      numCars = 8;
      carLength = 1.3f;
    } else if (track.type == Track.Type.VEKOMA) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaBase1.obj"));
      numCars = 6;
      carLength = 2.7f;
    } else if (track.type == Track.Type.INTAMIN) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaBase1.obj"));
      numCars = 6;
      carLength = 2.7f;
    } else if (track.type == Track.Type.INTAMIN_ALL_TRUSS) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaBase1.obj"));
      numCars = 6;
      carLength = 2.7f;
    } else if (track.type == Track.Type.INTAMIN_ALL_TRUSS_INVERT) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaInv2.obj"));
      numCars = 8;
      carLength = 1.3f;
    } else {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/bmBase1.obj"));
      numCars = 8;
      carLength = .1f;
    }
    // Rotates the loaded mesh 90 degrees about Y in place before copying it into the part; the
    // loaded model is disposed right after.
    tempModel.meshes.first().transform(new Matrix4().setToRotation(0, 1, 0, 90));
    meshpartBuilder.addMesh(tempModel.meshes.first());
    tempModel.dispose();
    modelBuilder.node().id = "not_body";

    if (track.type == Track.Type.VEKOMA || track.type == Track.Type.VEKOMA_INVERTED || track.type == Track.Type.INTAMIN
     || track.type == Track.Type.INTAMIN_ALL_TRUSS || track.type == Track.Type.INTAMIN_ALL_TRUSS_INVERT) {
      meshpartBuilder = modelBuilder.part("Main", GL30.GL_TRIANGLES, Usage.Position | Usage.Normal,
          GameClass.material_seats);
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/seat.obj"));
      makeSeats(tempModel);
      tempModel.dispose();

      meshpartBuilder = modelBuilder.part("Main", GL30.GL_TRIANGLES, Usage.Position | Usage.Normal,
          GameClass.material_restraints);
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/restraint.obj"));
      makeSeats(tempModel);
      tempModel.dispose();
    }
    // end() closes the builder, so the second model starts with a fresh begin().
    headCarModel = modelBuilder.end();


    modelBuilder.begin();
    modelBuilder.node().id = "body";
    meshpartBuilder = modelBuilder.part("body", GL30.GL_TRIANGLES, Usage.Position | Usage.Normal,
        GameClass.material_train);
    if (track.type == Track.Type.BOX_TUBULAR) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/bmBase2.obj"));
    } else if (track.type == Track.Type.BOX_TUBULAR_INVERTED) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/bmInv2.obj"));
    } else if (track.type == Track.Type.VEKOMA_INVERTED) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaInv2.obj"));
    } else if (track.type == Track.Type.VEKOMA) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaBase2.obj"));
    } else if (track.type == Track.Type.INTAMIN) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaBase2.obj"));
    } else if (track.type == Track.Type.INTAMIN_ALL_TRUSS) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaBase2.obj"));
    } else if (track.type == Track.Type.INTAMIN_ALL_TRUSS_INVERT) {
      tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/vekomaInv2.obj"));
    }
    tempModel.meshes.first().transform(new Matrix4().setToRotation(0, 1, 0, 90));
    meshpartBuilder.addMesh(tempModel.meshes.first());
    tempModel.dispose();
    modelBuilder.node().id = "not_body";

    meshpartBuilder = modelBuilder.part("Main", GL30.GL_TRIANGLES, Usage.Position | Usage.Normal,
        GameClass.material_seats);
    tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/seat.obj"));
    makeSeats(tempModel);
    tempModel.dispose();

    meshpartBuilder = modelBuilder.part("Main", GL30.GL_TRIANGLES, Usage.Position | Usage.Normal,
        GameClass.material_restraints);
    tempModel = new ObjLoader().loadModel(Gdx.files.internal("models/restraint.obj"));
    makeSeats(tempModel);
    tempModel.dispose();

    carModel = modelBuilder.end();
  }

  /**
   * Only the train in slot 0 rebuilds the static models, which all trains share; every non-null
   * train then gets new instances.
   */
  public static void makeModelsForAll() {
    for (int i = 0; i < GameClass.trains.length; i++) {
      if (GameClass.trains[i] == null)
        continue;
      if (i == 0) {
        GameClass.trains[i].makeModels();
      }
      GameClass.trains[i].setModelInstances();
    }
  }
  
  /**
   * Transforms the seat mesh in place for the track type and copies it into the current part: one
   * row of seatsPerRow copies spaced rowPadding apart along Z, then further rows. Transforms
   * accumulate, so each shift is relative to the previous copy. For VEKOMA this yields two rows of
   * two seats.
   */
  public void makeSeats(Model tempModel) {
    int seatsPerRow = 2;
    float rowPadding = 0;
    int numRows = 1;
    if (track.type == Track.Type.BOX_TUBULAR) {
      // Sets the car count for this type again, matching makeModels.
      numCars = 8;
      tempModel.meshes.first()
          .transform(new Matrix4().setToRotation(0, 1, 0, 90).translate(0.9f, 0.4f, 0.72f));
      seatsPerRow = 4;
      rowPadding = .6f;
    } else if (track.type == Track.Type.BOX_TUBULAR_INVERTED) {
      tempModel.meshes.first()
          .transform(new Matrix4().setToRotation(0, 1, 0, 90).translate(0.9f, -1.8f, 0.84f));
      seatsPerRow = 4;
      rowPadding = .6f;
    } else if (track.type == Track.Type.VEKOMA_INVERTED) {
      tempModel.meshes.first().transform(new Matrix4().setToRotation(0, 1, 0, 90).translate(0.45f, -1.8f, 0.84f));
      seatsPerRow = 2;
      rowPadding = .9f;
    } else if (track.type == Track.Type.VEKOMA) {
      tempModel.meshes.first().transform(new Matrix4().setToRotation(0, 1, 0, 90).translate(0.45f, 0.2f, 0.84f));
      seatsPerRow = 2;
      rowPadding = .9f;
      numRows = 2;
    }
    else if (track.type == Track.Type.INTAMIN) {

      tempModel.meshes.first().transform(new Matrix4().setToRotation(0, 1, 0, 90).translate(0.45f, 0.2f, 0.84f));
      seatsPerRow = 2;
      rowPadding = .9f;
      numRows = 2;
    } else if (track.type == Track.Type.INTAMIN_ALL_TRUSS) {

      tempModel.meshes.first().transform(new Matrix4().setToRotation(0, 1, 0, 90).translate(0.45f, 0.2f, 0.84f));
      seatsPerRow = 2;
      rowPadding = .9f;
      numRows = 2;

    } else if (track.type == Track.Type.INTAMIN_ALL_TRUSS_INVERT) {

      tempModel.meshes.first().transform(new Matrix4().setToRotation(0, 1, 0, 90).translate(0.45f, -1.8f, 0.84f));
      seatsPerRow = 2;
      rowPadding = .9f;
    } else {
      // With no seats per row, the row loops add nothing beyond the single untransformed copy
      // added next.
      seatsPerRow = 0;
    }
    meshpartBuilder.addMesh(tempModel.meshes.first());
    for (int j = 1; j < seatsPerRow; j++) {
      tempModel.meshes.first().transform(new Matrix4().setToTranslation(0, 0, rowPadding));
      meshpartBuilder.addMesh(tempModel.meshes.first());
    }
    for (int i = 1; i < numRows; i++) {
      // Moves 1.1 along X and back to the first column; with 2 seats 0.9 apart, this goes back by
      // -0.9.
      tempModel.meshes.first().transform(new Matrix4().setToTranslation(1.1f, 0, -rowPadding * (seatsPerRow - 1)));
      meshpartBuilder.addMesh(tempModel.meshes.first());
      for (int j = 1; j < seatsPerRow; j++) {
        tempModel.meshes.first().transform(new Matrix4().setToTranslation(0, 0, rowPadding));
        meshpartBuilder.addMesh(tempModel.meshes.first());
      }
    }
  }
}
