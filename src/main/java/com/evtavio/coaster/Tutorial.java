/*
 * Runs a scripted, frame-driven tutorial that teaches the camera controls and the track-building
 * controls one numbered state at a time. drawAndUpdate is meant to be called once per frame. On
 * its first enabled call it hides the HUD buttons. It advances state when GameClass.step reaches
 * exactly stateTransitionStep, then sets that state's text and reveals its button. Each state
 * waits for a player action, animates up to two pointer indicators toward the relevant control,
 * and finally draws three message lines and the pointers. All progress lives in static fields, so
 * the sequence is shared program-wide and depends on the global step counter.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.Color;

/**
 * Class that controls the tutorial. Individual steps can be updated for the
 * tutorial, and it will start progressing to the next step when the intended
 * action has been completed.
 */
public class Tutorial {

  /**
   * Filled lazily on the first enabled call with tap or click wording, chosen by
   * GameClass.isMobile, and then spliced into the instruction text of later states.
   */
  public static String clickMessage, doubleClickMessage;
  /**
   * Cleared by the default branch once state runs past the last scripted state; after that,
   * drawAndUpdate returns immediately on every call.
   */
  public static boolean isEnabled = true;
  /**
   * Starts at -1 so that the first transition, when GameClass.step equals 60, increments it to
   * state 0.
   */
  public static int state = -1;
  /**
   * Frame number at which the next state begins. It is matched with ==, so a transition fires only
   * on the exact frame the counter equals it. While the counter is past it, the current state is
   * waiting for the player, and only then are the pointers drawn.
   */
  public static int stateTransitionStep = 1 * 60;
  /**
   * Frames between the player completing an action and the next state: 120 frames, which is two
   * seconds given that secs is step / 60.
   */
  public static int stepsDelayForStateTransition = 2 * 60;

  /**
   * Parked at -1000 in both axes, and reset there on every transition, so a pointer that a state
   * never positions is drawn far from the HUD.
   */
  public static Point mouse1Target = new Point(-1000f, -1000f),
      mouse2Target = new Point(-1000f, -1000f);
  /**
   * Animated displacement added on top of each target to fake a drag or pinch gesture; cleared on
   * every transition.
   */
  public static Point mouse1Offset = new Point(0f, 0f),
      mouse2Offset = new Point(0f, 0f);
  /**
   * Press amounts kept in 0..1; they drive both the ring scale and the hand's vertical offset when
   * drawn.
   */
  public static float mouse1Click = 0f, mouse2Click = 0f;
  /**
   * wasRunningLastStep latches the one-time hiding of HUD buttons; nothing in this method sets it
   * back to false.
   */
  public static boolean mouseClicked1 = false, mouseClicked2 = false,
      wasRunningLastStep = false;
  /**
   * Per-frame rates: a press takes 50 frames to go from 0 to 1, a release takes 20 frames to go
   * from 1 to 0.
   */
  public static float mouseClickSpeed = 0.02f, mouseUnClickspeed = 0.05f;
  /**
   * Drawn every enabled frame at three fixed heights; message3 is cleared on each transition,
   * while message1 and message2 persist unless a state overwrites them.
   */
  public static String message1 = "", message2 = "", message3 = "";

  /**
   * -1 is the no-sample-yet marker; watched states compare the current value with the previous
   * frame's sample to detect a change, so a watched value that is itself -1 looks the same as no
   * sample.
   */
  public static float lastWatchedValue = -1;
  public static TrackCurve.SegmentType tempSegType = null;

  /**
   * Tutorialize. Update the tutorial objects given the step, then draw them.
   */
  public static void drawAndUpdate() {
    // Once disabled, nothing is updated or drawn.
    if (!isEnabled) {
      return;
    }
    // Null only before the first enabled call, so the platform check runs once.
    if (clickMessage == null) {
      if (GameClass.isMobile) {
        clickMessage = "tap";
        doubleClickMessage = "double tap";
      } else {
        clickMessage = "click";
        doubleClickMessage = "double click";
      }
    }
    // Handle clicking.
    if (mouseClicked1) {
      // Ramp the press toward 1 while clicked and clamp it, so the ring grows and the hand sinks
      // gradually instead of jumping.
      mouse1Click += mouseClickSpeed;
      if (mouse1Click > 1) {
        mouse1Click = 1;
      }
    } else {
      // Released pointers shrink back faster than they press; the value is clamped at 0.
      mouse1Click -= mouseUnClickspeed;
      if (mouse1Click < 0) {
        mouse1Click = 0;
      }
    }
    if (mouseClicked2) {
      mouse2Click += mouseClickSpeed;
      if (mouse2Click > 1) {
        mouse2Click = 1;
      }
    } else {
      mouse2Click -= mouseUnClickspeed;
      if (mouse2Click < 0) {
        mouse2Click = 0;
      }
    }
    // Hide things anytime you go into the Tutorial.
    if (wasRunningLastStep == false) {
      // Runs only on the first enabled call; each state later re-shows just the buttons it
      // introduces.
      wasRunningLastStep = true;
      // Hide the HUD elements.
      for (Button button : GameClass.trackBuilder.hideableButtons) {
        button.visible = false;
      }
      GameClass.trackBuilder.selectNextPieceButton.visible = false;
      GameClass.trackBuilder.selectPreviousPieceButton.visible = false;
      GameClass.trackBuilder.removePieceButton.visible = false;
      GameClass.resetRideButton.visible = false;
      GameClass.toggleRideCameraButton.visible = false;
    }
    // Go to next state if the frame is ready yet. Prepare the update.
    if (GameClass.step == stateTransitionStep) {
      // Reached only on the exact frame the step counter equals stateTransitionStep, which each
      // state sets either to a fixed delay or once the player acts.
      state++;
      // Initialize the state by resetting a bunch of stuff.
      lastWatchedValue = -1;
      // Every state starts with fresh watch data, pointers parked offscreen and offsets cleared,
      // so nothing from the previous state's animation carries over.
      mouse1Target.x = -1000;
      mouse1Target.y = -1000;
      mouse2Target.x = -1000;
      mouse2Target.y = -1000;
      mouse1Offset.reset();
      mouse2Offset.reset();
      message3 = "";
      // Set up the state-specific text.
      switch (state) {
        // Timed states add their delay to stateTransitionStep, so the next state follows
        // automatically. For example, state 0 entered at step 60 moves the mark to 120, and state
        // 1 entered at 120 moves it to 240.
        case 0:
          message1 = "Hello!";
          stateTransitionStep += 1 * 60;
          break;
        case 1:
          message2 = "Welcome to Ultimate Coaster Simulator!";
          stateTransitionStep += 2 * 60;
          break;
        // States without a delay leave stateTransitionStep equal to the current step. From the
        // next frame the counter is past it, so the update switch below starts checking for the
        // player's action.
        case 2:
          message2 = "";
          if (GameClass.isMobile) {
            message1 = "To move the camera, tap and drag the ground.";
          } else {
            message1 = "To move the camera, right click and drag the ground.";
            message2 = "Optionally, you can use WASD.";
          }
          break;
        case 3:
          message2 = "";
          if (GameClass.isMobile) {
            message1 =
                "To rotate or zoom the camera, use two fingers and pinch, twist, or drag.";
            message2 = "You can also double tap and drag with one finger.";
          } else {
            message1 =
                "To rotate or zoom the camera, use both left and right clicks and drag the ground.";
            message2 =
                "Use the mouse wheel to zoom. Optionally, you can use Q, E, R, F, T, and G.";
          }
          break;
        case 4:
          message1 = "Now let's get started building a roller coaster!";
          message2 = "";
          stateTransitionStep += 2 * 60;
          break;
        case 5:
          message1 =
              "The coaster editor is segment based. You construct the track piece by piece.";
          message2 = "";
          stateTransitionStep += 3 * 60;
          break;
        case 6:
          GameClass.trackBuilder.changeLenButton.visible = true;
          message1 = "Let's try changing the length of the current segment.";
          message2 =
              "Now " + clickMessage + " and drag the length button to change the length.";
          message3 = "You can " + doubleClickMessage + " to reset this value.";
          break;
        case 7:
          GameClass.trackBuilder.changeLeftButton.visible = true;
          message1 = "Let's try changing the yaw of the current segment.";
          message2 =
              "Now " + clickMessage + " and drag the yaw button to change the yaw.";
          message3 = "You can " + doubleClickMessage + " to reset this value.";
          break;
        case 8:
          GameClass.trackBuilder.changePitchButton.visible = true;
          message1 = "Let's try changing the pitch of the current segment.";
          message2 =
              "Now " + clickMessage + " and drag the pitch button to change the pitch.";
          message3 = "You can " + doubleClickMessage + " to reset this value.";
          break;
        case 9:
          GameClass.trackBuilder.changeBankButton.visible = true;
          message1 = "Let's try changing the banking of the current segment.";
          message2 =
              "Now " + clickMessage + " and drag the banking button to change the banking.";
          message3 = "You can " + doubleClickMessage + " to cycle between 0, 180, and -180.";
          break;
        case 10:
          GameClass.trackBuilder.addPieceButton.visible = true;
          message1 = "Play around with these settings.";
          message2 = "When you are ready, " + clickMessage +
              " the \"add\" button to accept.";
          message3 =
              "If you want more precise editing, you can also press and hold the buttons!";
          break;
        case 11:
          GameClass.trackBuilder.toggleAdvancedButton.visible = true;
          message1 =
              "The current track is a chain lift track.";
          message2 =
              "Build the track with an upward slope - the chain will carry trains up.";
          message3 =
              "When you are done, " + clickMessage + " the \"ADVANCED\" button.";
          break;
        case 12:
          message1 = "Now " + clickMessage +
              " the segment type button to change the segment type.";
          message2 = "Repeat until the track type is NORMAL.";
          break;
        case 13:
          message1 =
              "Cool! Now try to construct the track so that it nearly connects to the beginning.";
          message2 = "Leave a little bit of room, we'll complete the circuit later.";
          break;
        case 14:
          message1 = "Press the \"Attach\" button to connect the track.";
          message2 = "";
          break;
        case 15:
          GameClass.trackBuilder.selectNextPieceButton.visible = true;
          GameClass.trackBuilder.selectPreviousPieceButton.visible = true;
          message1 =
              "You can edit track pieces that you've already placed.";
          message2 =
              "To select a different piece, use the arrow buttons.";
          break;
        case 16:
          GameClass.trackBuilder.removePieceButton.visible = true;
          message1 =
              "You can use the remove button to edit or remove a piece.";
          message2 =
              "We won't make you do this for the tutorial, but keep it in mind.";
          // A timed state: it only introduces the remove button and does not wait for the player
          // to use it.
          stateTransitionStep += 3 * 60;
          break;
        case 17:
          GameClass.toggleRideCameraButton.visible = true;
          message1 =
              "Now that we've worked on our roller coaster, why not ride it?";
          message2 =
              "You can " + clickMessage + " the ride button to do this.";
          break;
        case 18:
          GameClass.resetRideButton.visible = true;
          message1 =
              "Notice that we started the ride in the middle of the track.";
          message2 =
              "You can " + clickMessage + " the reset button to reset the train.";
          break;
        case 19:
          message1 =
              "Wonderful! These are the basics to the game.";
          message2 = "Experiment, build, ride, and have fun!";
          stateTransitionStep += 3 * 60;
          break;
        default:
          // Reached after state 19's delay ends; the rest of this call still draws state 19's
          // messages, and later calls return early.
          isEnabled = false;
          break;
      }
    }
    // Update the state.
    final float secs = GameClass.step / 60f;
    // Each waiting state loops a demo gesture on secs modulo a period. Once the counter is past
    // stateTransitionStep, it checks for the player's action and, if found, sets a future
    // transition frame; because that frame is then ahead of the counter, the check stops until the
    // transition fires.
    switch (state) {
      case 2: {
        // Four-second loop: pressed for three seconds. Between 1 and 1.5 s the target slides 4 per
        // frame left, about 120 over 30 frames, then slides back over the next half second;
        // otherwise it snaps to the HUD center.
        final float time = secs % 4;
        if (time < 3) {
          mouseClicked1 = true;
          if (time > 1 && time < 1.5f) {
            mouse1Target.x -= 4;
          } else if (time >= 1.5f && time < 2) {
            mouse1Target.x += 4;
          } else {
            mouse1Target.x = GameClass.hudWidth / 2;
            mouse1Target.y = GameClass.hudHeight / 2;
          }
        } else {
          mouseClicked1 = false;
        }
        if (GameClass.step > stateTransitionStep) {
          // Waits until the camera is still travelling toward its goal by more than 0.01. If the
          // player drags at step 500, the next state starts at step 620.
          if (VPool.cln(GameClass.g.camPositionGoal)
              .sub(GameClass.g.cam.position)
              .len() > 0.01f) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
      }
      break;
      case 3: {
        // Pinch demo: both pointers pressed, their y offsets moving 4 per frame in opposite
        // directions and then back.
        final float time = secs % 4;
        if (time < 3) {
          mouseClicked1 = true;
          mouseClicked2 = true;
          if (time > 1 && time < 1.5f) {
            mouse1Offset.y -= 4;
            mouse2Offset.y += 4;
          } else if (time >= 1.5f && time < 2) {
            mouse1Offset.y += 4;
            mouse2Offset.y -= 4;
          } else {
            mouse1Offset.reset();
            mouse2Offset.reset();
          }
        } else {
          mouseClicked1 = false;
          mouseClicked2 = false;
        }
        mouse1Target.x = GameClass.hudWidth / 2 + (GameClass.isMobile ? 100 : 0);
        mouse1Target.y = GameClass.hudHeight / 2;
        // Only mobile places the second pointer; on desktop it stays at -1000 and the first
        // pointer sits alone at the center.
        if (GameClass.isMobile) {
          mouse2Target.x = GameClass.hudWidth / 2 - 100;
          mouse2Target.y = GameClass.hudHeight / 2;
        }
        if (GameClass.step > stateTransitionStep) {
          // Any nonzero difference between the direction goal and the current camera direction
          // counts as the player rotating or zooming.
          if (VPool.cln(GameClass.g.camDirectionGoal).sub(GameClass.g.cam.direction).len() > 0) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
      }
      break;
      case 6: {
        // Five-second loop, pressed for 3.5 s. The x offset goes +120 over 0.5 s, -240 over 1 s,
        // then +120 over 0.5 s, ending where it started, like dragging the button back and forth.
        final float time = secs % 5;
        if (time < 3.5f) {
          mouseClicked1 = true;
          if (time > 1 && time < 1.5f) {
            mouse1Offset.x += 4;
          } else if (time >= 1.5f && time < 2.5f) {
            mouse1Offset.x -= 4;
          } else if (time >= 2.5f && time < 3) {
            mouse1Offset.x += 4;
          } else {
            mouse1Offset.reset();
          }
        } else {
          mouseClicked1 = false;
        }
        // Aims at the button's horizontal center and half its height below its y, the same anchor
        // used for every button in the cases below.
        mouse1Target.x = GameClass.g.trackBuilder.changeLenButton.x +
            GameClass.g.trackBuilder.changeLenButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.changeLenButton.y -
            GameClass.g.trackBuilder.changeLenButton.height / 2;
        // The first frame only takes a sample. Afterwards, any exact change in curLen from the
        // previous frame schedules the next state two seconds later.
        if (GameClass.step > stateTransitionStep && lastWatchedValue != -1) {
          if (lastWatchedValue != GameClass.g.trackBuilder.curLen) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
        lastWatchedValue = GameClass.g.trackBuilder.curLen;
      }
      break;
      case 7: {
        // Same demo and change detection as the length step, watching curLeft instead.
        final float time = secs % 5;
        if (time < 3.5f) {
          mouseClicked1 = true;
          if (time > 1 && time < 1.5f) {
            mouse1Offset.x += 4;
          } else if (time >= 1.5f && time < 2.5f) {
            mouse1Offset.x -= 4;
          } else if (time >= 2.5f && time < 3) {
            mouse1Offset.x += 4;
          } else {
            mouse1Offset.reset();
          }
        } else {
          mouseClicked1 = false;
        }
        mouse1Target.x = GameClass.g.trackBuilder.changeLeftButton.x +
            GameClass.g.trackBuilder.changeLeftButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.changeLeftButton.y -
            GameClass.g.trackBuilder.changeLeftButton.height / 2;
        if (GameClass.step > stateTransitionStep && lastWatchedValue != -1) {
          if (lastWatchedValue != GameClass.g.trackBuilder.curLeft) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
        lastWatchedValue = GameClass.g.trackBuilder.curLeft;
      }
      break;
      case 8: {
        // Same pattern, but the demo drag runs along y, and curPitch is watched.
        final float time = secs % 5;
        if (time < 3.5f) {
          mouseClicked1 = true;
          if (time > 1 && time < 1.5f) {
            mouse1Offset.y += 4;
          } else if (time >= 1.5f && time < 2.5f) {
            mouse1Offset.y -= 4;
          } else if (time >= 2.5f && time < 3) {
            mouse1Offset.y += 4;
          } else {
            mouse1Offset.reset();
          }
        } else {
          mouseClicked1 = false;
        }
        mouse1Target.x = GameClass.g.trackBuilder.changePitchButton.x +
            GameClass.g.trackBuilder.changePitchButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.changePitchButton.y -
            GameClass.g.trackBuilder.changePitchButton.height / 2;
        if (GameClass.step > stateTransitionStep && lastWatchedValue != -1) {
          if (lastWatchedValue != GameClass.g.trackBuilder.curPitch) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
        lastWatchedValue = GameClass.g.trackBuilder.curPitch;
      }
      break;
      case 9: {
        // Same horizontal demo as the length step, watching curBank.
        final float time = secs % 5;
        if (time < 3.5f) {
          mouseClicked1 = true;
          if (time > 1 && time < 1.5f) {
            mouse1Offset.x += 4;
          } else if (time >= 1.5f && time < 2.5f) {
            mouse1Offset.x -= 4;
          } else if (time >= 2.5f && time < 3) {
            mouse1Offset.x += 4;
          } else {
            mouse1Offset.reset();
          }
        } else {
          mouseClicked1 = false;
        }
        mouse1Target.x = GameClass.g.trackBuilder.changeBankButton.x +
            GameClass.g.trackBuilder.changeBankButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.changeBankButton.y -
            GameClass.g.trackBuilder.changeBankButton.height / 2;
        if (GameClass.step > stateTransitionStep && lastWatchedValue != -1) {
          if (lastWatchedValue != GameClass.g.trackBuilder.curBank) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
        lastWatchedValue = GameClass.g.trackBuilder.curBank;
      }
      break;
      case 10: {
        // Three-second loop with a one-second press, the plain click demo used by the button-press
        // states below.
        final float time = secs % 3;
        if (time < 1) {
          mouseClicked1 = true;
        } else {
          mouseClicked1 = false;
        }
        mouse1Target.x = GameClass.g.trackBuilder.addPieceButton.x +
            GameClass.g.trackBuilder.addPieceButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.addPieceButton.y -
            GameClass.g.trackBuilder.addPieceButton.height / 2;
        if (GameClass.step > stateTransitionStep && lastWatchedValue != -1) {
          // Watching the curve count means a successful add, which grows the list, moves the
          // tutorial on.
          if (lastWatchedValue != GameClass.g.track.curves.size()) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
        lastWatchedValue = GameClass.g.track.curves.size();
      }
      break;
      case 11: {
        final float time = secs % 3;
        if (time < 1) {
          mouseClicked1 = true;
        } else {
          mouseClicked1 = false;
        }
        mouse1Target.x = GameClass.g.trackBuilder.toggleAdvancedButton.x +
            GameClass.g.trackBuilder.toggleAdvancedButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.toggleAdvancedButton.y -
            GameClass.g.trackBuilder.toggleAdvancedButton.height / 2;
        if (GameClass.step > stateTransitionStep) {
          // Advancing is driven by the segment-type button appearing. step + 1 makes the
          // transition fire on the very next frame.
          if (GameClass.g.trackBuilder.changeSegTypeButton.visible) {
            stateTransitionStep = GameClass.step + 1;
          }
        }
      }
      break;
      case 12: {
        final float time = secs % 3;
        if (time < 1) {
          mouseClicked1 = true;
        } else {
          mouseClicked1 = false;
        }
        mouse1Target.x = GameClass.g.trackBuilder.changeSegTypeButton.x +
            GameClass.g.trackBuilder.changeSegTypeButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.changeSegTypeButton.y -
            GameClass.g.trackBuilder.changeSegTypeButton.height / 2;
        if (GameClass.step > stateTransitionStep) {
          // Waits until the current segment type is NORMAL, however many presses that takes.
          if (TrackCurve.SegmentType.NORMAL ==
              GameClass.g.trackBuilder.curSegType) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
      }
      break;
      case 13: {
        // No pointer is positioned here, so it stays parked offscreen. Moving on needs more than
        // three curves and the complete-circuit button showing, then transitions on the next
        // frame.
        if (GameClass.step > stateTransitionStep) {
          if (GameClass.g.track.curves.size() > 3) {
            if (GameClass.g.trackBuilder.completeCircuitButton.visible) {
              stateTransitionStep = GameClass.step + 1;
            }
          }
        }
      }
      break;
      case 14: {
        final float time = secs % 3;
        if (time < 1) {
          mouseClicked1 = true;
        } else {
          mouseClicked1 = false;
        }
        // Also update the mouse position.
        mouse1Target.x = GameClass.g.trackBuilder.completeCircuitButton.x +
            GameClass.g.trackBuilder.completeCircuitButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.completeCircuitButton.y -
            GameClass.g.trackBuilder.completeCircuitButton.height / 2;
        // Test if we can go to the next step.
        if (GameClass.step > stateTransitionStep) {
          // Reads the last curve, which state 13 required to exist by demanding more than three
          // curves; the step completes once that curve reports isConnectedAtEnd.
          if (GameClass.g.track.curves.get(GameClass.g.track.curves.size() - 1)
              .isConnectedAtEnd) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
      }
      break;
      case 15: {
        // Both pointers blink together, one on each of the previous and next piece buttons.
        final float time = secs % 3;
        if (time < 1) {
          mouseClicked1 = true;
          mouseClicked2 = true;
        } else {
          mouseClicked1 = false;
          mouseClicked2 = false;
        }
        // Also update the mouse position.
        mouse1Target.x = GameClass.g.trackBuilder.selectPreviousPieceButton.x +
            GameClass.g.trackBuilder.selectPreviousPieceButton.width / 2;
        mouse1Target.y = GameClass.g.trackBuilder.selectPreviousPieceButton.y -
            GameClass.g.trackBuilder.selectPreviousPieceButton.height / 2;
        mouse2Target.x = GameClass.g.trackBuilder.selectNextPieceButton.x +
            GameClass.g.trackBuilder.selectNextPieceButton.width / 2;
        mouse2Target.y = GameClass.g.trackBuilder.selectNextPieceButton.y -
            GameClass.g.trackBuilder.selectNextPieceButton.height / 2;
        // Test if we can go to the next step.
        if (GameClass.step > stateTransitionStep && lastWatchedValue != -1) {
          // A change in selectedTrackIndex in either direction counts as completing the step.
          if (lastWatchedValue != GameClass.g.track.selectedTrackIndex) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
        lastWatchedValue = GameClass.g.track.selectedTrackIndex;
      }
      break;
      case 17: {
        final float time = secs % 3;
        if (time < 1) {
          mouseClicked1 = true;
        } else {
          mouseClicked1 = false;
        }
        mouse1Target.x = GameClass.toggleRideCameraButton.x +
            GameClass.toggleRideCameraButton.width / 2;
        mouse1Target.y = GameClass.toggleRideCameraButton.y -
            GameClass.toggleRideCameraButton.height / 2;
        // Test if we can go to the next step.
        if (GameClass.step > stateTransitionStep) {
          // Entering the ride camera moves on after one frame, with no two-second pause.
          if (GameClass.isOnRideCamera) {
            stateTransitionStep = GameClass.step + 1;
          }
        }
      }
      break;
      case 18: {
        final float time = secs % 3;
        if (time < 1) {
          mouseClicked1 = true;
        } else {
          mouseClicked1 = false;
        }
        // Also update the mouse position.
        mouse1Target.x = GameClass.resetRideButton.x +
            GameClass.resetRideButton.width / 2;
        mouse1Target.y = GameClass.resetRideButton.y -
            GameClass.resetRideButton.height / 2;
        // Test if we can go to the next step.
        if (GameClass.step > stateTransitionStep) {
          // Completes once the first train's posM drops below 10, with the usual two-second delay.
          if (GameClass.trains[0].posM < 10) {
            stateTransitionStep = GameClass.step + stepsDelayForStateTransition;
          }
        }
      }
      break;
      default:
        break;
    }

    // Finally, draw all the elements.
    GameClass.g.drawTextCentered(GameClass.fontSmall,
        message1,
        GameClass.hudWidth / 2,
        GameClass.hudHeight * 3 / 4 + 55, Color.WHITE);
    GameClass.g.drawTextCentered(GameClass.fontSmall,
        message2,
        GameClass.hudWidth / 2,
        GameClass.hudHeight * 3 / 4 + 15, Color.WHITE);
    GameClass.g.drawTextCentered(GameClass.fontSmall,
        message3,
        GameClass.hudWidth / 2,
        GameClass.hudHeight * 3 / 4 - 25, Color.WHITE);
    // Pointers appear only while a state is waiting for the player; during timed states the
    // counter has not yet passed stateTransitionStep, so they stay hidden.
    if (GameClass.step > stateTransitionStep) {
      // The ring is scaled by 0.6 × click + 0.2, from 0.2 released to 0.8 fully pressed, and
      // shifted by half its scaled size so it stays centered. For example, a 100-wide region at
      // click 0.5 is drawn 50 wide, starting 25 left of the point.
      GameClass.g.spriteBatch.draw(GameClass.tutorialTextures[1],
          mouse1Target.x + mouse1Offset.x -
              (0.6f * mouse1Click + 0.2f) * GameClass.tutorialTextures[1].getRegionWidth() / 2f,
          mouse1Target.y + mouse1Offset.y -
              (0.6f * mouse1Click + 0.2f) * GameClass.tutorialTextures[1].getRegionHeight() / 2f,
          (0.6f * mouse1Click + 0.2f) * GameClass.tutorialTextures[1].getRegionWidth(),
          (0.6f * mouse1Click + 0.2f) * GameClass.tutorialTextures[1].getRegionHeight());
      GameClass.g.spriteBatch.draw(GameClass.tutorialTextures[1],
          mouse2Target.x + mouse2Offset.x -
              (0.6f * mouse2Click + 0.2f) * GameClass.tutorialTextures[1].getRegionWidth() / 2f,
          mouse2Target.y + mouse2Offset.y -
              (0.6f * mouse2Click + 0.2f) * GameClass.tutorialTextures[1].getRegionHeight() / 2f,
          (0.6f * mouse2Click + 0.2f) * GameClass.tutorialTextures[1].getRegionWidth(),
          (0.6f * mouse2Click + 0.2f) * GameClass.tutorialTextures[1].getRegionHeight());
      // The hand image is centered horizontally on the point, and its y is raised by (1 - click) ×
      // 30 - 10: 20 higher when released and 10 lower when fully pressed, so it appears to tap.
      GameClass.g.spriteBatch.draw(GameClass.tutorialTextures[0],
          mouse1Target.x + mouse1Offset.x -
              GameClass.tutorialTextures[0].getRegionWidth() / 2,
          mouse1Target.y + mouse1Offset.y - 10 + (1 -
              mouse1Click) * 30);
      GameClass.g.spriteBatch.draw(GameClass.tutorialTextures[0],
          mouse2Target.x + mouse2Offset.x -
              GameClass.tutorialTextures[0].getRegionWidth() / 2,
          mouse2Target.y + mouse2Offset.y - 10 + (1 -
              mouse2Click) * 30);
    }
  }
}
