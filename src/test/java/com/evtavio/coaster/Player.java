package com.evtavio.coaster;

import android.content.Context;

import com.evtavio.coaster.modelling.ModelMaker;
import com.evtavio.host.Host;

import org.robolectric.RuntimeEnvironment;

/** What a player does, in screen pixels (origin top-left), on the game's buttons and menus. */
final class Player {
  private Player() {
  }

  /** Stores preferences as an earlier run of the app would have. */
  static void setPreferences(Object... keysAndValues) {
    android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
        .getSharedPreferences("coasterPreferences", Context.MODE_PRIVATE).edit();
    // Keys and values alternate; any value that is not Boolean or Integer is cast to String.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      if (value instanceof Boolean) editor.putBoolean((String) keysAndValues[i], (Boolean) value);
      else if (value instanceof Integer) editor.putInt((String) keysAndValues[i], (Integer) value);
      else editor.putString((String) keysAndValues[i], (String) value);
    }
    // commit writes at once, so the values are in place before the app starts and reads them.
    editor.commit();
  }

  /** Starts the app with the tutorial off, and waits for the start track's models. */
  static Host startEditor() {
    setPreferences("tutorialAtLaunch", false);
    Host host = Host.start();
    waitForModels(host);
    return host;
  }

  static void waitForModels(Host host) {
    // Two frames first let model making begin, so the idle check cannot pass before it starts.
    host.frames(2);
    // Gives up after 600 frames without failing; the caller's asserts then decide.
    for (int i = 0; i < 600 && !(ModelMaker.isIdle() && TrackSaver.modelMakingProgress == -1); i++) {
      host.frames(1);
    }
    host.frames(4);
  }

  static float x(Button b) {
    return b.x + b.width / 2f;
  }

  static float y(Button b) {
    // Button y is its top edge counted upward, so subtracting from HEIGHT gives the centre with a
    // top-left origin.
    return Host.HEIGHT - (b.y - b.height / 2f);
  }

  static void tap(Host host, Button b) {
    host.tap(x(b), y(b));
  }

  static void drag(Host host, Button b, float dx, float dy) {
    host.drag(x(b), y(b), x(b) + dx, y(b) + dy, 20);
  }

  /** Taps the selection button of a menu's item; items are 'height' pixels tall, listed from the top. */
  static void tapMenuItem(Host host, int index, int height) {
    // The item's centre is height/2 below its top; index 0 at height 150 gives y 275.
    host.tap(120, 200 + height * index + height / 2f);
  }

  /** The top dialog's button with this label. */
  static void tapDialogButton(Host host, String label) {
    Dialog dialog = Dialog.dialogStack.peek();
    for (Button b : dialog.buttons) {
      if (b.text.equals(label)) {
        tap(host, b);
        return;
      }
    }
    throw new AssertionError("no button " + label + " in the dialog");
  }

  /** Holds a key for some frames, as the editor's [ ] - = ; ' , . keys are used. */
  static void holdKey(Host host, String key, int frames) {
    host.keyDown(key);
    host.frames(frames);
    host.keyUp(key);
    // One frame after release so the key-up is handled before the caller reads values.
    host.frames(1);
  }

  /**
   * Builds round from the end of the start track's chain lift to behind the station with ADD and typed
   * yaws: two turns, two straight pieces, two turns. ATTACH can then close the circuit.
   */
  static void buildNearCircuit(Host host) {
    TrackBuilder builder = GameClass.trackBuilder;
    host.drag(300, 700, 300, 200, 30); // back off the camera to see the whole circuit
    host.frames(60);
    // Two 45° turns, two straight pieces and two more 45° turns bring the track round toward the
    // station.
    boolean[] turns = {true, true, false, false, true, true};
    for (boolean turn : turns) {
      if (turn) {
        host.hold(x(builder.changeLeftButton), y(builder.changeLeftButton), 100);
        host.type("45");
        tapDialogButton(host, "ACCEPT");
      }
      waitForModels(host);
      tap(host, builder.addPieceButton);
      waitForModels(host);
    }
  }
}
