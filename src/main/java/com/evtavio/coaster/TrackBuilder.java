/*
 * Keeps the edit state of the selected coaster piece (length, yaw, pitch, bank, segment type,
 * speed, acceleration, banking mode and special shape) and turns it into that piece's Bezier. Each
 * frame, update reads keyboard and HUD-button input, clamps the values, and when something changed
 * calls makePiece. makePiece writes the values into the selected TrackCurve and has makeBez
 * rebuild four control points from the end of the previous curve. drawHud places the edit buttons
 * around the projected end of the curve and draws their labels. addPiece, removePiece, selectPiece
 * and addConnectionPiece reshape track.curves and track.selectedTrackIndex, then
 * updatePieceIndices recomputes links and locks, and setCurValuesToTrackPieceStoreValues copies
 * the new selection's stored values back into the builder.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coaster.modelling.ModelMaker;

import java.util.ArrayList;

public class TrackBuilder {
  /**
   * Working values for the selected piece. update keeps curLen within minLen..maxLen, curLeft
   * within ±maxLeft and curPitch within ±maxPitch. makeBez passes yaw and pitch to libGDX
   * Vector3.rotate, which takes degrees.
   */
  public float curLen = 15;
  public float curLeft = 0;
  public float curPitch = 0;
  public float curBank = 0;
  /**
   * Speed in the internal unit that UnitConverter.toMPH and toKPH convert from for display. update
   * clamps it to minSpeed..maxSpeed for the current segment type.
   */
  public float curSpeed = 4;
  /**
   * Acceleration in the internal unit that UnitConverter.toGs converts from for display. The
   * manual dialog converts typed Gs back with UnitConverter.toMpspf.
   */
  public float curAcceleration = 1;
  /**
   * Multiplier on drag sensitivity, recomputed by drawHud from the camera's distance to the curve
   * end, so farther curves change faster under the same mouse movement.
   */
  public float trackEditFactor = 1;

  /**
   * update copies this into curBezier.bankStart every frame. For standard pieces makeBez then
   * replaces bankStart with the banking at the end of the previous curve, so this value only
   * survives when the Bezier is not rebuilt.
   */
  public float startingBank = 0;

  /**
   * When relative banking is on, drawHud labels the smooth/linear button "DISABLED" regardless of
   * currentSmoothBanking.
   */
  public boolean currentSmoothBanking = true;
  public boolean currentRelativeBanking = false;

  /**
   * Both inversion flags are set by drawHud from the projected geometry so that dragging matches
   * the on-screen direction of the curve. update flips the sign of the length, yaw and bank drags
   * with them.
   */
  public boolean invertLenControl = false;
  public boolean invertYawControl = false;

  /**
   * Set whenever curLen changes or a length is typed. After its next rebuild, update calls
   * SpecialTrackMaker.makeBezierForItsType with the new length and then clears the flag.
   */
  public boolean makeBezWithLen = true;

  /**
   * Active limits, copied in update from the per-type constants below. For NORMAL segments no
   * branch matches, so the limits of the last non-normal type stay in force.
   */
  public float maxSpeed = 0;
  public float minSpeed = 0;
  public float maxAccel = 0;
  public float minAccel = 0;

  public TrackCurve.SegmentType curSegType = TrackCurve.SegmentType.CHAIN;

  /**
   * The Bezier being edited. makePiece installs it as the selected curve's bezier, and selectPiece
   * and removePiece point it at the newly selected curve's bezier.
   */
  public Bezier curBezier = new Bezier();

  /**
   * While true, makeBez discards any existing control points and starts from four fresh ones, and
   * update rebuilds without waiting for a change. addPiece and removePiece set it; makePiece and
   * addConnectionPiece clear it.
   */
  public boolean justStarted = true;

  public boolean isShowingAdvancedButtons = false;
  /**
   * Frame countdown for the advanced-options tooltip. It is set to 240 when the panel opens and
   * decremented on each update without a floor. drawHud draws the tooltip only while the value is
   * above zero, fading it over the last 60 counts.
   */
  public int advancedButtonTooltipShow = 0;

  /**
   * Buttons that updatePieceIndices and removePiece show or hide together. Which one is used
   * depends on whether the selected piece is still editable; the advanced list is only shown while
   * isShowingAdvancedButtons is true.
   */
  ArrayList<Button> hideableButtons = new ArrayList<Button>();
  ArrayList<Button> advancedButtons = new ArrayList<Button>();

  /**
   * Frame countdown that blocks the ADD and ATTACH buttons while it is above zero. It is set to 2
   * after a model build or while ModelMaker is busy, and update decrements it on every frame that
   * gets past the dialog and ModelMaker checks, so it goes negative once idle.
   */
  int stepsTillAllowBuild = 0;
  /**
   * changed marks that this frame altered an input. needsUpdate carries that into the rebuild
   * check so the piece is regenerated only when needed.
   */
  boolean changed = true;
  boolean needsUpdate = false;

  /**
   * Per-type limits. LIM speed may be negative (down to -80), while brakes and chains must stay
   * positive.
   */
  public float maxLen = 25;
  public float minLen = 1.25f;
  public float maxLeft = 45;
  public float maxPitch = 45;
  public float maxChainSpeed = 7;
  public float minChainSpeed = 2;
  public float maxLIMSpeed = 80;
  public float minLIMSpeed = -80;
  public float maxBrakeSpeed = 40;
  public float minBrakeSpeed = 2;
  public float maxBlockBrakeSpeed = 40;
  public float minBlockBrakeSpeed = 2;
  public float maxLIMAccel = 0.3f;
  public float minLIMAccel = 0;
  public float maxBrakeDecel = 0.35f;
  public float minBrakeDecel = 0;
  public float maxBlockBrakeDecel = 0.35f;
  public float minBlockBrakeDecel = 0.1f;

  /**
   * Row index into SpecialTrackMaker.specialTrackTypes. Column 0 is the button label and column 1
   * the special type stored on the Bezier; index 0 is what addPiece resets to.
   */
  int specialTrackTypeIndex = 0;

  Track track;

  Button changeLenButton;
  Button changeLeftButton;
  Button changePitchButton;
  Button changeBankButton;
  Button addPieceButton;
  Button removePieceButton;
  Button completeCircuitButton;

  Button selectPreviousPieceButton;
  Button selectNextPieceButton;

  Button toggleAdvancedButton;

  Button changeSegTypeButton;
  Button changeSpecialButton;

  Button changeSmoothBankingButton;
  Button changeRelativeBankingButton;

  Button changeSpeedButton;
  Button changeAccelerationButton;

  /**
   * Builds every HUD button at a fixed spot. The LEN, YAW, PITCH and BANK positions given here are
   * overwritten by drawHud each frame. The speed and acceleration buttons belong to neither
   * visibility list, so only update sets whether they show.
   */
  public TrackBuilder(Track track) {
    this.track = track;

    changeLenButton = new Button("LEN", 10, 178);
    changeLenButton.arrowsType = 1;
    changeLeftButton = new Button("YAW", 148, 178);
    changeLeftButton.arrowsType = 1;
    changePitchButton = new Button("PITCH", 286, 178);
    changePitchButton.arrowsType = 0;
    changeBankButton = new Button("BANK", 424, 178);
    changeBankButton.arrowsType = 1;
    changeLenButton.height = 90;
    changeLenButton.width = 90;
    changeLeftButton.height = 90;
    changeLeftButton.width = 90;
    changePitchButton.height = 90;
    changePitchButton.width = 90;
    changeBankButton.height = 90;
    changeBankButton.width = 90;

    // The ADD, REMOVE and ATTACH buttons are stacked down the right edge, 138 units in from
    // GameClass.hudWidth.
    addPieceButton = new Button("ADD", GameClass.hudWidth - 138, 138);
    removePieceButton = new Button("REMOVE", GameClass.hudWidth - 138, 276);
    completeCircuitButton = new Button("ATTACH", GameClass.hudWidth - 138, 414);

    selectPreviousPieceButton = new Button("<", GameClass.hudWidth - 138 - 190, 100);
    selectNextPieceButton = new Button(">", GameClass.hudWidth - 138 - 90, 100);
    selectPreviousPieceButton.width = 80;
    selectPreviousPieceButton.height = 80;
    selectNextPieceButton.width = 80;
    selectNextPieceButton.height = 80;

    toggleAdvancedButton = new Button("ADVANCED", 10, 10 + 50);
    toggleAdvancedButton.height = 50;
    toggleAdvancedButton.width = 220;
    changeSegTypeButton = new Button("CHAIN", 10, 110);
    changeSegTypeButton.height = 50;
    changeSegTypeButton.width = 150;

    changeSpecialButton = new Button("STANDARD PIECE", 240, 10 + 50);
    changeSpecialButton.height = 50;
    changeSpecialButton.width = 280;

    changeSmoothBankingButton = new Button("SMOOTH", 10, 160);
    changeSmoothBankingButton.height = 50;
    changeSmoothBankingButton.width = 150;

    changeRelativeBankingButton = new Button("ABSOLUTE", 10, 210);
    changeRelativeBankingButton.height = 50;
    changeRelativeBankingButton.width = 150;

    changeSpeedButton = new Button("4.0", 10, 260);
    changeSpeedButton.arrowsType = 2;
    changeSpeedButton.height = 50;
    changeSpeedButton.width = 150;

    changeAccelerationButton = new Button("1.0", 10, 310);
    changeAccelerationButton.arrowsType = 2;
    changeAccelerationButton.height = 50;
    changeAccelerationButton.width = 150;

    hideableButtons.add(changeLenButton);
    hideableButtons.add(changeLeftButton);
    hideableButtons.add(changePitchButton);
    hideableButtons.add(changeBankButton);
    hideableButtons.add(addPieceButton);
    hideableButtons.add(toggleAdvancedButton);

    advancedButtons.add(changeSegTypeButton);
    advancedButtons.add(changeSmoothBankingButton);
    advancedButtons.add(changeRelativeBankingButton);
    advancedButtons.add(changeSpecialButton);

    // The advanced buttons start hidden to agree with isShowingAdvancedButtons being false.
    // Toggling then flips them all in step.
    changeSegTypeButton.visible = false;
    changeSpecialButton.visible = false;
    changeSmoothBankingButton.visible = false;
    changeRelativeBankingButton.visible = false;
    
    // Fills in the speed and acceleration labels from the default curSpeed of 4 and
    // curAcceleration of 1.
    updateButtonTexts();
  }

  /**
   * The speed label uses miles or kilometres per hour according to the user preference;
   * acceleration is always shown in Gs.
   */
  public void updateButtonTexts() {
    changeSpeedButton.text = Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(curSpeed) : UnitConverter.toKPH(curSpeed), 5);
    changeAccelerationButton.text = Mx.round(UnitConverter.toGs(curAcceleration), 5);
  }

  /**
   * Runs each frame before the HUD is drawn. It computes trackEditFactor and the drag-inversion
   * flags, places the four edit buttons around the curve end, draws value and section labels, and
   * decides whether REMOVE and ATTACH are shown.
   */
  public void drawHud() {
    // -100, -100 is the same marker that the checks below compare projected points against. It
    // stands for "no end point" when curBezier has no cached points.
    Vector3 endOnScreen = new Vector3(-100, -100, 0);
    if (curBezier != null && curBezier.cachedPoints.size() > 0) {
      endOnScreen = GameClass.g.projectPoint(curBezier.cachedPoints.get(curBezier.cachedPoints.size() - 1));
    }
    // With bx and by at -1000, the four edit buttons are laid out far off the HUD. That happens
    // unless the end point was projected, no dialog is open, ModelMaker is idle and the selected
    // curve is editable.
    float bx = -1000;
    float by = -1000;
    if (endOnScreen.x != -100 && endOnScreen.y != -100 && !Dialog.isOpen() && ModelMaker.isIdle() && (track == null || track.curves.size() < track.selectedTrackIndex ||
                                                               track.curves.get(track.selectedTrackIndex).canBeEdited)) {
      bx = endOnScreen.x;
      by = endOnScreen.y;
    }

    // get factor
    {
      // At least two cached points are required because the code reads indices 0, 1 and size-2.
      if (curBezier != null && curBezier.cachedPoints.size() > 1) {
        Vector3 lastPoint = curBezier.cachedPoints.get(curBezier.cachedPoints.size() - 1).cpy();
        // Factor is distance^0.666 / 400 + 0.1. For example, a camera 1000 units from the curve
        // end gives about 99.5 / 400 + 0.1 ≈ 0.35, and a camera at the end gives 0.1.
        trackEditFactor = (float) Math.pow(lastPoint.sub(GameClass.cam.position).len(), 0.666) / 400 + 0.1f;

        Vector3 pointMiddle = GameClass.g
            .projectPoint(curBezier.cachedPoints.get(0));
        Vector3 pointLeft = GameClass.g
            .projectPoint(curBezier.cachedPoints.get(1));

        // Ground-level (y = 0) projections beneath the first two points give the on-screen sense
        // of the curve's heading. When the second lies below the first in screen y, yaw and bank
        // drags are inverted.
        Vector3 botPointMiddle = GameClass.g
            .projectPoint(
                VPool.get(curBezier.cachedPoints.get(0).x, 0, curBezier.cachedPoints.get(0).z));
        Vector3 botPointLeft = GameClass.g.projectPoint(
            VPool.get(curBezier.cachedPoints.get(1).x, 0, curBezier.cachedPoints.get(1).z));
        Vector3 pointRight = GameClass.g
            .projectPoint(curBezier.cachedPoints.get(curBezier.cachedPoints.size() - 2));

        // The flags are refreshed only while no mouse button is held, so a drag in progress never
        // flips direction halfway. A -100 x marker on either projected point also skips the
        // refresh.
        if (!(pointMiddle.x == -100 || pointLeft.x == -100) && !GameClass.isAnyMouseDown) {
          invertYawControl = botPointLeft.y < botPointMiddle.y;
          invertLenControl = pointRight.x < pointMiddle.x;
        }
      } else {
        trackEditFactor = 1;
      }
    }

    // The length button sits 100 units off the end point in y, with pitch 100 units the other way,
    // yaw 100 to the left and bank 100 to the right. Each is centred by subtracting half its
    // width.
    changeLenButton.x = (int) (bx - changeLenButton.width / 2);
    changeLenButton.y = (int) (by - 100 + changeLenButton.height / 2);

    // Special pieces only take a length, so yaw, pitch and bank are moved to x = -500 instead of
    // being laid out.
    if (curBezier.specialType != null){
      changeLeftButton.x = -500;
      changePitchButton.x = -500;
      changeBankButton.x = -500;
    } else {
      changeLeftButton.x = (int) (bx - 100 - changeLeftButton.width / 2);
      changeLeftButton.y = (int) (by + changeLeftButton.height / 2);
      changePitchButton.x = (int) (bx - changePitchButton.width / 2);
      changePitchButton.y = (int) (by + 100 + changePitchButton.height / 2);
      changeBankButton.x = (int) (bx + 100 - changeBankButton.width / 2);
      changeBankButton.y = (int) (by + changeBankButton.height / 2);
    }

    // Each current value is drawn centred on its button, 12 units beyond the button's height from
    // its y coordinate.
    if (changeLenButton.visible) {
      GameClass.g.drawTextCentered(GameClass.fontSmall, Mx.round(curLen, 5),
                                   changeLenButton.x + changeLenButton.width / 2, changeLenButton.y - changeLenButton.height - 12, Color.WHITE);
    }
    if (changeLeftButton.visible) {
      GameClass.g.drawTextCentered(GameClass.fontSmall, Mx.round(curLeft, 5),
                                   changeLeftButton.x + changeLeftButton.width / 2, changeLeftButton.y - changeLeftButton.height - 12, Color.WHITE);
    }
    if (changePitchButton.visible) {
      GameClass.g.drawTextCentered(GameClass.fontSmall, Mx.round(curPitch, 5),
                                   changePitchButton.x + changePitchButton.width / 2, changePitchButton.y - changePitchButton.height - 12, Color.WHITE);
    }
    if (changeBankButton.visible) {
      GameClass.g.drawTextCentered(GameClass.fontSmall, Mx.round(curBank, 5),
                                   changeBankButton.x + changeBankButton.width / 2, changeBankButton.y - changeBankButton.height - 12, Color.WHITE);
    }
    if (changeSpeedButton.visible) {
      GameClass.fontSmall.draw(GameClass.spriteBatch,
                               "SPEED (" + (PreferencesManager.getIsImperialUnits() ? "MPH)" : "KM/H)"), changeSpeedButton.x + changeSpeedButton.width + 5,
                               changeSpeedButton.y - 15);
    }
    if (changeAccelerationButton.visible) {
      GameClass.fontSmall.draw(GameClass.spriteBatch,
                               curSegType == TrackCurve.SegmentType.LIM ? "ACCELERATION (Gs)" : "DECELERATION (Gs)", changeAccelerationButton.x + changeAccelerationButton.width + 5,
                               changeAccelerationButton.y - 15);
    }

    // REMOVE appears once the tutorial (if enabled) reaches state 15, and only while the
    // previous-piece button is visible. There must also be a piece past index 1 or more than two
    // curves, matching the early returns in removePiece.
    removePieceButton.visible = (!Tutorial.isEnabled || Tutorial.state >= 15) && ((track.selectedTrackIndex > 1 || track.curves.size() > 2) && selectPreviousPieceButton.visible);
    // ATTACH appears when the length button is visible, there are more than two curves, and the
    // selected curve starts within 50 units of the start of the next curve. The next index wraps
    // with %, so with 5 curves and index 4 it compares against curve 0.
    completeCircuitButton.visible = ((!Tutorial.isEnabled || Tutorial.state >= 13) && (changeLenButton.visible && track.curves.size() > 2 &&
        track.curves.get(track.selectedTrackIndex).bezier.pos(0).sub(track.curves.get((track.selectedTrackIndex + 1) % track.curves.size()).bezier.pos(0)).len() < 50));

    // The smooth button's text is rewritten every frame here because relative banking overrides
    // it. That is also why the label beside it is blanked below when relative banking is on.
    if (currentRelativeBanking) {
      changeSmoothBankingButton.text = "DISABLED";
    } else {
      changeSmoothBankingButton.text = currentSmoothBanking ? "SMOOTH" : "LINEAR";
    }

    if (changeRelativeBankingButton.visible) {
      GameClass.fontSmall.draw(GameClass.spriteBatch,
                               "BANKING", changeRelativeBankingButton.x + changeRelativeBankingButton.width + 5,
                               changeRelativeBankingButton.y - 15);

      GameClass.fontSmall.draw(GameClass.spriteBatch,
                               currentRelativeBanking ? "" : "BANKING", changeSmoothBankingButton.x + changeSmoothBankingButton.width + 5,
                               changeSmoothBankingButton.y - 15);
      GameClass.fontSmall.draw(GameClass.spriteBatch,
                               "SEGMENT TYPE", changeSegTypeButton.x + changeSegTypeButton.width + 5,
                               changeSegTypeButton.y - 15);
      
      // Alpha is min(count, 60) / 60. A count of 240 draws fully opaque and 30 draws at half. The
      // colour is reset to opaque white afterwards so later text from fontSmall is not faded.
      if (advancedButtonTooltipShow > 0){
        GameClass.fontSmall.setColor(1,1,1,Math.min(advancedButtonTooltipShow, 60)/60f);
        GameClass.fontSmall.draw(GameClass.spriteBatch,
                "-Use relative for loops", changeRelativeBankingButton.x + changeRelativeBankingButton.width + 130,
                changeRelativeBankingButton.y - 15);
        GameClass.fontSmall.draw(GameClass.spriteBatch,
                "", changeSmoothBankingButton.x + changeSmoothBankingButton.width + 130,
                changeSmoothBankingButton.y - 15);
        GameClass.fontSmall.setColor(1,1,1,1);
      }
    }
  }

  /**
   * Per-frame input and rebuild step. The order is: visibility of speed and acceleration, key
   * shortcuts, per-type limits and clamping, then at most one value edit or button action. After
   * that it detects changes, syncs the bank fields and, unless throttled, rebuilds the selected
   * piece.
   */
  public void update() {
    if (Dialog.isOpen()) return;
    // While ModelMaker is busy, input is ignored and building stays blocked for two more idle
    // frames after it finishes.
    if (!ModelMaker.isIdle()) {
      stepsTillAllowBuild = 2;
      return;
    }

    // Speed applies only to chain, brake, block-brake and LIM segments, and acceleration to all
    // but chain. Both need the advanced panel open and ADD visible, which updatePieceIndices hides
    // for locked pieces.
    changeSpeedButton.visible = addPieceButton.visible && isShowingAdvancedButtons && (curSegType == TrackCurve.SegmentType.CHAIN ||
                                                                                       curSegType == TrackCurve.SegmentType.BRAKE ||
                                                                                       curSegType == TrackCurve.SegmentType.BLOCKBRAKE ||
                                                                                       curSegType == TrackCurve.SegmentType.LIM);
    changeAccelerationButton.visible = addPieceButton.visible && isShowingAdvancedButtons &&
                                       (curSegType == TrackCurve.SegmentType.BRAKE || curSegType == TrackCurve.SegmentType.LIM ||
                                        curSegType == TrackCurve.SegmentType.BLOCKBRAKE);

    advancedButtonTooltipShow --;

    if (Gdx.input.isKeyJustPressed(Input.Keys.DPAD_RIGHT)) {
      selectNextPiece();
    }
    if (Gdx.input.isKeyJustPressed(Input.Keys.DPAD_LEFT)) {
      selectPrevPiece();
    }

    if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {
      addConnectionPiece();
    }

    // Drag scale for length, yaw, pitch, speed and acceleration; bank drag does not use it.
    float mul = 0.6f * trackEditFactor;

    // Snapshot used below to tell whether this frame changed the shape values.
    float oldLeft = this.curLeft;
    float oldLen = this.curLen;
    float oldPitch = this.curPitch;
    float oldBank = this.curBank;

    // Switching segment type changes the limits, and the clamps right after snap the old values
    // into range. For example, a LIM speed of 30 becomes 7 on the next frame after switching to
    // CHAIN.
    if (curSegType == TrackCurve.SegmentType.CHAIN) {
      maxSpeed = maxChainSpeed;
      minSpeed = minChainSpeed;
    } else if (curSegType == TrackCurve.SegmentType.LIM) {
      maxSpeed = maxLIMSpeed;
      minSpeed = minLIMSpeed;
      maxAccel = maxLIMAccel;
      minAccel = minLIMAccel;
    } else if (curSegType == TrackCurve.SegmentType.BRAKE) {
      maxSpeed = maxBrakeSpeed;
      minSpeed = minBrakeSpeed;
      maxAccel = maxBrakeDecel;
      minAccel = minBrakeDecel;
    } else if (curSegType == TrackCurve.SegmentType.BLOCKBRAKE) {
      maxSpeed = maxBlockBrakeSpeed;
      minSpeed = minBlockBrakeSpeed;
      maxAccel = maxBlockBrakeDecel;
      minAccel = minBlockBrakeDecel;
    }
    if (curSpeed < minSpeed) {
      curSpeed = minSpeed;
      changeSpeedButton.text = Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(curSpeed) : UnitConverter.toKPH(curSpeed), 5);
    }
    if (curSpeed > maxSpeed) {
      curSpeed = maxSpeed;
      changeSpeedButton.text = Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(curSpeed) : UnitConverter.toKPH(curSpeed), 5);
    }
    if (curAcceleration < minAccel) {
      curAcceleration = minAccel;
      changeAccelerationButton.text = Mx.round(UnitConverter.toGs(curAcceleration), 5);
    }
    if (curAcceleration > maxAccel) {
      curAcceleration = maxAccel;
      changeAccelerationButton.text = Mx.round(UnitConverter.toGs(curAcceleration), 5);
    }

    // Keys form one else-if chain, so only one shortcut acts per frame. Each held key moves its
    // value 0.37 per frame (bank 2.96). Only length is clamped on this path, and SPACE adds a
    // piece without the stepsTillAllowBuild wait that the ADD button honours.
    if (Gdx.input.isKeyPressed(Input.Keys.LEFT_BRACKET)) {
      this.curLeft -= 0.37f;
    } else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT_BRACKET)) {
      this.curLeft += 0.37f;
    } else if (Gdx.input.isKeyPressed(Input.Keys.MINUS)) {
      this.curLen -= 0.37f;
      if (this.curLen < minLen) this.curLen = minLen;
    } else if (Gdx.input.isKeyPressed(Input.Keys.EQUALS)) {
      this.curLen += 0.37f;
      if (this.curLen > maxLen) this.curLen = maxLen;
    } else if (Gdx.input.isKeyPressed(Input.Keys.SEMICOLON)) {
      this.curPitch -= 0.37f;
    } else if (Gdx.input.isKeyPressed(Input.Keys.APOSTROPHE)) {
      this.curPitch += 0.37f;
    } else if (Gdx.input.isKeyPressed(Input.Keys.COMMA)) {
      this.curBank -= 2.96f;
    } else if (Gdx.input.isKeyPressed(Input.Keys.PERIOD)) {
      this.curBank += 2.96f;
    } else if (Gdx.input.isKeyJustPressed(Input.Keys.SPACE)) {
      addPiece();
    } else {
      // Mouse handling also takes only the first pressed button in this order. The held button's
      // mouseClickIndex selects which pointer's movement in GameClass.mouseDir drives the value.
      if (changeLenButton.mouseClickIndex != -1) {
        // A double click on LEN restores the default length of 15.
        if (changeLenButton.doubleClicked) {
          this.curLen = 15;
        }
        // Movement during the first four steps after a click is ignored, so a tap or double click
        // does not also shift the value.
        if (changeLenButton.stepsSinceLastClick > 4) {
          // Length moves 0.6 × trackEditFactor × 0.24 per unit of horizontal drag. For example, a
          // 10-unit drag at factor 1 adds 1.44.
          this.curLen += GameClass.mouseDir[changeLenButton.mouseClickIndex].x * mul * 0.24f * (!invertLenControl ? 1 : -1);
        }

        if (this.curLen < minLen) this.curLen = minLen;
        if (this.curLen > maxLen) this.curLen = maxLen;

        // A long press opens the typed-entry dialog. Clearing canBeLongPressed makes it fire once
        // per hold.
        if (changeLenButton.isLongPressed) {
          changeLenButton.isLongPressed = false;
          changeLenButton.canBeLongPressed = false;
          makeDialogForManualInput(0);
        }
      } else if (changeLeftButton.mouseClickIndex != -1) {
        if (changeLeftButton.doubleClicked) {
          this.curLeft = 0;
        }

        if (changeLeftButton.stepsSinceLastClick > 4) {
          // Yaw moves 0.6 × trackEditFactor per unit of horizontal drag, for example 6 degrees for
          // a 10-unit drag at factor 1.
          this.curLeft += GameClass.mouseDir[changeLeftButton.mouseClickIndex].x * mul * (!invertYawControl ? 1 : -1);
        }

        if (this.curLeft < -maxLeft) this.curLeft = -maxLeft;
        if (this.curLeft > maxLeft) this.curLeft = maxLeft;

        if (changeLeftButton.isLongPressed) {
          changeLeftButton.isLongPressed = false;
          changeLeftButton.canBeLongPressed = false;
          makeDialogForManualInput(1);
        }
      } else if (changePitchButton.mouseClickIndex != -1) {
        if (changePitchButton.doubleClicked) {
          this.curPitch = 0;
        }
        if (changePitchButton.stepsSinceLastClick > 4) {
          // Pitch follows vertical drag and subtracts it, so pitch rises as mouseDir.y falls.
          this.curPitch -= GameClass.mouseDir[changePitchButton.mouseClickIndex].y * mul;
        }

        if (this.curPitch < -maxPitch) this.curPitch = -maxPitch;
        if (this.curPitch > maxPitch) this.curPitch = maxPitch;

        if (changePitchButton.isLongPressed) {
          changePitchButton.isLongPressed = false;
          changePitchButton.canBeLongPressed = false;
          makeDialogForManualInput(2);
        }
      } else if (changeSpeedButton.mouseClickIndex != -1) {
        // A double click sets speed to 0, which the clamp below immediately lifts to minSpeed, for
        // example 2 on a chain. The new speed is also written straight into the selected curve, so
        // no shape rebuild is needed for it to apply.
        if (changeSpeedButton.doubleClicked) {
          this.curSpeed = 0;
        }
        if (changeSpeedButton.stepsSinceLastClick > 4) {
          curSpeed += GameClass.mouseDir[changeSpeedButton.mouseClickIndex].x * mul * 0.5f;
        }

        if (this.curSpeed < minSpeed) this.curSpeed = minSpeed;
        if (this.curSpeed > maxSpeed) this.curSpeed = maxSpeed;
        track.curves.get(track.selectedTrackIndex).speed = curSpeed;

        changeSpeedButton.text = Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(curSpeed) : UnitConverter.toKPH(curSpeed), 5);

        if (changeSpeedButton.isLongPressed) {
          changeSpeedButton.isLongPressed = false;
          changeSpeedButton.canBeLongPressed = false;
          makeDialogForManualInput(4);
        }
      } else if (changeAccelerationButton.mouseClickIndex != -1) {
        if (changeAccelerationButton.doubleClicked) {
          this.curAcceleration = 0;
        }
        if (changeAccelerationButton.stepsSinceLastClick > 4) {
          // Acceleration uses a fine step of 0.01 × mul per drag unit. It is clamped and written
          // to the selected curve the same way as speed.
          curAcceleration += GameClass.mouseDir[changeAccelerationButton.mouseClickIndex].x * mul * 0.01f;
        }

        if (this.curAcceleration < minAccel) this.curAcceleration = minAccel;
        if (this.curAcceleration > maxAccel) this.curAcceleration = maxAccel;
        track.curves.get(track.selectedTrackIndex).accel = curAcceleration;
        changeAccelerationButton.text = Mx.round(UnitConverter.toGs(curAcceleration), 5);

        if (changeAccelerationButton.isLongPressed) {
          changeAccelerationButton.isLongPressed = false;
          changeAccelerationButton.canBeLongPressed = false;
          makeDialogForManualInput(5);
        }
      } else if (changeBankButton.mouseClickIndex != -1) {
        // A double click cycles bank 0 → 180 → -180. Any other value, including -180, goes back to
        // 0.
        if (changeBankButton.doubleClicked) {
          if (this.curBank == 0) {
            this.curBank = 180;
          } else if (this.curBank == 180) {
            this.curBank = -180;
          } else {
            this.curBank = 0;
          }
        }
        // Bank drag uses a fixed 0.3 per unit without trackEditFactor and is not clamped, so any
        // angle can be reached.
        if (changeBankButton.stepsSinceLastClick > 4) {
          this.curBank += GameClass.mouseDir[changeBankButton.mouseClickIndex].x * 0.3f * (!invertYawControl ? 1 : -1);
        }

        if (changeBankButton.isLongPressed) {
          changeBankButton.isLongPressed = false;
          changeBankButton.canBeLongPressed = false;
          makeDialogForManualInput(3);
        }
      } else if (selectPreviousPieceButton.mouseClickIndex != -1) {
        // The one-shot buttons clear their click index so each press acts exactly once.
        selectPreviousPieceButton.mouseClickIndex = -1;
        selectPrevPiece();
      } else if (selectNextPieceButton.mouseClickIndex != -1) {
        selectNextPieceButton.mouseClickIndex = -1;
        selectNextPiece();
      } else if (addPieceButton.mouseClickIndex != -1) {
        addPieceButton.mouseClickIndex = -1;
        // ADD is ignored until stepsTillAllowBuild has run down, so a press right after a model
        // build does not stack another piece.
        if (stepsTillAllowBuild <= 0) {
          addPiece();
        }
      } else if (removePieceButton.mouseClickIndex != -1) {
        removePieceButton.mouseClickIndex = -1;
        removePiece();
      } else if (completeCircuitButton.mouseClickIndex != -1) {
        completeCircuitButton.mouseClickIndex = -1;
        if (stepsTillAllowBuild <= 0) {
          addConnectionPiece();
        }
      } else {
        // ADVANCED
        if (toggleAdvancedButton.mouseClickIndex != -1) {
          toggleAdvancedButton.mouseClickIndex = -1;
          changeSegTypeButton.visible = !changeSegTypeButton.visible;
          changeSpecialButton.visible = !changeSpecialButton.visible;
          changeRelativeBankingButton.visible = !changeRelativeBankingButton.visible;
          changeSmoothBankingButton.visible = !changeSmoothBankingButton.visible;
          isShowingAdvancedButtons = !isShowingAdvancedButtons;
          if (isShowingAdvancedButtons){
            this.advancedButtonTooltipShow = 240;
          }
        } else if (changeSegTypeButton.mouseClickIndex != -1) {
          changeSegTypeButton.mouseClickIndex = -1;
          changed = true;
          // Cycles NORMAL → CHAIN → BRAKE → BLOCKBRAKE → LIM → NORMAL, with labels that must match
          // those in setCurValuesToTrackPieceStoreValues. The new type is stored on the selected
          // curve at once.
          switch (curSegType) {
            case NORMAL:
              curSegType = TrackCurve.SegmentType.CHAIN;
              changeSegTypeButton.text = "CHAIN";
              break;
            case CHAIN:
              curSegType = TrackCurve.SegmentType.BRAKE;
              changeSegTypeButton.text = "BRAKE";
              break;
            case BRAKE:
              curSegType = TrackCurve.SegmentType.BLOCKBRAKE;
              changeSegTypeButton.text = "BLK BRAKE";
              break;
            case BLOCKBRAKE:
              curSegType = TrackCurve.SegmentType.LIM;
              changeSegTypeButton.text = "LIM";
              break;
            case LIM:
              curSegType = TrackCurve.SegmentType.NORMAL;
              changeSegTypeButton.text = "NORMAL";
              break;
          }
          track.curves.get(track.selectedTrackIndex).segmentType = curSegType;
        } else if (changeSpecialButton.mouseClickIndex != -1) {
          changeSpecialButton.mouseClickIndex = -1;
          changed = true;
          // Steps to the next special shape and wraps to 0 past the end of the table. The index is
          // stored on curBezier.owner so setCurValuesToTrackPieceStoreValues can restore it, which
          // requires makePiece to have set owner. The Bezier is then reshaped for the current
          // length.
          specialTrackTypeIndex ++;
          if (specialTrackTypeIndex >=SpecialTrackMaker.specialTrackTypes.length) specialTrackTypeIndex = 0;
          changeSpecialButton.text = SpecialTrackMaker.specialTrackTypes[specialTrackTypeIndex][0];
          curBezier.specialType = SpecialTrackMaker.specialTrackTypes[specialTrackTypeIndex][1];
          curBezier.owner.curSpecialType = specialTrackTypeIndex;
          SpecialTrackMaker.makeBezierForItsType(this.curLen);
        } else if (changeSmoothBankingButton.mouseClickIndex != -1) {
          changeSmoothBankingButton.mouseClickIndex = -1;
          changed = true;
          if (currentSmoothBanking) {
            currentSmoothBanking = false;
            changeSmoothBankingButton.text = "LINEAR";
          } else {
            currentSmoothBanking = true;
            changeSmoothBankingButton.text = "SMOOTH";
          }
        } else if (changeRelativeBankingButton.mouseClickIndex != -1) {
          changeRelativeBankingButton.mouseClickIndex = -1;
          changed = true;
          if (currentRelativeBanking) {
            currentRelativeBanking = false;
            changeRelativeBankingButton.text = "ABSOLUTE";
          } else {
            currentRelativeBanking = true;
            changeRelativeBankingButton.text = "RELATIVE";
          }
        }
      }
    }

    // Change occurs if any change.
    changed = changed || this.curLen != oldLen || this.curLeft != oldLeft || this.curBank != oldBank || this.curPitch != oldPitch;

    // makeBezWithLen is raised only for length changes; yaw, pitch and bank changes are handled
    // through makeBez alone.
    if (this.curLen != oldLen) makeBezWithLen = true;

    if (changed) needsUpdate = true;

    // Special pieces keep the end bank their shape sets; only standard pieces take curBank as the
    // end bank.
    curBezier.bankStart = startingBank;
    if (curBezier.specialType == null) {
      curBezier.bankEnd = this.curBank;
    }

    // Skips rebuilding unless the piece is new, something changed, or the countdown is exactly
    // zero, which forces one rebuild as it passes. A skipped frame still counts the timer down and
    // drops the changed flag.
    if (!justStarted && (!needsUpdate || (GameClass.isMobile && GameClass.step % 1 != 0)) && stepsTillAllowBuild != 0) {
      stepsTillAllowBuild--;
      changed = false;
      return;
    }

    // Locked pieces are never regenerated here. Editable ones are rebuilt without a model. Only
    // standard pieces get a fresh Bezier from the values; special pieces are refreshed and then
    // reshaped for the length.
    if (track.curves.get(track.selectedTrackIndex).canBeEdited) {
      makePiece(false,true, (curBezier.specialType == null));

      if (makeBezWithLen){
        SpecialTrackMaker.makeBezierForItsType(this.curLen);
      }
      makeBezWithLen = false;
    }

    needsUpdate = false;

    stepsTillAllowBuild--;
    changed = false;
  }

  /**
   * Opens a typed-entry dialog for one value: 0 length, 1 yaw, 2 pitch, 3 bank, 4 speed, 5
   * acceleration. In each, dialog button 0 accepts and 1 cancels. Text that does not parse, or a
   * value out of range, replaces the dialog's message and keeps it open. An accepted value sets
   * changed so the next update rebuilds the piece.
   */
  public void makeDialogForManualInput(int button) {
    switch (button) {
      case 0:
        new Dialog(600, 200,
                   "LENGTH",
                   new String[]{"TYPE IN THE NEW LENGTH"},
                   new String[]{"ACCEPT", "CANCEL"}, "Type here:") {
          @Override
          public void buttonClicked(int button) {
            switch (button) {
              case 0:
                // NaN marks "nothing parsed". A failed parse leaves it set, so the range check and
                // assignment are skipped.
                float newLen = Float.NaN;
                try {
                  newLen = Float.parseFloat(textField.getText());
                } catch (Exception e) {
                  text[0] = "NOT A VALID NUMBER!";
                }
                if (!Float.isNaN(newLen)) {
                  if (newLen < minLen || newLen > maxLen) {
                    text[0] = "MUST BE BETWEEN " + minLen + " AND " + maxLen;
                  } else {
                    curLen = newLen;
                    // A typed length also raises makeBezWithLen so special shapes are reshaped for
                    // it.
                    makeBezWithLen = true;
                    changed = true;
                    close();
                  }
                }
                break;
              case 1:
                close();
                break;
            }
          }
        }.addToDialogStack();
        break;
      case 1:
        new Dialog(600, 200,
                   "YAW",
                   new String[]{"TYPE IN THE NEW YAW"},
                   new String[]{"ACCEPT", "CANCEL"}, "Type here:") {
          @Override
          public void buttonClicked(int button) {
            switch (button) {
              case 0:
                float newValue = Float.NaN;
                try {
                  newValue = Float.parseFloat(textField.getText());
                } catch (Exception e) {
                  text[0] = "NOT A VALID NUMBER!";
                }
                if (!Float.isNaN(newValue)) {
                  if (newValue < -maxLeft || newValue > maxLeft) {
                    text[0] = "MUST BE BETWEEN -" + maxLeft + " AND " + maxLeft;
                  } else {
                    curLeft = newValue;
                    changed = true;
                    close();
                  }
                }
                break;
              case 1:
                close();
                break;
            }
          }
        }.addToDialogStack();
        break;
      case 2:
        new Dialog(600, 200,
                   "PITCH",
                   new String[]{"TYPE IN THE NEW PITCH"},
                   new String[]{"ACCEPT", "CANCEL"}, "Type here:") {
          @Override
          public void buttonClicked(int button) {
            switch (button) {
              case 0:
                float newValue = Float.NaN;
                try {
                  newValue = Float.parseFloat(textField.getText());
                } catch (Exception e) {
                  text[0] = "NOT A VALID NUMBER!";
                }
                if (!Float.isNaN(newValue)) {
                  if (newValue < -maxPitch || newValue > maxPitch) {
                    text[0] = "MUST BE BETWEEN -" + maxPitch + " AND " + maxPitch;
                  } else {
                    curPitch = newValue;
                    changed = true;
                    close();
                  }
                }
                break;
              case 1:
                close();
                break;
            }
          }
        }.addToDialogStack();
        break;
      case 3:
        new Dialog(600, 200,
                   "BANKING",
                   new String[]{"TYPE IN THE NEW BANKING"},
                   new String[]{"ACCEPT", "CANCEL"}, "Type here:") {
          @Override
          public void buttonClicked(int button) {
            switch (button) {
              case 0:
                float newValue = Float.NaN;
                try {
                  newValue = Float.parseFloat(textField.getText());
                } catch (Exception e) {
                  text[0] = "NOT A VALID NUMBER!";
                }
                if (!Float.isNaN(newValue)) {
                  // Bank has no range check, matching the unclamped bank drag.
                  curBank = newValue;
                  changed = true;
                  close();
                }
                break;
              case 1:
                close();
                break;
            }
          }
        }.addToDialogStack();
        break;
      case 4:
        new Dialog(600, 200,
                   "SPEED",
                   new String[]{"TYPE IN THE NEW SPEED (" + (PreferencesManager.getIsImperialUnits() ? "MPH)" : "KM/H)")},
                   new String[]{"ACCEPT", "CANCEL"}, "Type here:") {
          @Override
          public void buttonClicked(int button) {
            switch (button) {
              case 0:

                // -1 marks "nothing parsed". The typed figure is converted from mph or km/h into
                // the internal unit before the check, and the error message converts the limits
                // back into the same display unit.
                float newSpeed = -1;
                try {
                  if (PreferencesManager.getIsImperialUnits()) {
                    newSpeed = UnitConverter.toMPS(Float.parseFloat(textField.getText()));
                  } else {
                    newSpeed = UnitConverter.toMPSFromKMPH(Float.parseFloat(textField.getText()));
                  }
                } catch (Exception e) {
                  text[0] = "NOT A VALID NUMBER!";
                }
                if (newSpeed != -1) {
                  if (newSpeed < minSpeed || newSpeed > maxSpeed) {
                    text[0] = "MUST BE BETWEEN " + Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(minSpeed) : UnitConverter.toKPH(minSpeed), 5) +
                              " AND " + Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(maxSpeed) : UnitConverter.toKPH(maxSpeed), 5);
                  } else {
                    curSpeed = newSpeed;
                    changed = true;
                    changeSpeedButton.text = Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(curSpeed) : UnitConverter.toKPH(curSpeed), 5);
                    close();
                  }
                }
                break;
              case 1:
                close();
                break;
            }
          }
        }.addToDialogStack();
       break;
      case 5:
        new Dialog(600, 200,
                   "ACCELERATION",
                   new String[]{"TYPE IN THE NEW ACCELERATION (Gs)"},
                   new String[]{"ACCEPT", "CANCEL"}, "Type here:") {
          @Override
          public void buttonClicked(int button) {
            switch (button) {
              case 0:

                float newAccel = -1;
                try {
                  // The typed figure is in Gs and converted to the internal unit. The limits in
                  // the message are converted back with toGs.
                  newAccel = UnitConverter.toMpspf(Float.parseFloat(textField.getText()));
                } catch (Exception e) {
                  text[0] = "NOT A VALID NUMBER!";
                }
                if (newAccel != -1) {
                  if (newAccel < minAccel || newAccel > maxAccel) {
                    text[0] = "MUST BE BETWEEN " + UnitConverter.toGs(minAccel) +
                              " AND " + UnitConverter.toGs(maxAccel);
                  } else {
                    curAcceleration = newAccel;
                    changed = true;
                    changeAccelerationButton.text = Mx.round(UnitConverter.toGs(curAcceleration), 5);
                    close();
                  }
                }
                break;
              case 1:
                close();
                break;
            }
          }
        }.addToDialogStack();
        break;
    }
  }

  /**
   * Short form that builds supports and rebuilds the Bezier from the values only for standard
   * pieces.
   */
  public void makePiece(boolean rebuild) {
    makePiece(rebuild, true, curBezier.specialType == null);
  }

  /**
   * Commits the builder's values to the selected curve so they can be restored later by
   * setCurValuesToTrackPieceStoreValues. It then regenerates the shape, links the Bezier and curve
   * both ways, and updates the track. With rebuild set, it also builds supports and the model and
   * blocks building for two frames.
   */
  public void makePiece(boolean rebuild, boolean makeSupports, boolean rebuildBezier) {
    // Circuit-completing pieces keep the Bezier that addConnectionPiece gave them, so nothing is
    // overwritten.
    if (track.curves.get(track.selectedTrackIndex).isCircuitCompleting) return;

    track.curves.get(track.selectedTrackIndex).curBank = curBank;
    track.curves.get(track.selectedTrackIndex).curLeft = curLeft;
    track.curves.get(track.selectedTrackIndex).curLen = curLen;
    track.curves.get(track.selectedTrackIndex).curPitch = curPitch;
    track.curves.get(track.selectedTrackIndex).currentRelativeBanking = currentRelativeBanking;
    track.curves.get(track.selectedTrackIndex).currentSmoothBanking = currentSmoothBanking;
    track.curves.get(track.selectedTrackIndex).speed = curSpeed;
    track.curves.get(track.selectedTrackIndex).accel = curAcceleration;

    if (rebuildBezier) {
      makeBez();
    } else {
      track.curves.get(track.selectedTrackIndex).bezier.update();
    }

    track.curves.get(track.selectedTrackIndex).bezier = curBezier;
    curBezier.owner = track.curves.get(track.selectedTrackIndex);
    track.curves.get(track.selectedTrackIndex).segmentType = curSegType;
    track.curves.get(track.selectedTrackIndex).trackIndex = track.selectedTrackIndex;
    // The offset continues from the end of the previous curve, so the selected index must be at
    // least 1.
    track.curves.get(track.selectedTrackIndex).trackOffset = track.curves.get(track.selectedTrackIndex - 1).trackEndOffset;
    track.update();
    if (rebuild) {
      stepsTillAllowBuild = 2;

      track.makeSupports(makeSupports);
      track.curves.get(track.selectedTrackIndex).makeModel();
    }

    justStarted = false;
  }

  /**
   * When the selected piece is locked, unlocks it instead of deleting it: it is made editable
   * again, its models are dropped, its Bezier is rebuilt from the builder's values and the buttons
   * are restored. Otherwise it deletes the selected piece, except at index 1 or with fewer than
   * three curves, and selects the one before.
   */
  public void removePiece() {
    if (!track.curves.get(track.selectedTrackIndex).canBeEdited) {
      track.curves.get(track.selectedTrackIndex).canBeEdited = true;
      track.curves.get(track.selectedTrackIndex).isCircuitCompleting = false;
      track.curves.get(track.selectedTrackIndex).disposeModels();
      track.curves.get(track.selectedTrackIndex).isConnectedAtEnd = false;

      // makePiece runs with the builder's current values before they are reloaded from the curve
      // on the next line.
      makePiece(false);
      setCurValuesToTrackPieceStoreValues();
      track.makeSupports(false);

      for (Button b : hideableButtons) {
        b.visible = true;
      }
      if (isShowingAdvancedButtons) {
        for (Button b : advancedButtons) {
          b.visible = true;
        }
      }
      return;
    }
    if (track.selectedTrackIndex == 1) return;
    if (track.curves.size() < 3) return;

    // Models are released before the curve leaves the list.
    track.curves.get(track.selectedTrackIndex).disposeModels();
    if (track.curves.get(track.selectedTrackIndex).lowPolyModel != null) {
      track.curves.get(track.selectedTrackIndex).lowPolyModel.dispose();
    }

    track.curves.remove(track.curves.get(track.selectedTrackIndex));

    if (track.selectedTrackIndex == 1) return;

    // Steps the selection back to the curve before the removed one.
    track.selectedTrackIndex--;
    if (track.selectedTrackIndex == 0) track.selectedTrackIndex = track.curves.size() - 1;
    curBezier = track.curves.get(track.selectedTrackIndex).bezier;

    // justStarted makes the next update rebuild the newly selected piece from scratch.
    justStarted = true;
    updatePieceIndices();
    track.update();
    track.makeSupports(false);

    setCurValuesToTrackPieceStoreValues();
  }

  /**
   * Recomputes for every curve its index, whether it is selected, and whether its ends meet its
   * neighbours, wrapping around the list. A curve whose end meets the next start is locked, as is
   * any circuit-completing curve. The HUD buttons are shown or hidden to match the selected curve.
   */
  public void updatePieceIndices() {
    for (int i = 0; i < track.curves.size(); i++) {
      track.curves.get(i).trackIndex = i;
      track.curves.get(i).isSelected = i == track.selectedTrackIndex;

      int prev = i - 1;
      if (prev < 0) prev = track.curves.size() - 1;

      int next = i + 1;
      if (next >= track.curves.size()) next = 0;

      // Ends count as joined when the squared gap is at most 1. A gap of 0.8 gives 0.64 and joins;
      // 1.2 gives 1.44 and does not. A curve with no control points on either side is never
      // joined.
      track.curves.get(i).isConnectedAtEnd = !(track.curves.get(i).bezier.ctrlPoints.size() == 0 || track.curves.get(next).bezier.ctrlPoints.size() == 0 ||
                                               (track.curves.get(i).bezier.pos(1).sub(track.curves.get(next).bezier.pos(0)).len2() > 1));

      track.curves.get(i).isConnectedAtStart = !(track.curves.get(i).bezier.ctrlPoints.size() == 0 || track.curves.get(prev).bezier.ctrlPoints.size() == 0 ||
                                                 (VPool.cln(track.curves.get(prev).bezier.pos(1)).sub(track.curves.get(i).bezier.pos(0)).len2() > 1));

      if (track.curves.get(i).isConnectedAtEnd) {
        track.curves.get(i).canBeEdited = false;
        if (i == track.selectedTrackIndex) {
          for (Button b : hideableButtons) {
            b.visible = false;
          }
          for (Button b : advancedButtons) {
            b.visible = false;
          }
        }
      } else {
        track.curves.get(i).canBeEdited = true;
        if (i == track.selectedTrackIndex) {
          for (Button b : hideableButtons) {
            b.visible = true;
          }
          if (isShowingAdvancedButtons) {
            for (Button b : advancedButtons) {
              b.visible = true;
            }
          }
        }
      }

      if (track.curves.get(i).isCircuitCompleting) {
        track.curves.get(i).canBeEdited = false;
      }
    }

    // Refreshes the block section count now that links may have changed.
    track.updateBlockSectionCount();
  }

  /**
   * Commits the current piece with its model. If that piece now meets the next one, it only moves
   * the selection on. Otherwise it inserts an empty curve after it and selects it. curLen and
   * curBank carry over to the new piece, while yaw, pitch and special shape are reset.
   */
  public void addPiece() {
    int startingIndex = track.selectedTrackIndex;

    makePiece(true);

    updatePieceIndices();
    // startingIndex is checked because updatePieceIndices has just recomputed links with the
    // committed shape.
    if (track.curves.get(startingIndex).isConnectedAtEnd) {
      selectNextPiece();
      setCurValuesToTrackPieceStoreValues();
      return;
    }

    ArrayList<Vector3> controlPoints = new ArrayList<Vector3>();

    curLeft = 0;
    curPitch = 0;

    specialTrackTypeIndex = 0;
    changeSpecialButton.text = SpecialTrackMaker.specialTrackTypes[specialTrackTypeIndex][0];

    // The new curve starts with no control points, and justStarted makes makeBez build it from the
    // end of the piece just committed.
    track.curves.add(track.selectedTrackIndex + 1, new TrackCurve(track, curBezier = new Bezier(controlPoints)));
    justStarted = true;
    track.selectedTrackIndex++;
    track.curves.get(track.selectedTrackIndex).track = track;

    updatePieceIndices();
  }

  /**
   * Replaces the selected editable piece with a cubic bridge from the end of the previous curve to
   * the start of the next, matching both positions, tangents and banking. It then builds its
   * model, marks it circuit-completing so makePiece and makeBez leave it alone, and moves the
   * selection on.
   */
  public void addConnectionPiece() {
    if (!track.curves.get(track.selectedTrackIndex).canBeEdited) return;

    // get surrounding beziers
    int prevIndex = track.selectedTrackIndex - 1;
    if (prevIndex < 0) prevIndex = track.curves.size() - 1;

    int nextIndex = track.selectedTrackIndex + 1;
    if (nextIndex >= track.curves.size()) nextIndex = 0;

    Bezier beforeBez = track.curves.get(prevIndex).bezier;
    Bezier afterBez = track.curves.get(nextIndex).bezier;

    Vector3 beforeEndPos = beforeBez.ctrlPoints.get(beforeBez.ctrlPoints.size() - 1).cpy();
    Vector3 afterStartPos = afterBez.ctrlPoints.get(0).cpy();

    // Handle length is the gap divided by 2.5. For example, ends 50 units apart give handles of 20
    // along each tangent.
    float segmentLen = VPool.cln2(beforeEndPos).sub(afterStartPos).len() / 2.5f;

    track.curves.get(track.selectedTrackIndex).bezier.bankStart = beforeBez.bankEnd;

    // The starting left normal is the previous curve's last left normal negated, the same
    // convention makeBez uses.
    track.curves.get(track.selectedTrackIndex).bezier.forcedStartingLeftNor =
        beforeBez.leftNormals.get(beforeBez.leftNormals.size() - 1).cpy().scl(-1);

    // The end bank is derived from the next curve's starting orientation so the bridge rolls into
    // it.
    track.curves.get(track.selectedTrackIndex).bezier.bankEnd =
        Bezier.getBanking(afterBez.dir(0), afterBez.leftNor(0), afterBez.nor(0));

    // Set new bezier starting/ending
    track.curves.get(track.selectedTrackIndex).bezier.ctrlPoints.clear();
    track.curves.get(track.selectedTrackIndex).bezier.ctrlPoints.add(beforeEndPos);
    // clamp with equal bounds sets each tangent to exactly segmentLen, giving control points at P0
    // + tangent and P3 - tangent.
    track.curves.get(track.selectedTrackIndex).bezier.ctrlPoints
        .add(beforeEndPos.cpy().add(beforeBez.dir(1).clamp(segmentLen, segmentLen)));
    track.curves.get(track.selectedTrackIndex).bezier.ctrlPoints
        .add(afterStartPos.cpy().sub(afterBez.dir(0).clamp(segmentLen, segmentLen)));
    track.curves.get(track.selectedTrackIndex).bezier.ctrlPoints.add(afterStartPos);
    track.curves.get(track.selectedTrackIndex).bezier.update();

    stepsTillAllowBuild = 2;
    track.makeSupports(true);
    track.curves.get(track.selectedTrackIndex).makeModel();
    track.curves.get(track.selectedTrackIndex).isCircuitCompleting = true;
    justStarted = false;
    track.update();

    track.selectedTrackIndex++;
    // Wraps past the last curve to 1, matching selectPiece's range.
    if (track.selectedTrackIndex == track.curves.size()) track.selectedTrackIndex = 1;
    track.curves.get(track.selectedTrackIndex).track = track;

    updatePieceIndices();

    // The builder gets a fresh empty Bezier because the bridge's Bezier now belongs to the
    // completing curve.
    curBezier = new Bezier(new ArrayList<Vector3>());
    setCurValuesToTrackPieceStoreValues();
  }

  /**
   * Leaving a piece commits it with a model, unless it is joined at its end or is
   * circuit-completing. A piece that is still editable but now joined is locked and rebuilt. The
   * new index wraps into 1..size-1; with 6 curves, 6 becomes 1 and 0 becomes 5.
   */
  public void selectPiece(int newIndex) {
    int startingIndex = track.selectedTrackIndex;
    if (!track.curves.get(track.selectedTrackIndex).isConnectedAtEnd && !track.curves.get(track.selectedTrackIndex).isCircuitCompleting) {
      makePiece(true);
    }
    if (track.curves.get(track.selectedTrackIndex).canBeEdited && track.curves.get(track.selectedTrackIndex).isConnectedAtEnd) {
      track.curves.get(track.selectedTrackIndex).canBeEdited = false;
      makePiece(true);
    }
    track.selectedTrackIndex = newIndex;
    if (track.selectedTrackIndex >= track.curves.size()) track.selectedTrackIndex = 1;
    if (track.selectedTrackIndex < 1) track.selectedTrackIndex = track.curves.size() - 1;
    curBezier = track.curves.get(track.selectedTrackIndex).bezier;
    updatePieceIndices();

    // Supports are rebuilt with false when the new selection is editable, or with true when moving
    // from an editable piece to a locked one. Moving between locked pieces leaves them as they
    // are.
    if (track.curves.get(track.selectedTrackIndex).canBeEdited) {
      track.makeSupports(false);
    } else if (track.curves.get(startingIndex).canBeEdited) {
      track.makeSupports(true);
    }

    setCurValuesToTrackPieceStoreValues();
  }

  public void selectNextPiece() {
    selectPiece(track.selectedTrackIndex + 1);
  }

  public void selectPrevPiece() {
    selectPiece(track.selectedTrackIndex - 1);
  }

  /**
   * Loads the selected curve's stored values into the builder and refreshes every label. A curve
   * whose stored curLen is zero or less leaves the builder's values as they were.
   */
  public void setCurValuesToTrackPieceStoreValues() {
    if (track.curves.get(track.selectedTrackIndex).curLen <= 0) return;

    curSegType = track.curves.get(track.selectedTrackIndex).segmentType;
    curBank = track.curves.get(track.selectedTrackIndex).curBank;
    curLeft = track.curves.get(track.selectedTrackIndex).curLeft;
    curLen = track.curves.get(track.selectedTrackIndex).curLen;
    curPitch = track.curves.get(track.selectedTrackIndex).curPitch;
    specialTrackTypeIndex = track.curves.get(track.selectedTrackIndex).curSpecialType;
    changeSpecialButton.text = SpecialTrackMaker.specialTrackTypes[specialTrackTypeIndex][0];

    currentSmoothBanking = track.curves.get(track.selectedTrackIndex).currentSmoothBanking;
    currentRelativeBanking = track.curves.get(track.selectedTrackIndex).currentRelativeBanking;

    changeSmoothBankingButton.text = currentSmoothBanking ? "SMOOTH" : "LINEAR";
    changeRelativeBankingButton.text = currentRelativeBanking ? "RELATIVE" : "ABSOLUTE";

    // These labels must match the ones set when cycling the type in update.
    switch (curSegType) {
      case NORMAL:
        changeSegTypeButton.text = "NORMAL";
        break;
      case CHAIN:
        changeSegTypeButton.text = "CHAIN";
        break;
      case BRAKE:
        changeSegTypeButton.text = "BRAKE";
        break;
      case BLOCKBRAKE:
        changeSegTypeButton.text = "BLK BRAKE";
        break;
      case LIM:
        changeSegTypeButton.text = "LIM";
        break;
    }

    curSpeed = track.curves.get(track.selectedTrackIndex).speed;
    curAcceleration = track.curves.get(track.selectedTrackIndex).accel;

    changeSpeedButton.text = Mx.round(PreferencesManager.getIsImperialUnits() ? UnitConverter.toMPH(curSpeed) : UnitConverter.toKPH(curSpeed), 5);
    changeAccelerationButton.text = Mx.round(UnitConverter.toGs(curAcceleration), 5);
  }

  // Make the bezier with the remembered current values.
  public void makeBez() {
    // Builds a cubic from four control points. P0 is the previous curve's end point. P1 goes along
    // its end tangent by curLen, so the join is smooth. P2 and P3 follow endDir, the old tangent
    // turned by pitch and yaw. Circuit-completing pieces are skipped, as in makePiece.
    if (track.curves.get(track.selectedTrackIndex).isCircuitCompleting) return;

    // A new or empty Bezier gets four zero points, which are all overwritten below.
    if (justStarted || curBezier.ctrlPoints.size() == 0) {
      curBezier.ctrlPoints.clear();
      for (int i = 0; i < 4; i++) {
        curBezier.ctrlPoints.add(new Vector3());
      }
    }

    // Trims to four control points so the indices 0–3 set below describe the whole curve.
    while (curBezier.ctrlPoints.size() >= 5) {
      curBezier.ctrlPoints.remove(curBezier.ctrlPoints.size() - 1);
    }

    Bezier lastBez = track.curves.get(track.selectedTrackIndex - 1).bezier;

    // The start direction is forced to the previous curve's final derivative, keeping the tangent
    // continuous across the join.
    curBezier.forcedStartingDir = lastBez.derivatives.get(lastBez.derivatives.size()-1).cpy();
    System.out.println("COASTER: makeBEZ "+curBezier.debugBezId + ", " + lastBez.debugBezId + ", " + curBezier.forcedStartingDir);

    Vector3 lastPos = lastBez.ctrlPoints.get(lastBez.ctrlPoints.size() - 1);
    Vector3 lastDir = lastBez.derivatives.get(lastBez.derivatives.size() - 1);
    Vector3 lastNor = lastBez.normals.get(lastBez.normals.size() - 1);

    // Yaw turns about world up.
    Vector3 up = lastNor.cpy();
    up.set(0, 1, 0);
    if (up.y < 0) up.y *= -1;

    Vector3 lastLeft = lastBez.leftNormals.get(lastBez.leftNormals.size() - 1);
    // Pitch turns about the previous left normal flattened onto the horizontal plane and
    // normalised by clamp(1, 1). It is flipped when the previous normal points down, as on an
    // inverted section. A left normal with no horizontal part is left as it is.
    Vector3 left = lastLeft.cpy();
    if (left.x == 0 && left.z == 0) {
    } else if (lastNor.y < 0) {
      left.set(-left.x, 0, -left.z).clamp(1, 1);
    } else {
      left.set(left.x, 0, left.z).clamp(1, 1);
    }

    curBezier.currentRelativeBanking = currentRelativeBanking;
    curBezier.currentSmoothBanking = currentSmoothBanking;
    curBezier.ctrlPoints.set(0, VPool.cln2(lastPos).cpy());

    curBezier.forcedStartingLeftNor = lastLeft.cpy().scl(-1);
    curBezier.ctrlPoints
        .set(1, VPool.cln2(lastPos).add(VPool.cln2(lastDir).clamp(curLen, curLen)).cpy());

    // The end direction is the previous tangent pitched, then yawed, then scaled to curLen. For
    // yaw 30 and pitch 0 it is the old tangent swung 30 degrees about up.
    Vector3 endDir = VPool
        .cln2(lastDir)
        .rotate(left, -curPitch)
        .rotate(up, -curLeft)
        .clamp(curLen, curLen);

    // The unit vectors' dot product can round just past ±1, making acos return NaN. The NaN branch
    // below covers that, for example on a straight piece.
    float angle = (float) Math.acos(VPool.cln2(lastDir).clamp(1, 1).dot(VPool.cln2(endDir).clamp(1, 1)));

    Vector3 axis = VPool.cln2(lastDir).crs(endDir);

    curBezier.ctrlPoints.set(2,
                             VPool.cln2(curBezier.ctrlPoints.get(1)).add(VPool.cln2(endDir, 1.146446f))
                                 .cpy());
    if (Float.isNaN(angle)) {
      curBezier.ctrlPoints
          .set(3, VPool.cln2(curBezier.ctrlPoints.get(2)).add(endDir).cpy());
    } else {
      // P3 adds endDir turned once more by the same angle about lastDir × endDir. That continues
      // the turn so the curve ends heading further round than endDir.
      curBezier.ctrlPoints
          .set(3, VPool.cln2(curBezier.ctrlPoints.get(2)).add(
              VPool.cln2(endDir).rotateRad(axis, angle)).cpy());
    }
    // Start bank comes from the previous curve's final frame. update then refreshes the Bezier's
    // cached data from the new control points.
    curBezier.bankStart = Bezier.getBanking(lastDir, lastLeft, lastNor);
    curBezier.update();
  }
}
