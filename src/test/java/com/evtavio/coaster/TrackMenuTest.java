/*
 * Exercises the Track menu through taps on a test Host: a new track, then saving, loading,
 * overwriting and deleting files under SaveMenu.baseDirectory. It also covers autosave timing, the
 * pause screenshot and the colour pickers. Items are reached by tapping MENU at (100, 60), then an
 * item index at the x that each menu uses. Each step is checked against files on disk, against
 * TrackSaver.saveToString of the current track, or against material colours on model instances.
 * Loads start from GameClass.trackToLoad or the Save menu, and Player.waitForModels is called
 * before the new track's models are inspected.
 */
package com.evtavio.coaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.evtavio.coaster.ColorPickerMenu.ColorPickerMenuItem;
import com.evtavio.coaster.SaveMenu.SaveMenuItem;
import com.evtavio.coaster.modelling.ModelMaker;
import com.evtavio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Track menu's new track, save/load/delete, autosave and colours. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
  /**
   * x positions passed to Player.tapMenuItem for the Track menu's items and the Save menu's items.
   */
  private static final int TRACK_ITEM = 150;
  private static final int SAVE_ITEM = 200;
  /**
   * Indexes of items in the Track menu.
   */
  private static final int NEW_TRACK = 0;
  private static final int SAVE_LOAD = 1;
  private static final int COLORS = 2;
  private static final int APP_OPTIONS = 4;

  private static FileHandle file(String name) {
    return Gdx.files.local(SaveMenu.baseDirectory + name);
  }

  /** Taps MENU, then the Track menu's item. */
  private static void openTrackMenuItem(Host host, int index) {
    host.tap(100, 60);
    Player.tapMenuItem(host, index, TRACK_ITEM);
  }

  private static SaveMenuItem entry(String name) {
    // Looks up a save by its shown name, without .sav; it returns null once the save is deleted.
    return (SaveMenuItem) SaveMenu.get().findItem(name);
  }

  private static void tapEntry(Host host, String name) {
    // Finds the entry's index in the current list, so the tap lands wherever the entry now sits.
    Player.tapMenuItem(host, SaveMenu.get().items.indexOf(entry(name)), SAVE_ITEM);
  }

  private static void addPiece(Host host) {
    Player.tap(host, GameClass.trackBuilder.addPieceButton);
    // Waits for the new piece's models before the next step.
    Player.waitForModels(host);
  }

  /** Autosaver reads the interval at frame 15. */
  private static void passAutosaveStart(Host host) {
    // Runs frames until GameClass.step reaches 16. For example, at step 10 it runs 6 frames; at
    // step 16 or later it runs none.
    host.frames(Math.max(0, 16 - GameClass.step));
  }

  /** Each piece's type, speed, acceleration and control points. */
  private static String pieces(Track track) {
    // One line per piece. Comparing two such strings checks a round trip without depending on the
    // save format.
    StringBuilder s = new StringBuilder();
    for (TrackCurve c : track.curves) {
      s.append(c.segmentType).append(' ').append(c.speed).append(' ').append(c.accel).append(' ').append(c.bezier.ctrlPoints).append('\n');
    }
    return s.toString();
  }

  private static Color diffuse(Material m) {
    // Expects a diffuse ColorAttribute; without one, get returns null and reading color throws
    // NullPointerException.
    return ((ColorAttribute) m.get(ColorAttribute.Diffuse)).color;
  }

  private static Color shown(ModelInstance instance, String material) {
    return diffuse(instance.getMaterial(material));
  }

  @Test
  public void newTrackYesGivesTheStartTrackAgainAndCancelKeepsTheCurrentOne() {
    Host host = Player.startEditor();
    // A third piece makes the track differ from the start track.
    addPiece(host);
    assertEquals(3, GameClass.track.curves.size());

    openTrackMenuItem(host, NEW_TRACK);
    assertTrue(Dialog.isOpen());
    Player.tapDialogButton(host, "CANCEL");
    assertFalse(Dialog.isOpen());
    assertTrue(TrackMenu.get().isOpen);
    assertEquals(3, GameClass.track.curves.size());

    // The Track menu is still open, so the item is tapped without MENU. YES closes both the dialog
    // and the menu.
    Player.tapMenuItem(host, NEW_TRACK, TRACK_ITEM);
    Player.tapDialogButton(host, "YES");
    assertFalse(Dialog.isOpen());
    assertFalse(Menu.isOpen());
    assertEquals(2, GameClass.track.curves.size());
    assertEquals(TrackCurve.SegmentType.STATION, GameClass.track.curves.get(0).segmentType);
    assertEquals(TrackCurve.SegmentType.CHAIN, GameClass.track.curves.get(1).segmentType);
    // The chain's last control point pins the start track's exact geometry.
    assertEquals(47.19669f, GameClass.track.curves.get(1).bezier.ctrlPoints.get(3).x, 1e-4f);
  }

  @Test
  public void saveToNewFileLoadAndOverwriteThroughTheSaveMenu() {
    Host host = Player.startEditor();
    openTrackMenuItem(host, SAVE_LOAD);
    assertTrue(SaveMenu.get().isOpen);
    assertFalse(TrackMenu.get().isOpen);
    assertEquals("Save to new file...", ((SaveMenuItem) SaveMenu.get().items.get(0)).name);

    // Item 0 starts a new save. Typing a name and pressing ACCEPT writes Ride.sav with the current
    // track, plus a Ride.png thumbnail that the entry loads.
    Player.tapMenuItem(host, 0, SAVE_ITEM);
    host.type("Ride");
    Player.tapDialogButton(host, "ACCEPT");
    assertFalse(Dialog.isOpen());
    String twoPieces = TrackSaver.saveToString(GameClass.track);
    assertEquals(twoPieces, file("Ride.sav").readString());
    assertTrue(file("Ride.png").exists());
    assertNotNull(entry("Ride").texture);

    // The same spot toggles the menu, so tapping it while a menu is open closes it.
    host.tap(100, 60); // CLOSE
    assertFalse(Menu.isOpen());
    addPiece(host);
    openTrackMenuItem(host, SAVE_LOAD);
    // Tapping an existing save asks what to do. CANCEL returns to the Save menu with neither the
    // track nor the file changed.
    tapEntry(host, "Ride");
    Player.tapDialogButton(host, "CANCEL");
    assertFalse(Dialog.isOpen());
    assertTrue(SaveMenu.get().isOpen);
    assertEquals(3, GameClass.track.curves.size());
    assertEquals(twoPieces, file("Ride.sav").readString());

    tapEntry(host, "Ride");
    // LOAD, then CONTINUE, replaces the unsaved three-piece track with the saved two pieces.
    Player.tapDialogButton(host, "LOAD");
    Player.tapDialogButton(host, "CONTINUE");
    Player.waitForModels(host);
    assertFalse(Dialog.isOpen());
    assertFalse(Menu.isOpen());
    assertEquals(twoPieces, TrackSaver.saveToString(GameClass.track));

    addPiece(host);
    openTrackMenuItem(host, SAVE_LOAD);
    tapEntry(host, "Ride");
    Player.tapDialogButton(host, "SAVE");
    Player.tapDialogButton(host, "YES");
    assertFalse(Dialog.isOpen());
    assertEquals(TrackSaver.saveToString(GameClass.track), file("Ride.sav").readString());
    // Each piece starts with "tc!" after the type name, so three pieces split into four parts: 4 −
    // 1 = 3.
    assertEquals(3, TrackSaver.saveToString(GameClass.track).split("tc!").length - 1);
  }

  @Test
  public void saveToNewFileRefusesAnEmptyATakenAndAnInvalidName() {
    Host host = Player.startEditor();
    passAutosaveStart(host);
    // Without a stored AUTOSAVE preference, the interval is 5 × 60 × 60 = 18000 frames, so no
    // autosave file appears during this test.
    assertEquals(5 * 60 * 60, Autosaver.autosaveInterval); // no AUTOSAVE preference: 5 minutes of frames
    // Taken.sav exists beforehand. After all the refusals it is still the only file in the folder.
    file("Taken.sav").writeString(TrackSaver.saveToString(GameClass.track), false);
    openTrackMenuItem(host, SAVE_LOAD);
    Player.tapMenuItem(host, 0, SAVE_ITEM);
    // The naming dialog stays the same object: each refusal rewrites its first line and does not
    // open a new dialog.
    Dialog dialog = Dialog.dialogStack.peek();

    Player.tapDialogButton(host, "ACCEPT");
    assertEquals("YOU MUST PROVIDE A NAME!", dialog.text[0]);
    host.type("Taken");
    Player.tapDialogButton(host, "ACCEPT");
    assertEquals("THE NAME IS ALREADY TAKEN!", dialog.text[0]);
    // One DEL per typed character clears the name before the next try.
    for (int i = 0; i < "Taken".length(); i++) {
      host.key("DEL");
    }
    host.type("a:b");
    Player.tapDialogButton(host, "ACCEPT");
    assertEquals("INVALID CHARACTER IN FILE NAME: :", dialog.text[0]);
    assertTrue(Dialog.dialogStack.contains(dialog));

    Player.tapDialogButton(host, "CANCEL");
    assertFalse(Dialog.isOpen());
    assertEquals(1, file("").list().length);
  }

  @Test
  public void theListShowsEachSaveWithItsThumbnailScrollsAndDeleteRemovesBothFiles() {
    Host host = Player.startEditor();
    String track = TrackSaver.saveToString(GameClass.track);
    // Six saves share the track text. Only the first five get an 8×8 PNG, so Track5 has no
    // thumbnail.
    Pixmap picture = new Pixmap(8, 8, Pixmap.Format.RGBA8888);
    for (int i = 0; i < 6; i++) {
      file("Track" + i + ".sav").writeString(track, false);
      if (i < 5) PixmapIO.writePNG(file("Track" + i + ".png"), picture);
    }
    picture.dispose();

    openTrackMenuItem(host, SAVE_LOAD);
    // Seven items: the new-file entry plus the six saves.
    assertEquals(7, SaveMenu.get().items.size());
    for (int i = 0; i < 6; i++) {
      assertEquals(i < 5, entry("Track" + i).texture != null);
    }

    int top = SaveMenu.get().itemDrawY.get(0);
    // Dragging up scrolls the list by more than 100 px. resetScroll puts it back before any entry
    // is tapped.
    host.drag(900, 900, 900, 500, 20);
    host.frames(30);
    assertTrue(SaveMenu.get().itemListScroll > 100);
    assertTrue(SaveMenu.get().itemDrawY.get(0) > top + 100);
    SaveMenu.get().resetScroll();
    host.frames(2);

    // the first entry on screen that has a thumbnail (the folder's order is the list's)
    SaveMenuItem shown = (SaveMenuItem) SaveMenu.get().items.get(1);
    // Only Track5 lacks a PNG, so at least one of the first two saves has a thumbnail.
    if (shown.texture == null) shown = (SaveMenuItem) SaveMenu.get().items.get(2);
    String name = shown.name;
    tapEntry(host, name);
    // DELETE, then YES, removes the .sav file, the .png file and the list entry, leaving five
    // saves.
    Player.tapDialogButton(host, "DELETE");
    Player.tapDialogButton(host, "YES");
    assertFalse(Dialog.isOpen());
    assertFalse(file(name + ".sav").exists());
    assertFalse(file(name + ".png").exists());
    assertNull(entry(name));
    assertEquals(5, file("").list(".sav").length);
  }

  @Test
  public void autosavesEachIntervalUntilNeverAndWithAScreenshotOnPause() throws InterruptedException {
    // An interval of 120 frames makes the next autosave step a multiple of 120.
    Player.setPreferences("autosaveInterval", 120);
    Host host = Player.startEditor();
    FileHandle autosave = file("Autosave.sav");
    passAutosaveStart(host);
    int next = Autosaver.nextAutosaveStep;
    assertEquals(0, next % 120);
    autosave.delete();
    // Runs to the frame just before the autosave step. For example, with next = 120 at step 16 it
    // runs 103 frames; one more frame then writes the file.
    host.frames(next - GameClass.step - 1);
    assertFalse(autosave.exists());
    host.frames(1);
    assertEquals(TrackSaver.saveToString(GameClass.track), autosave.readString());

    openTrackMenuItem(host, APP_OPTIONS);
    assertTrue(OptionsMenu.get().isOpen);
    host.tap(310, 455); // AUTOSAVE: NEVER
    assertEquals(0, PreferencesManager.getAutosaveInterval());
    host.tap(100, 60); // CLOSE
    autosave.delete();
    // 250 frames cover more than two of the former 120-frame intervals, and no file is written.
    host.frames(250);
    assertFalse(autosave.exists());

    host.pause();
    // libGDX lets onPause return once the GL thread has taken the pause; the game's pause() runs on there
    FileHandle screenshot = file("Autosave.png");
    // Polls for up to 200 × 50 ms = 10 s until the screenshot exists and saveFileName has been
    // cleared, which is taken as the pause save having finished.
    for (int i = 0; i < 200 && !(screenshot.exists() && GameClass.saveFileName == null); i++) {
      Thread.sleep(50);
    }
    assertTrue(screenshot.exists());
    assertEquals(TrackSaver.saveToString(GameClass.track), autosave.readString());
    host.resume();
  }

  @Test
  public void draggingTheColourBarsRecoloursWhatIsOnScreen() {
    Host host = Player.startEditor();
    openTrackMenuItem(host, COLORS);
    ColorPickerMenu menu = ColorPickerMenu.get();
    assertTrue(menu.isOpen);
    // The bars start 3 + 160 px in from the list's left edge and stop 3 px short of its right
    // edge. For example, itemListX 100 and width 800 give a bar at x 263 with width 634.
    int barX = menu.itemListX + 3 + 160;
    int barWidth = menu.itemListWidth - 6 - 160;
    // the middles of the bars, below the item's top (HUD y up): red 62, green 97, blue 132
    float red = Host.HEIGHT - (menu.itemDrawY.get(0) - 62);
    float green = Host.HEIGHT - (menu.itemDrawY.get(1) - 97);
    float blue = Host.HEIGHT - (menu.itemDrawY.get(2) - 132);
    // Dragging past the left end sets red to 0 and past the right end sets green to 1. A drag from
    // 90% to 50% of the bar puts blue near 0.5.
    host.drag(barX + barWidth / 2f, red, barX - 40, red, 20);
    host.drag(barX + barWidth / 2f, green, barX + barWidth + 40, green, 20);
    host.drag(barX + barWidth * 0.9f, blue, barX + barWidth * 0.5f, blue, 20);

    Color trackColor = ((ColorPickerMenuItem) menu.items.get(0)).color;
    Color supportsColor = ((ColorPickerMenuItem) menu.items.get(1)).color;
    Color trainColor = ((ColorPickerMenuItem) menu.items.get(2)).color;
    assertEquals(0, trackColor.r, 0);
    assertEquals(1, supportsColor.g, 0);
    assertEquals(0.5f, trainColor.b, 0.01f);
    // Each picker's colour must show on its material: the track on a chain model, then the
    // supports, then a train car.
    assertEquals(trackColor, shown(GameClass.track.curves.get(1).modelInstances.get(0), "track"));
    assertEquals(supportsColor, shown(GameClass.track.supportsModelInstance, "supports"));
    assertEquals(trainColor, shown(GameClass.trains[0].carModelInstances[1], "train"));
  }

  @Test
  public void saveThenLoadGivesBackTheSamePiecesTypesSpeedsAndColours() {
    Host host = Player.startEditor();
    addPiece(host);
    TrackCurve third = GameClass.track.curves.get(2);
    // The third piece becomes a brake with speed 3.5, so values other than the defaults are saved.
    third.segmentType = TrackCurve.SegmentType.BRAKE;
    third.speed = 3.5f;
    ColorPickerMenu menu = ColorPickerMenu.get();
    Color[] colours = {new Color(0.1f, 0.2f, 0.3f, 1), new Color(0.4f, 0.5f, 0.6f, 1), new Color(0.7f, 0.8f, 0.9f, 1)};
    for (int i = 0; i < 3; i++) {
      ((ColorPickerMenuItem) menu.items.get(i)).changeColor(colours[i]);
    }
    Track before = GameClass.track;
    String saved = TrackSaver.saveToString(before);
    String pieces = pieces(before);

    // Whitening the pickers before loading shows that the load itself brings the colours back.
    for (int i = 0; i < 3; i++) {
      ((ColorPickerMenuItem) menu.items.get(i)).changeColor(Color.WHITE);
    }
    // Setting trackToLoad starts the load; waitForModels lets the new Track finish building.
    GameClass.trackToLoad = saved;
    Player.waitForModels(host);

    Track after = GameClass.track;
    assertTrue(after != before);
    assertEquals(pieces, pieces(after));
    assertEquals(TrackCurve.SegmentType.BRAKE, after.curves.get(2).segmentType);
    assertEquals(3.5f, after.curves.get(2).speed, 0);
    for (int i = 0; i < 3; i++) {
      assertEquals(colours[i], ((ColorPickerMenuItem) menu.items.get(i)).color);
    }
    // The shared materials carry the loaded colours too, not just the pickers.
    assertEquals(colours[0], diffuse(GameClass.material_color_track));
    assertEquals(colours[1], diffuse(GameClass.material_color_supports));
    assertEquals(colours[2], diffuse(GameClass.material_train));
    assertEquals(colours[0], shown(after.curves.get(2).modelInstances.get(0), "track"));
  }

  @Test
  public void aLoadedPieceShorterThanTheGirderSpacingGetsItsModels() {
    Host host = Player.startEditor();
    addPiece(host);
    // Moves the chain's three later control points to 0.4, 0.8 and 1.2 on x, making a 1.2 m piece.
    // It must still get its models and leave the model maker idle.
    GameClass.trackToLoad = TrackSaver.saveToString(GameClass.track).replace("15.0,5.0,0.0 32.19669,5.0,0.0 47.19669,5.0,0.0", "0.4,5.0,0.0 0.8,5.0,0.0 1.2,5.0,0.0");
    Player.waitForModels(host);
    assertTrue(ModelMaker.isIdle());
    assertEquals(1.2f, GameClass.track.curves.get(1).bezier.length, 0.01f);
    assertFalse(GameClass.track.curves.get(1).modelInstances.isEmpty());
  }
}
