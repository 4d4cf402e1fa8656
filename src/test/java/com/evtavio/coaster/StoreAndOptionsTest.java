/*
 * Drives the app through a test Host to check the track-type store, the app options, and the rate
 * and feedback prompts. Each test starts the editor with Player and taps MENU at (100, 60), then
 * menu items, dialog buttons or option boxes. It reads the results back from static app state such
 * as GameClass, IAPController, Dialog and PreferencesManager. Purchases go through PaidStore,
 * which is put into PurchaseSystem inside a try block; finally puts the previous manager back, so
 * later steps see the usual manager again. The helpers at the end turn a menu's itemDrawY into tap
 * positions and write the option boxes as text.
 */
package com.evtavio.coaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.utils.BaseShaderProvider;
import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.pay.android.IAP;
import com.badlogic.gdx.utils.Array;
import com.evtavio.host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Track types and purchases, app options, rate and feedback. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the rate test first: TrackMenu is built once a JVM
public class StoreAndOptionsTest {
  /** A store that takes payment (a test's own): it answers through the app's own observer. */
  static class PaidStore implements PurchaseManager {
    /**
     * The observer the app had installed on the manager that PurchaseSystem held when this store
     * was built. Every purchase and restore is reported through it, so the app's own handling
     * runs.
     */
    final PurchaseObserver observer;
    final List<Transaction> bought = new ArrayList<>();

    /**
     * Reads the private observer field by reflection. It must run before setManager replaces the
     * previous manager: on any object that is not an IAP.UnpaidStore, f.get throws
     * IllegalArgumentException.
     */
    PaidStore() throws Exception {
      Field f = IAP.UnpaidStore.class.getDeclaredField("observer");
      f.setAccessible(true);
      observer = (PurchaseObserver) f.get(PurchaseSystem.getManager());
    }

    public String storeName() {
      return "test";
    }

    /**
     * Does nothing, because the observer was already taken in the constructor; the arguments are
     * ignored.
     */
    public void install(PurchaseObserver o, PurchaseManagerConfig c, boolean fetch) {
    }

    public boolean installed() {
      return true;
    }

    public void dispose() {
    }

    /**
     * Records the purchase so purchaseRestore can replay it, then reports success at once with a
     * Transaction that carries only the identifier.
     */
    public void purchase(String id) {
      Transaction t = new Transaction();
      t.setIdentifier(id);
      bought.add(t);
      observer.handlePurchase(t);
    }

    /**
     * Hands back each transaction bought through this instance; a new PaidStore restores nothing.
     */
    public void purchaseRestore() {
      observer.handleRestore(bought.toArray(new Transaction[0]));
    }

    public Information getInformation(String id) {
      // No product information is given for any identifier.
      return Information.UNAVAILABLE;
    }
  }

  @Test
  public void aRateItemOpensTheStorePageOnceAfterThreeOpenings() {
    // Three recorded openings make the Track menu offer the rate item.
    Player.setPreferences("numTimesAppOpened", 3);
    Host host = Player.startEditor();
    host.tap(100, 60);
    // Drags the list up and lets it settle for 60 frames, so item 6 is on screen to tap.
    host.drag(1000, 900, 1000, 300, 20);
    host.frames(60);
    TrackMenu menu = TrackMenu.get();
    assertEquals("Rate/leave feedback", ((TrackMenu.TrackMenuItem) menu.items.get(6)).name);
    tapItem(host, menu, 6);
    // YES, then RATE in the next dialog, ends with an ACTION_VIEW intent for the app's store page.
    Player.tapDialogButton(host, "YES");
    Player.tapDialogButton(host, "RATE");
    Intent view = lastStarted(host);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://play.google.com/store/apps/details?id=com.evtavio.coaster", view.getDataString());
    assertFalse(Dialog.isOpen());
    // Once rated, the item is gone and six entries are left; after a fresh start, Social no longer
    // offers the review option.
    assertEquals(6, menu.items.size());
    Host.start();
    assertFalse(Social.shouldShowReviewOption());
  }

  @Test
  public void feedbackSendsAnEmailOrSaysThereIsNoEmailApp() {
    Host host = Player.startEditor();
    // Opens the review prompt directly. NO, then YES, takes the feedback path, which starts a
    // chooser that wraps an ACTION_SEND mail.
    Social.showPromptForReview();
    host.frames(2);
    Player.tapDialogButton(host, "NO");
    Player.tapDialogButton(host, "YES");
    Intent chooser = lastStarted(host);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertFalse(Dialog.isOpen());
    // From here Robolectric checks that a started intent resolves to an activity. With no mail
    // app, the second attempt fails to start and the app shows a toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Social.showPromptForReview();
    host.frames(2);
    Player.tapDialogButton(host, "NO");
    Player.tapDialogButton(host, "YES");
    assertEquals("There are no email clients installed.", host.toasts.get(host.toasts.size() - 1));
  }

  @Test
  public void changeTrackTypeToABoughtTypeAndBack() throws Exception {
    Host host = Player.startEditor();
    // Keeps the installed manager so that finally can put it back even if an assertion fails.
    PurchaseManager standIn = PurchaseSystem.getManager();
    // PaidStore is built before setManager runs, while the previous manager is still the one its
    // constructor reads the observer from.
    PurchaseSystem.setManager(new PaidStore());
    try {
      host.tap(100, 60);
      // Item 3 of the Track menu opens the track-type list; its item 2 is the tube-spined type,
      // which is not yet owned.
      Player.tapMenuItem(host, 3, 150);
      Player.tapMenuItem(host, 2, 150); // TUBE-SPINED
      assertEquals("YOU DON'T OWN THIS. PURCHASE?", Dialog.dialogStack.peek().text[0]);
      // Confirming buys through PaidStore, whose observer marks the type owned. Tapping the item
      // again then switches to that type.
      Player.tapDialogButton(host, "YES");
      assertTrue(IAPController.ownsTrackType(Track.Type.VEKOMA));
      Player.tapMenuItem(host, 2, 150);
      Player.waitForModels(host);
      assertEquals(Track.Type.VEKOMA, GameClass.track.type);
      // The trains share the new Track. The tube-spined type uses six cars and the box type eight.
      assertSame(GameClass.track, GameClass.trains[0].track);
      assertEquals(6, Train.numCars);
      assertFalse(Menu.isOpen());
      // Ownership survives a restart of the editor.
      host = Player.startEditor(); // owned types are kept
      assertTrue(IAPController.ownsTrackType(Track.Type.VEKOMA));
    } finally {
      PurchaseSystem.setManager(standIn);
    }
    // With the previous manager back, the type is still owned, so switching needs no purchase.
    // Each switch loads a new Track object.
    host.tap(100, 60);
    Player.tapMenuItem(host, 3, 150);
    Player.tapMenuItem(host, 2, 150);
    Player.waitForModels(host);
    Track vekoma = GameClass.track;
    host.tap(100, 60);
    Player.tapMenuItem(host, 3, 150);
    Player.tapMenuItem(host, 0, 150); // BOX-SPINED
    Player.waitForModels(host);
    assertTrue(vekoma != GameClass.track);
    assertEquals(Track.Type.BOX_TUBULAR, GameClass.track.type);
    assertEquals(8, Train.numCars);
  }

  @Test
  public void unownedTypeIsRefusedAndStaysLocked() {
    Host host = Player.startEditor();
    Track before = GameClass.track;
    host.tap(100, 60);
    Player.tapMenuItem(host, 3, 150);
    Player.tapMenuItem(host, 1, 150); // BOX-SPINED INVERTED
    // With the usual manager, YES buys nothing: the dialog closes and the type stays locked.
    Player.tapDialogButton(host, "YES");
    assertFalse(IAPController.ownsTrackType(Track.Type.BOX_TUBULAR_INVERTED));
    assertFalse(Dialog.isOpen());
    // Asking again brings back the purchase question; NO keeps the same Track object.
    Player.tapMenuItem(host, 1, 150);
    assertEquals("YOU DON'T OWN THIS. PURCHASE?", Dialog.dialogStack.peek().text[0]);
    Player.tapDialogButton(host, "NO");
    assertSame(before, GameClass.track);
    host.drag(1000, 900, 1000, 300, 20);
    host.frames(60);
    // Restore Purchases is item 7, reached after scrolling. It reports success, yet the saved
    // owned-types list still holds only BOX_TUBULAR.
    tapItem(host, TrackTypeMenu.get(), 7); // Restore Purchases
    assertEquals("Purchases Restored.", Dialog.dialogStack.peek().text[0]);
    Player.tapDialogButton(host, "OKAY");
    assertFalse(IAPController.ownsTrackType(Track.Type.BOX_TUBULAR_INVERTED));
    assertEquals("BOX_TUBULAR", PreferencesManager.preferences.getString("ownedTrackTypes", ""));
    // a saved track of a type not owned loads as BOX-SPINED
    GameClass.trackToLoad = TrackMenu.newTrack.replaceFirst("BOX_TUBULAR", "VEKOMA");
    // One frame is enough for trackToLoad to be picked up. The refusal dialog's second line names
    // the type, and the track falls back to BOX_TUBULAR.
    host.frames(1);
    assertEquals("YOU DO NOT OWN THIS TRACK TYPE (TUBE-SPINED)", Dialog.dialogStack.peek().text[1]);
    assertEquals(Track.Type.BOX_TUBULAR, GameClass.track.type);
  }

  @Test
  public void transactionNotPurchasedRemovesTheType() throws Exception {
    Player.startEditor();
    PurchaseManager standIn = PurchaseSystem.getManager();
    PurchaseSystem.setManager(new PaidStore());
    // purchase runs while PaidStore is installed, so the observer records the type as owned before
    // the previous manager returns.
    try {
      IAPController.purchase(Track.Type.INTAMIN);
    } finally {
      PurchaseSystem.setManager(standIn);
    }
    assertTrue(IAPController.ownsTrackType(Track.Type.INTAMIN));
    // A transaction for the same identifier that carries a reversal time counts as not purchased.
    // Handling it drops the type, and a restart does not bring it back.
    Transaction refunded = new Transaction();
    refunded.setIdentifier("intamin");
    refunded.setReversalTime(new Date());
    IAPController.handleTransactionData(new Transaction[] {refunded});
    assertFalse(IAPController.ownsTrackType(Track.Type.INTAMIN));
    Player.startEditor();
    assertFalse(IAPController.ownsTrackType(Track.Type.INTAMIN));
  }

  @Test
  public void appOptionsTakeEffectAndAreReadAtTheNextStart() throws Exception {
    Host host = Player.startEditor();
    host.tap(100, 60);
    Player.tapMenuItem(host, 4, 150);
    // Speeds show in mph by default: the speed button shows the chain's 4 converted with
    // UnitConverter and passed through Mx.round(…, 5).
    assertEquals(Mx.round(UnitConverter.toMPH(4), 5), GameClass.trackBuilder.changeSpeedButton.text);
    // tapOption(item, option) taps a box of one item. Item 0 is units, so option 1 switches to
    // metric and the button shows km/h.
    tapOption(host, 0, 1); // METRIC
    assertEquals(Mx.round(UnitConverter.toKPH(4), 5), GameClass.trackBuilder.changeSpeedButton.text);
    // The interval counts frames: 10 minutes at 60 frames a second is 10 × 60 × 60 = 36000.
    // Choosing it also writes Autosave.sav at once.
    tapOption(host, 1, 2); // 10 MINS: saves at once, then every 10 minutes
    assertTrue(Gdx.files.local("coasterSaves/Autosave.sav").exists());
    assertEquals(36000, Autosaver.autosaveInterval);
    tapOption(host, 1, 0); // NEVER
    assertEquals(0, Autosaver.autosaveInterval);
    tapOption(host, 2, 2); // HIGH
    tapOption(host, 3, 0); // tutorial SHOW
    tapOption(host, 4, 1); // lens flare OFF
    // Scrolls so item 5 can be reached. Its shadow option only takes effect after a restart, hence
    // the dialog.
    host.drag(1500, 900, 1500, 300, 20);
    host.frames(60);
    tapOption(host, 5, 0); // shadows ON
    assertArrayEquals(new String[] {"RESTARTING THE APP.", "CHANGES WILL APPEAR AFTER"}, Dialog.dialogStack.peek().text);
    Player.tapDialogButton(host, "OKAY");
    // Shadows stay off in this run, so there is no shadow buffer; the tutorial choice is likewise
    // only read at the next start.
    assertNull(GameClass.shadowBuffer);
    // One group per item, each ending in a space: units metric, autosave never, quality high,
    // tutorial show, flare off, shadows on, then one more item with a single unticked box.
    assertEquals(".x x.. ..x x. .x x. . ", boxes());
    assertFalse(Tutorial.isEnabled);

    // A new start reads every stored option: tutorial on, autosave off, metric speed, and shadows
    // built.
    host = Host.start();
    Player.waitForModels(host);
    host.frames(20);
    assertTrue(Tutorial.isEnabled);
    assertEquals(0, Autosaver.autosaveInterval);
    assertEquals(Mx.round(UnitConverter.toKPH(4), 5), GameClass.trackBuilder.changeSpeedButton.text);
    // shadows: RayLight's depth pass (RayLightShader, the light's camera) fills the map the scene reads
    assertSame(GameClass.shadowBuffer.getColorBufferTexture(), GameClass.environment.shadowMap.getDepthMap().texture);
    // Reflection reaches the ModelBatch's shader provider and the shaders it has made. The test
    // checks that the first one is a RayLightShader using the light's camera.
    Field provider = ModelBatch.class.getDeclaredField("shaderProvider");
    provider.setAccessible(true);
    Field shaders = BaseShaderProvider.class.getDeclaredField("shaders");
    shaders.setAccessible(true);
    Array<?> made = (Array<?>) shaders.get(provider.get(GameClass.rayLight.modelBatch));
    assertSame(GameClass.rayLight.camera, ((RayLightShader) made.first()).camera);
    // Reopening the menu after the restart draws the same boxes as were ticked before it.
    OptionsMenu.get().open();
    host.frames(2);
    assertEquals(".x x.. ..x x. .x x. . ", boxes());
  }

  @Test
  public void lensFlareAndHighPolyDistanceFollowTheirOptions() {
    Host host = Player.startEditor();
    int[] flares = {0};
    // Counts sprite draws whose batch colour has a blue of exactly 0.8, and takes these as the
    // lens-flare draws.
    GameClass.spriteBatch = new SpriteBatch() {
      @Override
      public void draw(TextureRegion region, float x, float y, float width, float height) {
        flares[0] += getColor().b == 0.8f ? 1 : 0;
        super.draw(region, x, y, width, height);
      }
    };
    // Setting the camera goal to the reverse of the light direction turns the view toward the sun,
    // so flares draw within 30 frames. Storing the option off stops them within 5.
    GameClass.camDirectionGoal.set(GameClass.rayLight.direction).scl(-1); // toward the sun
    host.frames(30);
    assertTrue(flares[0] > 0);
    PreferencesManager.storeAreSunFlaresOn(false);
    flares[0] = 0;
    host.frames(5);
    assertEquals(0, flares[0]);

    List<RenderableProvider> drawn = new ArrayList<>();
    // Records each provider that would be drawn, without rendering it.
    ModelBatch batch = new ModelBatch() {
      @Override
      public void render(RenderableProvider provider, Environment environment) {
        drawn.add(provider);
      }
    };
    TrackCurve chain = GameClass.track.curves.get(1);
    GameClass.isOnRideCamera = true; // the selected piece is drawn too
    // At about 180 m, the default draw distance gives the chain its low-poly model. After storing
    // draw distance 2, every full model instance is drawn instead.
    GameClass.cam.position.set(23, 185, 0); // about 180 m from the chain lift
    GameClass.track.draw(batch, GameClass.environment);
    assertTrue(drawn.contains(chain.lowPolyModelInstance));
    assertFalse(drawn.contains(chain.modelInstances.get(0)));
    PreferencesManager.storeDrawDist(2);
    drawn.clear();
    GameClass.track.draw(batch, GameClass.environment);
    assertFalse(drawn.contains(chain.lowPolyModelInstance));
    assertTrue(drawn.containsAll(chain.modelInstances));
  }

  /** Taps a menu item's selection button wherever the list has scrolled it. */
  static void tapItem(Host host, Menu menu, int index) {
    // Converts the menu's y-up itemDrawY into the host's tap y. Adding half the item's height
    // lands the tap in the middle of the item.
    host.tap(120, Host.HEIGHT - menu.itemDrawY.get(index) + menu.items.get(index).height / 2f);
  }

  /** Taps an App Options box: 70 px boxes, 300 px apart, 60 px below the item's top. */
  static void tapOption(Host host, int item, int option) {
    // 95 = 60 + 70 / 2 puts the tap halfway down a box. x is 310 + 300 × option, so option 2 taps
    // at x = 910.
    host.tap(310 + 300 * option, Host.HEIGHT - OptionsMenu.get().itemDrawY.get(item) + 95);
  }

  /** The App Options boxes as drawn: x ticked, . not, an item a group. */
  static String boxes() {
    // One character per box and a space after each item, so the string also shows how many boxes
    // each group has.
    StringBuilder s = new StringBuilder();
    for (Menu.MenuItem item : OptionsMenu.get().items) {
      for (boolean b : ((OptionsMenu.OptionsMenuItem) item).selected) {
        s.append(b ? 'x' : '.');
      }
      s.append(' ');
    }
    return s.toString();
  }

  static Intent lastStarted(Host host) {
    // The last intent the host recorded as started; this throws if none was started.
    return host.started.get(host.started.size() - 1);
  }
}
