/*
 * Shows a single menu of coaster track styles with preview images. Picking an entry applies that
 * style to the current track, offers a purchase if the style is not owned, or restores purchases.
 * get() creates the one instance lazily, and the constructor throws if one already exists, so
 * callers should use get(). update and draw return at once while the menu is closed.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class TrackTypeMenu extends Menu {

  /**
   * get() assigns this only after the constructor returns, so the constructor check passes during
   * that first build but fails on any later direct construction.
   */
  public static TrackTypeMenu trackTypeMenu;

  static class TrackTypeMenuItem extends MenuItem {
    String name;
    Track.Type trackType;
    String appID;
    Texture texture;

    public TrackTypeMenuItem(String name, Track.Type trackType, String appID, Texture texture) {
      this.height = 150;
      this.name = name;
      this.trackType = trackType;
      this.appID = appID;
      this.texture = texture;
    }

    public void draw(SpriteBatch batch, int x, int y, int w) {
      if (texture != null) {
        // The row hangs downward from y, spanning y - height to y, and the image is inset 3 pixels
        // on every side; the restore entry has no texture and skips this.
        batch.draw(texture, x + 3, y - height + 3, w - 6, height - 6);
      }
      // Overlay alpha is 0.2 for an owned style and 0.2 + 0.4 = 0.6 for an unowned one, so locked
      // styles look darker.
      batch.setColor(0, 0, 0, 0.2f + (IAPController.ownsTrackType(trackType) ? 0 : .4f));
      batch.draw(GameClass.tex_line, x + 3, y - height + 3, w - 6, height - 6);

      // Resets the batch tint so the label and later drawing are not shaded by the overlay colour.
      batch.setColor(Color.WHITE);
      GameClass.g.line(x, y - 3, x + w, y - 3, Color.DARK_GRAY);
      GameClass.font.draw(batch, name, x + 12, y - 14);
      GameClass.g.line(x, y - this.height + 3, x + w, y - this.height + 3, Color.DARK_GRAY);
    }

    public void clicked() {
      System.out.println("CLICKED: " + name);
      // A null track type marks the restore-purchases entry.
      if (trackType == null) {
        IAPController.restorePurchases();
        new Dialog(600, 200, "", new String[]{"Purchases Restored."}, new String[]{"OKAY"}) {
          public void buttonClicked(int button) {
            Dialog.closeAll();
          }
        }.addToDialogStack();
      } else if (!IAPController.ownsTrackType(trackType)) {
        new Dialog(600, 200, "", new String[]{"YOU DON'T OWN THIS. PURCHASE?"}, new String[]{"YES", "NO"}) {
          public void buttonClicked(int button) {
            // Button indices follow the label array order, so 0 is YES and 1 is NO.
            switch (button) {
              case 0:
                IAPController.purchase(trackType);
                Dialog.closeAll();
                break;
              case 1:
                Dialog.closeAll();
                break;
            }
          }
        }.addToDialogStack();
      } else {
        GameClass.g.track.setType(trackType);
        // The track is saved to a string and loaded back, so loadTrack rebuilds it with the newly
        // set type.
        GameClass.g.loadTrack(TrackSaver.saveToString(GameClass.g.track));
        closeAll();
      }
    }
  }

  public static TrackTypeMenu get() {
    if (trackTypeMenu == null) {
      return trackTypeMenu = new TrackTypeMenu();
    }
    return trackTypeMenu;
  }

  public TrackTypeMenu() {
    super();
    // Throws if an instance already exists, so there is never more than one menu built through
    // get().
    if (trackTypeMenu != null) throw new RuntimeException("TrackTypeMenu already instantiated!");
    items.add(new TrackTypeMenuItem("BOX-SPINED", Track.Type.BOX_TUBULAR, "",
            new Texture(Gdx.files.internal("trackTypes/BOX_TUBULAR.png"))));
    items.add(new TrackTypeMenuItem("BOX-SPINED INVERTED", Track.Type.BOX_TUBULAR_INVERTED, "bnm_invert",
            new Texture(Gdx.files.internal("trackTypes/BOX_TUBULAR_INVERTED.png"))));
    items.add(new TrackTypeMenuItem("TUBE-SPINED", Track.Type.VEKOMA, "vekoma",
            new Texture(Gdx.files.internal("trackTypes/VEKOMA.png"))));
    items.add(new TrackTypeMenuItem("TUBE-SPINED INVERTED", Track.Type.VEKOMA_INVERTED, "vekoma_invert",
            new Texture(Gdx.files.internal("trackTypes/VEKOMA_INVERTED.png"))));
    items.add(new TrackTypeMenuItem("DOUBLE SPINED", Track.Type.INTAMIN, "intamin",
            new Texture(Gdx.files.internal("trackTypes/INTAMIN.png"))));
    items.add(new TrackTypeMenuItem("STEEL TRUSS", Track.Type.INTAMIN_ALL_TRUSS, "intamin_all_truss",
            new Texture(Gdx.files.internal("trackTypes/INTAMIN_ALL_TRUSS.png"))));
    items.add(new TrackTypeMenuItem("STEEL TRUSS INVERTED", Track.Type.INTAMIN_ALL_TRUSS_INVERT, "intamin_all_truss_invert",
            new Texture(Gdx.files.internal("trackTypes/INTAMIN_ALL_TRUSS_INVERTED.png"))));
    // The null track type is what clicked() tests to choose the restore action, and the null
    // texture makes draw() skip the preview image.
    items.add(new TrackTypeMenuItem("Restore Purchases", null, "restore", null));
    setItemListDimensions(195, 5, 100, 200);
  }

  public void update() {
    if (!isOpen) return;
    updateItemListMouse();
  }

  public void draw(SpriteBatch batch) {
    if (!isOpen) return;
    drawBackground(new Color(0.3f, 0.3f, 0.3f, 1), batch);
    // Draws black borders down the left and right edges of the item list, framing the rows drawn
    // next.
    GameClass.g.line(itemListX, itemListY, itemListX, itemListY + itemListHeight, Color.BLACK);
    GameClass.g.line(itemListX + itemListWidth, itemListY, itemListX + itemListWidth, itemListY + itemListHeight, Color.BLACK);
    drawItemList(batch);
  }
}
