/*
 * Builds one shared side menu with three colour editors, for the track, the supports and the
 * train, and lets the user set each colour's red, green and blue by dragging across three bars.
 * get() creates the menu on first use and returns the same instance afterwards, and the
 * constructor refuses a second instance. Each item's draw both renders the item and reads pointer
 * input, so editing only advances while the item is drawn. A drag writes straight into the item's
 * color and sets pendingColorUpdate, and each item's onColorChanged passes the RGB values to the
 * matching GameClass.g change method and clears that flag.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class ColorPickerMenu extends Menu {
  /**
   * Created lazily by get(); the constructor only accepts creation while this is still null.
   */
  private static ColorPickerMenu colorPickerMenu;

  public static ColorPickerMenu get() {
    if (colorPickerMenu == null) {
      colorPickerMenu = new ColorPickerMenu();
      // The track item keeps the item's default colour, opaque red, so it needs no set call.
      colorPickerMenu.items.add(
          new ColorPickerMenuItem("TRACK COLOR") {
            @Override
            public void onColorChanged() {
              GameClass.g.changeTrackColor(this.color.r, this.color.g, this.color.b);
              this.pendingColorUpdate = false;
            }
          });
      ColorPickerMenuItem colorItem = new ColorPickerMenuItem("SUPPORTS COLOR") {
        @Override
        public void onColorChanged() {
          GameClass.g.changeSupportsColor(this.color.r, this.color.g, this.color.b);
          this.pendingColorUpdate = false;
        }
      };
      // Setting color directly does not run onColorChanged, so these starting colours are not
      // passed on here, unlike with changeColor.
      colorItem.color.set(Color.GRAY);
      colorPickerMenu.items.add(colorItem);
      colorItem = new ColorPickerMenuItem("TRAIN COLOR") {
        @Override
        public void onColorChanged() {
          GameClass.g.changeTrainColor(this.color.r, this.color.g, this.color.b);
          this.pendingColorUpdate = false;
        }
      };
      colorItem.color.set(Color.DARK_GRAY);
      colorPickerMenu.items.add(colorItem);
      return colorPickerMenu;
    } else {
      return colorPickerMenu;
    }
  }

  /**
   * Throws once the shared instance exists; get() only assigns the field after this returns, so
   * its own first call passes.
   */
  public ColorPickerMenu() {
    if (colorPickerMenu != null) {
      throw new RuntimeException("colorPickerMenu already instantiated!");
    }
    this.setItemListDimensions(195, 5, 100, 200);
  }

  public void update() {
    if (!this.isOpen) return;
    this.updateItemListMouse();
  }

  public void draw(SpriteBatch spriteBatch) {
    if (!this.isOpen) return;
    // Background first, then black edges at the left and right of the item list, then the items on
    // top.
    this.drawBackground(new Color(0.3f, 0.3f, 0.3f, 1), spriteBatch);
    GameClass.g.line(this.itemListX, this.itemListY, this.itemListX, this.itemListY + this.itemListHeight, Color.BLACK);
    GameClass.g.line(this.itemListX + this.itemListWidth, this.itemListY, this.itemListX + this.itemListWidth, this.itemListY + this.itemListHeight, Color.BLACK);
    this.drawItemList(spriteBatch);
  }


  static class ColorPickerMenuItem extends Menu.MenuItem {
    Color color = new Color(1, 0, 0, 1);
    String name;
    /**
     * Set on every drag frame in draw and cleared by the onColorChanged overrides.
     */
    boolean pendingColorUpdate = false;
    /**
     * Channel being dragged: 0 is red, 1 is green, 2 is blue and -1 is none.
     */
    int currentColorEditing = -1;
    /**
     * Pointer slot that started the current drag, or -1; the drag ends when that slot's state is
     * 0.
     */
    int colorEditingClickIndex = -1;

    public ColorPickerMenuItem(String name) {
      this.height = 160;
      this.name = name;
      this.showButton = false;
    }

    public void onColorChanged() {
    }

    /**
     * libGDX Color.set copies the values rather than keeping the caller's object, then the
     * subclass is notified.
     */
    public void changeColor(Color color) {
      this.color.set(color);
      this.onColorChanged();
    }

    public void clicked() {
    }

    public void draw(SpriteBatch spriteBatch, int x, int y, int width) {
      // The layout uses a 3-unit inset: the swatch is an innerHeight square at the left (154 when
      // height is 160), and the bars start height units right of innerX, so with width 400
      // barWidth is 394 - 160 = 234.
      int innerWidth = width - 3 * 2;
      int innerHeight = this.height - 3 * 2;
      int innerX = x + 3;
      int innerY = y - this.height + 3;
      int barWidth = innerWidth - this.height;
      int barHeight = 30;
      int barVerticalPadding = 10;
      int barX = innerX + this.height;
      // Bars stack upward from barY: blue at barY, green 35 above it, red 70 above it, each 30
      // tall with 5 between.
      int barY = innerY + barVerticalPadding;
      int barYIncrement = 35;
      spriteBatch.setColor(0, 0, 0, 0.2f);
      spriteBatch.draw(GameClass.g.tex_line, innerX, innerY, innerWidth, innerHeight);
      spriteBatch.setColor(this.color);
      spriteBatch.draw(GameClass.g.tex_line, innerX, innerY, innerHeight, innerHeight);
      spriteBatch.setColor(Color.WHITE);
      GameClass.g.line(x, y - 3, x + width, y - 3, Color.DARK_GRAY);
      GameClass.g.fontSmall.draw(spriteBatch, this.name, barX + 12, y - 14);
      GameClass.g.line(x, innerY, x + width, innerY, Color.DARK_GRAY);
      spriteBatch.setColor(Color.RED);
      spriteBatch.draw(GameClass.colorPickerTextures[0], barX, barY + barYIncrement * 2, barWidth, barHeight);
      spriteBatch.setColor(Color.GREEN);
      spriteBatch.draw(GameClass.colorPickerTextures[0], barX, barY + barYIncrement, barWidth, barHeight);
      spriteBatch.setColor(Color.BLUE);
      spriteBatch.draw(GameClass.colorPickerTextures[0], barX, barY, barWidth, barHeight);
      spriteBatch.setColor(Color.WHITE);
      // Each channel's marker sits at its value times barWidth from barX, so r = 0.5 on a 234-wide
      // bar draws at barX + 117.
      GameClass.g.line(barX + this.color.r * barWidth, barY + barYIncrement * 2, barX + this.color.r * barWidth, barY + barYIncrement * 2 + barHeight, Color.WHITE, 3);
      GameClass.g.line(barX + this.color.g * barWidth, barY + barYIncrement, barX + this.color.g * barWidth, barY + barYIncrement + barHeight, Color.WHITE, 3);
      GameClass.g.line(barX + this.color.b * barWidth, barY, barX + this.color.b * barWidth, barY + barHeight, Color.WHITE, 3);
      // Scans the 20 pointer slots; only a slot in state 2 can start a drag, and only while no
      // drag is active. Each hit box is 35 tall, so the 5-unit gap above a bar counts toward that
      // bar, and break lets the first match win.
      for (int i = 0; i < 20; i++) {
        if (GameClass.g.mouseState[i] == 2 && this.currentColorEditing == -1) {
          if (Mx.inBounds(GameClass.g.mouse[i].x, GameClass.g.mouse[i].y, barX, barY + barYIncrement * 2, barWidth, barYIncrement)) {
            this.currentColorEditing = 0;
            this.colorEditingClickIndex = i;
            break;
          } else if (Mx.inBounds(GameClass.g.mouse[i].x, GameClass.g.mouse[i].y, barX, barY + barYIncrement, barWidth, barYIncrement)) {
            this.currentColorEditing = 1;
            this.colorEditingClickIndex = i;
            break;
          } else if (Mx.inBounds(GameClass.g.mouse[i].x, GameClass.g.mouse[i].y, barX, barY, barWidth, barYIncrement)) {
            this.currentColorEditing = 2;
            this.colorEditingClickIndex = i;
            break;
          } else if (Mx.inBounds(GameClass.g.mouse[i].x, GameClass.g.mouse[i].y, barX, y - this.height, barWidth, this.height)) {
            ColorPickerMenu.get().enableScrolling = false;
          }
        }
      }
      // Once the dragging slot's state is 0 the drag ends, scrolling is enabled again and no
      // channel is written this frame.
      if (this.colorEditingClickIndex != -1 && GameClass.g.mouseState[this.colorEditingClickIndex] == 0) {
        ColorPickerMenu.get().enableScrolling = true;
        this.colorEditingClickIndex = -1;
        this.currentColorEditing = -1;
        return;
      } else if (this.colorEditingClickIndex != -1) {
        ColorPickerMenu.get().enableScrolling = false;
        // Offset from barX as a fraction of barWidth, passed through Mx.within with 0 and 1; a
        // pointer at barX + 58.5 on a 234-wide bar gives 0.25.
        float relMouseX = Mx.within((GameClass.g.mouse[this.colorEditingClickIndex].x - barX) / barWidth, 0, 1);
        if (this.currentColorEditing == 0) {
          this.color.r = relMouseX;
        } else if (this.currentColorEditing == 1) {
          this.color.g = relMouseX;
        } else if (this.currentColorEditing == 2) {
          this.color.b = relMouseX;
        }
        // Only the flag is set here; onColorChanged is not called from draw.
        this.pendingColorUpdate = true;
      }
    }
  }
}
