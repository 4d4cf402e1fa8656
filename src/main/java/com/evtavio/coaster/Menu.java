/*
 * Abstract base for full-screen HUD menus that show a vertically scrolling list of items. A
 * subclass fills `items`, sets the list margins with setItemListDimensions, calls
 * updateItemListMouse each frame for taps and drag scrolling, and draws with drawBackground
 * followed by drawItemList. drawItemList records each drawn item's top y in itemDrawY, and
 * updateItemListMouse reads those positions to map a tap in the button strip left of the list to
 * an item. Static helpers query and close the five singleton menus together.
 */
package com.evtavio.coaster;

import static com.evtavio.coaster.GameClass.g;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

public abstract class Menu {
  /**
   * Shared by every menu: open sets bit 0 and close clears it.
   */
  static int isAMenuOpen = 0;
  
  protected boolean isOpen = false;

  /**
   * Margins are measured inward from the HUD edges; for example, OptionsMenu's (195, 5, 100, 200)
   * gives a list width of hudWidth - 295 and a list height of hudHeight - 205.
   */
  public void setItemListDimensions(int left, int bottom, int right, int top){
    this.itemListX = left;
    this.itemListY = bottom;
    this.itemListRight = right;
    this.itemListTop = top;

    updateItemListDimensions();
  }

  /**
   * Must be called again whenever hudWidth or hudHeight change, or the list keeps the old extents.
   */
  public void updateItemListDimensions(){
    this.itemListWidth = g.hudWidth - itemListX - itemListRight;
    this.itemListHeight = g.hudHeight - itemListY - itemListTop;
  }
  
  public static boolean isOpen() {
    return isAnyMenuOpen();
  }

  @SuppressWarnings("all")
  public static boolean isAnyMenuOpen() {
    return
		TrackMenu.get().isOpen ||
        ColorPickerMenu.get().isOpen ||
        SaveMenu.get().isOpen ||
        TrackTypeMenu.get().isOpen ||
        OptionsMenu.get().isOpen;
  }
  
  public static void closeAll(){
    TrackMenu.get().close();
    ColorPickerMenu.get().close();
    TrackTypeMenu.get().close();
    SaveMenu.get().close();
    OptionsMenu.get().close();
  }
  
  public abstract void draw(SpriteBatch batch);
  
  /**
   * Stores the color so drawItemList can repaint the top and bottom margins in the same color.
   */
  protected void drawBackground(Color color, SpriteBatch batch) {
    backgroundColor = color;
    batch.setColor(color);
    batch.draw(g.tex_line, 0, 0, g.hudWidth, g.hudHeight);
    batch.setColor(Color.WHITE);
  }

  protected void drawItemList(SpriteBatch batch){
    // Stale positions are dropped when the item count changes, so a tap cannot be matched to a
    // position recorded for a different list.
    if(items.size() != itemDrawY.size()) {
      itemDrawY.clear();
    }
    float listScroll = itemListScroll;
    int totalItemHeights = 0;
    for(int itemIndex = 0; itemIndex < items.size(); itemIndex ++) {
      // Skips items that lie wholly above the visible list; items below the list bottom are still
      // drawn and are hidden later by the margin repaint.
      if ((totalItemHeights - listScroll >= -items.get(itemIndex).height)) {
        // Draw the item
        int itemTopY = (int)(listScroll - totalItemHeights + this.itemListHeight + this.itemListY);
        if (itemIndex < this.itemDrawY.size()) {
          this.itemDrawY.set(itemIndex, itemTopY);
        }else {
          this.itemDrawY.add(itemTopY);
        }
        items.get(itemIndex).draw(batch, this.itemListX, itemTopY, this.itemListWidth);

        // The button square is capped by both the item height and the strip width.
        float buttonSize = Math.min(items.get(itemIndex).height, selectionAreaWidth);
        if(items.get(itemIndex).showButton){
          batch.draw(GameClass.buttonTextures[0], itemListX - selectionAreaWidth, itemTopY - items.get(itemIndex).height / 2 - buttonSize / 2,
              buttonSize, buttonSize);
          batch.draw(GameClass.buttonTextures[3], itemListX - selectionAreaWidth + 20,
              itemTopY - items.get(itemIndex).height / 2 - buttonSize / 2 + 50, 40, 40,
              buttonSize - 40, buttonSize - 40, 1, 1, 270);
        }
      }
      totalItemHeights += items.get(itemIndex).height;
    }

    // Repainting both margins in the background color covers any parts of items that scrolled
    // outside the list.
    batch.setColor(backgroundColor);
    batch.draw(g.tex_line, 0, 0, g.hudWidth, itemListY);
    batch.draw(g.tex_line, 0, g.hudHeight - itemListTop, g.hudWidth, itemListTop);
    batch.setColor(Color.WHITE);
    g.line(itemListX, itemListY, itemListX + itemListWidth, itemListY, Color.BLACK);
    g.line(itemListX, itemListY + itemListHeight, itemListX + itemListWidth, itemListY + itemListHeight, Color.BLACK);

    {
      int drawX = itemListX;
      // This equals hudHeight - itemListTop / 2, the vertical middle of the top margin.
      int drawY = g.hudHeight - (g.hudHeight - itemListY - itemListHeight) / 2;
      int drawWidth = g.logoTexture.getWidth();
      int drawHeight = g.logoTexture.getHeight();

      {
        // Shrinks the logo to fit the top margin and keeps its aspect ratio; for example, 400x300
        // with a 200 px margin becomes 266x200.
        if(drawHeight > itemListTop){
          drawWidth = (int)(drawWidth / (float)drawHeight * itemListTop);
          drawHeight = itemListTop;
        }
      }

      {
        // Then fits the width to the list width, again keeping the aspect ratio.
        if(drawWidth > itemListWidth){
          drawHeight = (int)(drawHeight / (float)drawWidth * itemListWidth);
          drawWidth = itemListWidth;
        }
      }

      drawY -= drawHeight / 2;

      batch.draw(g.logoTexture, drawX, drawY, drawWidth, drawHeight);

    }
  }

  public void open(){
    isAMenuOpen |= 1;
    isOpen = true;
  }
  public void close(){
    isAMenuOpen &= ~1;
    isOpen = false;
  }

  /**
   * Call once per frame while the menu is open; this uses the itemDrawY values from the last
   * drawItemList.
   */
  protected void updateItemListMouse(){
    // The drag speed decays by 20% each frame, so the list keeps coasting briefly after the finger
    // lifts.
    itemListScrollSpeed *= 0.8f;

    int selectionAreaX = itemListX - selectionAreaWidth;
    int selectionAreaY = itemListY;
    boolean justClickedItem = false;
    int mouseIndexThatScrolled = -1;
    for (int mouseIndex = 0; mouseIndex < 20; mouseIndex++) {
      if (g.mouseState[mouseIndex] == 2) {
        if(justClickedItem){break;}
        // The hit area is the button strip immediately left of the list, selectionAreaWidth pixels
        // wide.
        if (Mx.inBounds(g.mouse[mouseIndex].x, g.mouse[mouseIndex].y, selectionAreaX, selectionAreaY, selectionAreaWidth, itemListHeight)) {
          for (int itemIndex = 0; itemIndex < itemDrawY.size(); itemIndex++) {
            if(items.get(itemIndex).showButton){
              // A tap belongs to the item whose top is above it while the next item's top is below
              // it; the last item has no lower bound.
              if (g.mouse[mouseIndex].y < itemDrawY.get(itemIndex)
                  && (itemIndex >= itemDrawY.size() - 1 || g.mouse[mouseIndex].y > itemDrawY.get(itemIndex + 1))) {
                items.get(itemIndex).clicked();
                // Lowering the state to 1 consumes the press, so the same tap is not handled again
                // as a click.
                g.mouseState[mouseIndex] = 1;
                justClickedItem = true;
                break;
              }
            }
          }
        }
      }
      // Only one pointer may scroll per frame.
      if (g.mouseState[mouseIndex] >= 1 && mouseIndexThatScrolled == -1) {
        if (Mx.inBounds(g.mouse[mouseIndex].x, g.mouse[mouseIndex].y, itemListX, itemListY, itemListWidth, itemListHeight)) {
          if (g.mouseState[mouseIndex] == 2) {
            // A fresh press inside the list takes over scrolling; on later frames only that same
            // pointer's vertical motion sets the speed, and other held pointers are skipped.
            previousScrollMouseIndex = mouseIndex;
          } else if (mouseIndex == previousScrollMouseIndex) {
            itemListScrollSpeed = g.mouseDir[mouseIndex].y;
          }else{continue;}
          mouseIndexThatScrolled = mouseIndex;
        }
      }
    }
    // When no pointer scrolled this frame, the next press starts a new drag.
    if(mouseIndexThatScrolled == -1){previousScrollMouseIndex = -1;}

    if(enableScrolling) {
      itemListScroll += itemListScrollSpeed;
    }

    if(itemListScroll <= 0) {
      // A list pulled down past the top eases back by 10% of the overshoot each frame.
      itemListScroll *= 0.9f;
    }
    float highestScrollPosition;

    // a list shorter than its area stays at the top
    highestScrollPosition = Math.max(0, items.size() * (items.size() == 0 ? 0 : items.get(items.size() - 1).height) - itemListHeight);

    // Past the bottom limit, 10% of the overshoot is pulled back each frame.
    if (itemListScroll >= highestScrollPosition) {
      itemListScroll += (highestScrollPosition - itemListScroll) * 0.1f;
    }
  }

  public void resetScroll(){
    itemListScroll = 0;
  }

  /**
   * `height` sets the item's vertical stacking step in pixels, and `showButton` both draws the
   * strip button and makes the item clickable through updateItemListMouse.
   */
  abstract static class MenuItem {
    int id = 0;
    int height;

    boolean showButton = true;
    public void clicked(){}
    public abstract void draw(SpriteBatch batch, int topLeftX, int topLeftY, int width);
  }
  
  protected ArrayList<Integer> itemDrawY = new ArrayList<Integer>();
  protected int itemListX;
  protected int itemListY;
  protected int itemListRight;
  protected int itemListTop;
  protected int itemListWidth;
  protected int itemListHeight;

  protected boolean enableScrolling = true;
  /**
   * Scroll offset in pixels; a positive value moves the list up.
   */
  public float itemListScroll = 0;
  public float itemListScrollSpeed = 0;

  protected ArrayList<MenuItem> items = new ArrayList<>();
  private int previousScrollMouseIndex = -1;
  /**
   * Width of the button strip drawn to the left of the list.
   */
  private int selectionAreaWidth = 150;
  private Color backgroundColor = Color.WHITE;
}
