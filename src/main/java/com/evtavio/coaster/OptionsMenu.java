/*
 * Settings screen built as a lazily created singleton from seven rows, each an OptionsMenuItem
 * that pairs a label with a row of choices. Every row rereads its checked state from
 * PreferencesManager each time it is drawn, and its clicked(int) writes the chosen value back, in
 * some cases also refreshing the track builder's button texts or the autosaver. The rows turn off
 * the base-class strip button, so taps on choices are handled inside OptionsMenuItem.draw, and
 * updateItemListMouse is used here only for scrolling. Both update and draw do nothing while the
 * menu is closed.
 */
package com.evtavio.coaster;

import static com.evtavio.coaster.GameClass.g;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class OptionsMenu extends Menu{
  private static OptionsMenu optionsMenu = null;

  /**
   * The first call builds the instance and all its rows; later calls return the same object.
   */
  public static OptionsMenu get() {
    if(optionsMenu == null){
      optionsMenu = new OptionsMenu();
      // Choice 0 is imperial, so the two boxes are always opposite to each other.
      optionsMenu.items.add(new OptionsMenuItem("UNITS", new String[]{"IMPERIAL", "METRIC"}){
        @Override
        public void updateSelectedOption() {
          selected[0] = PreferencesManager.getIsImperialUnits();
          selected[1] = !PreferencesManager.getIsImperialUnits();
        }

        @Override
        public void clicked(int optionNumber) {
          if(optionNumber == 0){PreferencesManager.storeIsImperialUnits(true);}
          else{PreferencesManager.storeIsImperialUnits(false);}
          // Refreshes the track builder's button texts after the unit change.
          g.trackBuilder.updateButtonTexts();
        }
      });
      
      optionsMenu.items.add(new OptionsMenuItem("AUTOSAVE", new String[]{"NEVER", "5 MINS", "10 MINS"}) {
        @Override
        public void updateSelectedOption() {
          // A stored interval that matches none of the three values leaves every box unchecked.
          selected[0] = PreferencesManager.getAutosaveInterval() == 0;
          selected[1] = PreferencesManager.getAutosaveInterval() == 18000;
          selected[2] = PreferencesManager.getAutosaveInterval() == 36000;
        }
        
        @Override
        public void clicked(int optionNumber) {
          int newAutosaveInterval;
          if(optionNumber == 0) {
            newAutosaveInterval = 0;
          }else if(optionNumber == 1) {
            newAutosaveInterval = 18000;
          }else {
            newAutosaveInterval = 36000;
          }
          PreferencesManager.storeAutosaveInterval(newAutosaveInterval);
          // Passing the interval to Autosaver as well as storing it makes the change take effect
          // at once.
          Autosaver.changeAutosaveInterval(newAutosaveInterval);
        }
      });

      optionsMenu.items.add(new OptionsMenuItem("HIGH POLY RENDER DISTANCE", new String[]{"LOW", "MED", "HIGH"}) {
        @Override
        public void updateSelectedOption() {
          selected[0] = PreferencesManager.getDrawDist() == 0;
          selected[1] = PreferencesManager.getDrawDist() == 1;
          selected[2] = PreferencesManager.getDrawDist() == 2;
        }
    
        @Override
        public void clicked(int optionNumber) {
          // The choice index 0 to 2 is stored directly as the draw distance.
          PreferencesManager.storeDrawDist(optionNumber);
        }
      });


      optionsMenu.items.add(new OptionsMenuItem("TUTORIAL AT LAUNCH", new String[]{"SHOW", "HIDE"}){
        @Override
        public void updateSelectedOption() {
          selected[0] = PreferencesManager.getShouldShowTutorials();
          selected[1] = !PreferencesManager.getShouldShowTutorials();
        }
        
        @Override
        public void clicked(int optionNumber) {
          if(optionNumber == 0){PreferencesManager.storeShouldShowTutorials(true);}
          else{PreferencesManager.storeShouldShowTutorials(false);}
          g.trackBuilder.updateButtonTexts();
        }
      });


      optionsMenu.items.add(new OptionsMenuItem("LENS FLARE", new String[]{"ON", "OFF"}){
        @Override
        public void updateSelectedOption() {
          selected[0] = PreferencesManager.getAreSunFlaresOn();
          selected[1] = !PreferencesManager.getAreSunFlaresOn();
        }
        
        @Override
        public void clicked(int optionNumber) {
          if(optionNumber == 0){PreferencesManager.storeAreSunFlaresOn(true);}
          else{PreferencesManager.storeAreSunFlaresOn(false);}
        }
      });

      optionsMenu.items.add(new OptionsMenuItem("SHADOWS (EXPERIMENTAL, REQUIRES FAST DEVICE)", new String[]{"ON", "OFF"}){
        @Override
        public void updateSelectedOption() {
          selected[0] = PreferencesManager.getIsShadowsOn();
          selected[1] = !PreferencesManager.getIsShadowsOn();
        }
        
        @Override
        public void clicked(int optionNumber) {
          // The new shadow setting is stored immediately, and the dialog tells the user it shows
          // only after the app restarts.
          Dialog changeShadowsDialog = new Dialog(600, 200, "", new String[]{"RESTARTING THE APP.", "CHANGES WILL APPEAR AFTER"}, new String[]{"OKAY"}) {
            @Override
            public void buttonClicked(int buttonNumber) {
              if(buttonNumber == 0){
                Dialog.closeAll();
              }
            }
          };
          changeShadowsDialog.addToDialogStack();
          
          if(optionNumber == 0){PreferencesManager.storeIsShadowsOn(true);}
          else{PreferencesManager.storeIsShadowsOn(false);}
          g.trackBuilder.updateButtonTexts();
        }
      });
      
      // A single text entry with hidden checkboxes, so tapping it runs the empty handlers and
      // changes nothing.
      OptionsMenuItem aboutItem = new OptionsMenuItem("ABOUT", new String[]{
              "2017 Sample Works (Alex Doe), with help from contributor42"}){
        @Override
        public void updateSelectedOption() {

        }
  
        @Override
        public void clicked(int optionNumber) {

        }
      };
      aboutItem.showCheckBoxes = false;
      optionsMenu.items.add(aboutItem);
      
      return optionsMenu;
    }else{
      return optionsMenu;
    }
  }
  
  public OptionsMenu() {
    // get() assigns the field only after this constructor returns, so the first construction
    // passes and any later direct construction throws.
    if(optionsMenu != null) {
      throw new RuntimeException("optionsMenu already instantiated!");
    }
    setItemListDimensions(195, 5, 100, 200);
  }
  
  /**
   * Call each frame; while the menu is closed, scrolling input is ignored.
   */
  public void update() {
    if(isOpen == false) {return;}
    updateItemListMouse();
  }
  
  @Override
  public void draw(SpriteBatch batch){
    if(isOpen == false) {return;}
    drawBackground(new Color(0.3f, 0.3f, 0.3f, 1), batch);
  
    // Draws the list's side borders; drawItemList adds the top and bottom lines.
    g.line(itemListX, itemListY, itemListX, itemListY + itemListHeight, Color.BLACK);
    g.line(itemListX + itemListWidth, itemListY, itemListX + itemListWidth, itemListY + itemListHeight, Color.BLACK);
    drawItemList(batch);
  }

  /**
   * Rows are 160 px high and turn off the base strip button; `selected` is sized to match
   * `options` and is filled by updateSelectedOption.
   */
  abstract static class OptionsMenuItem extends MenuItem{
    String name;
    String[] options;
    boolean[] selected;
    boolean showCheckBoxes = true;

    public OptionsMenuItem(String name, String[] options){
      height = 160;
      this.name = name;
      showButton = false;
      this.options = options;
      selected = new boolean[options.length];
    }

    @Override
    public void draw(SpriteBatch batch, int topLeftX, int y, int width) {
      batch.setColor(Color.WHITE);
      g.line(topLeftX, y - 3, topLeftX + width, y - 3, Color.DARK_GRAY);
      g.line(topLeftX, y - height + 3, topLeftX + width, y - height + 3, Color.DARK_GRAY);
      // Rereading the preferences before every draw keeps the boxes in step with changes made
      // anywhere else.
      updateSelectedOption();
      g.font.draw(batch, name, topLeftX + 12, y - 14);
      for(int optionNumber = 0; optionNumber < options.length; optionNumber++) {
        // Choices start 80 px in and are spaced 300 px apart; for example, the third choice sits
        // at topLeftX + 680.
        int x = topLeftX + 80 + optionNumber * 300;
        // Each 70 px box has its bottom edge 130 px below the row's top.
        int drawY = y - 60 - 70;
        // Hit-testing happens while drawing: any pointer in state 2 inside this box calls clicked
        // with the choice index.
        for (int mouseIndex = 0; mouseIndex < 20; mouseIndex++) {
          if (g.mouseState[mouseIndex] == 2) {
            if (Mx.inBounds(g.mouse[mouseIndex].x, g.mouse[mouseIndex].y, x, drawY, 70, 70)) {
              clicked(optionNumber);
            }
          }
        }
  
        // The choice label is drawn 5 px to the right of its box.
        g.fontSmall.draw(batch, options[optionNumber], x + 70 + 5, drawY + 45);
        if(showCheckBoxes) {
          batch.draw(g.optionsTextures[0], x, drawY, 70, 70);
          if (selected[optionNumber]) {
            batch.draw(g.optionsTextures[1], x, drawY, 70, 70);
          }
        }
      }
    }
    abstract void clicked(int optionNumber);
    abstract void updateSelectedOption();
  }

}
