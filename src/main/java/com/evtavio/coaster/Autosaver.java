/*
 * Writes the current track to Autosave.sav in local storage on a step schedule. update must be
 * called every game step: at step 15 it loads the interval from preferences, and a save happens
 * each time the step equals nextAutosaveStep, which then moves on by the interval. With interval
 * 300, saves fall at steps 300, 600 and 900. An interval of 0 turns saving off.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public class Autosaver {
  public static int autosaveInterval;
  public static int nextAutosaveStep = -1;

  public static void saveTrack() {
    String trackString = TrackSaver.saveToString(GameClass.track);
    // The false argument overwrites the file instead of appending to it.
    Gdx.files.local(SaveMenu.baseDirectory + "Autosave" + ".sav").writeString(trackString, false);
  }

  public static void saveTrackWithScreenshot() {
    String trackString = TrackSaver.saveToString(GameClass.track);
    FileHandle handle = Gdx.files.local(SaveMenu.baseDirectory + "Autosave" + ".sav");
    // Also records Autosave as the game's current save name.
    GameClass.saveFileName = "Autosave";
    handle.writeString(trackString, false);
  }

  public static void update() {
    if (GameClass.step == 15) {
      autosaveInterval = PreferencesManager.getAutosaveInterval();
      nextAutosaveStep = autosaveInterval;
    }
    if (GameClass.step == nextAutosaveStep && autosaveInterval != 0) {
      nextAutosaveStep += autosaveInterval;
      saveTrack();
    }
  }

  public static void changeAutosaveInterval(int interval) {
    autosaveInterval = interval;
    if (interval != 0) {
      // The next save lands one step later. Setting 0 leaves nextAutosaveStep as it was, but the
      // check in update blocks the save.
      nextAutosaveStep = GameClass.step + 1;
    }
  }
}
