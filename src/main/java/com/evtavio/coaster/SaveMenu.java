/*
 * Shows the track saves kept in local storage under coasterSaves/ as a scrolling list of entries
 * with thumbnails, reached through a single shared instance. Construction copies the bundled
 * default saves in, and updateEntries builds the list from the .sav and .png files found there,
 * keeping entries that already exist. Clicking an entry opens stacked dialogs that save over, load
 * or delete that file, while the new-file entry asks for a name. Each action that changes files
 * calls updateEntries so the list follows the disk. Loading only places the file's text in
 * GameClass.trackToLoad and closes the menu.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class SaveMenu extends Menu {

    //region ===== Static Variables
    static String baseDirectory = "coasterSaves/";

    public static SaveMenu saveMenu;
    /**
     * Label of the entry for a new file; because it is a list entry, the name check in
     * showSaveTrackDialog treats it as taken.
     */
    static String newSaveString = "Save to new file...";
    //endregion

    //region Constructor/Initialization
    public static SaveMenu get() {
        // Lazily builds the one instance; the constructor throws if it runs again once saveMenu is
        // set.
        if (saveMenu == null) {
            saveMenu = new SaveMenu();
            return saveMenu;
        }
        return saveMenu;
    }

    public SaveMenu () {
        if (saveMenu != null) {
            throw new RuntimeException("SaveMenu already instantiated!");
        }

        // Copy bundled default saves into local storage if not already present
        FileHandle[] files = Gdx.files.internal("defaultCoasterSaves").list();
        for (FileHandle fh : files) {
            FileHandle localCopy = Gdx.files.local(baseDirectory + "/" + fh.name());
            // Existing local files are not overwritten, so edited saves keep their content; a
            // default file missing locally is copied in again.
            if (!localCopy.exists()) {
                fh.copyTo(localCopy);
            }
        }

        setItemListDimensions(195, 5, 100, 200);
        updateEntries(null);
    }
    //endregion

    //region Methods
    /** Opens the list as the files are now: saves written since (the autosave, for one) are listed too. */
    @Override
    public void open() {
        // Passing null removes nothing; it only adds entries for files not yet listed.
        updateEntries(null);
        super.open();
    }

    public void update() {
        if (!isOpen) return;

        updateItemListMouse();
    }

    @Override
    public void draw(SpriteBatch spriteBatch) {
        if (!isOpen) {
            return;
        }

        drawBackground(new Color(0.3f, 0.3f, 0.3f, 1), spriteBatch);

        // Black vertical lines mark the left and right edges of the item list.
        GameClass.g.line(itemListX, itemListY, itemListX, itemListY + itemListHeight, Color.BLACK);
        GameClass.g.line(itemListX + itemListWidth, itemListY, itemListX + itemListWidth, itemListY + itemListHeight, Color.BLACK);

        drawItemList(spriteBatch);
    }

    public MenuItem findItem(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i ++) {
            // Casts each entry, so every item in the list must be a SaveMenuItem; matching is
            // exact and case-sensitive, and the first match wins.
            if (((SaveMenuItem) items.get(i)).name.equals(name)) {
                return items.get(i);
            }
        }
        return null;
    }

    public void updateEntries(String nameToRemove) {
        // Scrolls back to the top each time the list is refreshed.
        itemListScroll = 0;
        FileHandle directory = Gdx.files.local(baseDirectory);
        FileHandle[] files = directory.list();

        // Dropping the named entry and disposing its texture lets the loops below rebuild it from
        // disk. After an overwrite the .sav is still there, so the entry returns with its
        // thumbnail loaded again; after a delete it stays gone.
        MenuItem itemToRemove = findItem(nameToRemove);
        if (itemToRemove != null) {
            if (((SaveMenuItem)itemToRemove).texture != null) {
                ((SaveMenuItem)itemToRemove).texture.dispose();
            }
            items.remove(itemToRemove);
        }

        //Add new save file
        if (findItem(newSaveString) == null) {
            // The findItem check keeps this entry from being added twice.
            items.add(new SaveMenuItem(newSaveString));
        }

        //Make entries for the save files
        for (FileHandle fh : files) {
            // Only .sav files make entries, named without the extension, and names already listed
            // are skipped, so repeated refreshes add only new files.
            if (fh.extension().equals("sav")) {
                if (findItem(fh.nameWithoutExtension()) == null) {
                    items.add(new SaveMenuItem(fh.nameWithoutExtension()));
                }
            }
        }

        //Add textures to entries
        for (FileHandle fh : files) {
            if (!fh.extension().equals("png")) continue;
            for (MenuItem mi : items) {
                SaveMenuItem saveItem = (SaveMenuItem)mi;
                // A .png attaches only to an entry of the same base name that has no texture yet;
                // a failed load is printed and leaves the texture null, so the next refresh tries
                // again.
                if (saveItem.name.equals(fh.nameWithoutExtension()) && saveItem.texture == null) {
                    try {
                        saveItem.texture = new Texture(Gdx.files.local(baseDirectory + fh.nameWithoutExtension() + ".png"));
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
        }
    }
    //endregion

    static class SaveMenuItem extends MenuItem {


        Texture texture;
        String name;

        public SaveMenuItem(String name) {
            // Fixed height of 200 that draw uses for the thumbnail box.
            height = 200;
            this.name = name;
        }

        @Override
        public void draw(SpriteBatch spriteBatch, int x, int y, int width) {
            if (texture != null) {
                // y is the entry's top edge, so the box extends downward from it; the thumbnail is
                // inset by 3 on every side.
                spriteBatch.draw(texture, x + 3, y - height + 3, width - 6, height - 6);
            }

            // A black tint at 0.2 alpha over the same box darkens it under the title; the colour
            // is then reset to white so later draws are not tinted.
            spriteBatch.setColor(0, 0, 0, 0.2f);
            spriteBatch.draw(GameClass.tex_line, x + 3, y - height + 3, width - 6, height - 6);
            spriteBatch.setColor(Color.WHITE);

            GameClass.g.line(x, y - 3, x + width, y - 3, Color.DARK_GRAY);
            // This one save shows a display title that differs from its file name.
            if ("Apollo's Chariot".equals(name)) {
                GameClass.font.draw(spriteBatch, "Chariot of the Sun God", x + 12, y - 14);
            } else {
                GameClass.font.draw(spriteBatch, name, x + 12, y - 14);
            }

            GameClass.g.line(x, y - height + 3, x + width, y - height + 3, Color.DARK_GRAY);
        }

        @Override
        public void clicked() {
            System.out.println("CLICKED: " + name);
            // The new-file entry asks for a name; any other entry offers save, load or delete for
            // its file.
            if (newSaveString.equals(name)) {
                showSaveTrackDialog();
            } else {
                showSaveLoadDialog();
            }
        }

        public void showSaveLoadDialog() {
            new Dialog(900, 200, "", new String[] {"PLEASE SELECT AN OPTION"}, new String[] {"SAVE", "LOAD", "DELETE", "CANCEL"}) {
                public void buttonClicked(int index) {
                    // The option dialog closes before its confirmation dialog is stacked, so only
                    // the confirmation stays open.
                    close();
                    switch (index) {
                        case 0: //Save
                            new Dialog(600, 200, "", new String[] {"THIS WILL OVERWRITE THE CURRENT FILE."}, new String[] {"YES", "CANCEL"}) {
                                public void buttonClicked(int index) {
                                    switch (index) {
                                        case 0: //Yes

                                            // Overwrites this file with the current track, then
                                            // refreshes so the entry is rebuilt from disk.
                                            saveTrack(name);

                                            SaveMenu.get().updateEntries(name);

                                            close();

                                        case 1: //Cancel
                                            close();
                                            break;
                                    }
                                }
                            }.addToDialogStack();
                            break;
                        case 1: //Load
                            new Dialog(600, 200, "", new String[] {"YOU WILL LOSE ANY UNSAVED DATA."}, new String[] {"CONTINUE", "CANCEL"}) {
                                public void buttonClicked(int index) {
                                    switch (index) {
                                        case 0: //Continue
                                            // Reads the whole .sav text into GameClass.trackToLoad
                                            // and closes the save menu; the track itself is not
                                            // parsed here.
                                            GameClass.trackToLoad = Gdx.files.local(baseDirectory + name + ".sav").readString();
                                            SaveMenu.get().close();

                                            close();

                                        case 1: //Cancel
                                            close();
                                            break;
                                    }
                                }
                            }.addToDialogStack();
                            break;
                        case 2: //Delete
                            new Dialog(600, 200, "", new String[] {"ARE YOU SURE YOU WANT TO DELETE?"}, new String[] {"YES", "CANCEL"}) {
                                public void buttonClicked(int index) {
                                    switch (index) {
                                        case 0: //Yes

                                            // Removes the save and its thumbnail if one exists,
                                            // then updateEntries(name) drops the entry, which does
                                            // not come back because its .sav is gone.
                                            Gdx.files.local(baseDirectory + name + ".sav").delete();

                                            FileHandle fh = Gdx.files.local(baseDirectory + name + ".png");
                                            if (fh.exists()) {
                                                fh.delete();
                                            }

                                            SaveMenu.get().updateEntries(name);

                                            close();

                                        case 1: //Cancel
                                            close();
                                            break;
                                    }
                                }
                            }.addToDialogStack();
                            break;
                        case 3: //Cancel
                            close();
                            break;
                    }
                }
            }.addToDialogStack();
        }

        public static void saveTrack(String fileName) {
            String trackString = TrackSaver.saveToString(GameClass.track);
            // Writes to coasterSaves/ under the name plus .sav, replacing any earlier content
            // since append is false, and records the name in GameClass.saveFileName.
            FileHandle saveFile = Gdx.files.local(baseDirectory + fileName + ".sav");

            GameClass.saveFileName = fileName;

            saveFile.writeString(trackString, false);
        }

        public static void showSaveTrackDialog() {
            new Dialog(600, 200, "SAVE", new String[] {"PLEASE ENTER A NAME"}, new String[] {"ACCEPT", "CANCEL"}, "Type here:") {
                public void buttonClicked(int index) {
                    switch (index) {
                        case 0: //Accept

                            String fileName = textField.getText();

                            // Checks run in order: name already listed, empty name, forbidden
                            // character. A failed check puts its message in the dialog's first
                            // text line and returns without closing, so the user can try again.
                            for (MenuItem mi : SaveMenu.get().items) {
                                if (((SaveMenuItem)mi).name.equals(fileName)) {
                                    text[0] = "THE NAME IS ALREADY TAKEN!";
                                    return;
                                }
                            }

                            if (fileName.length() == 0) {
                                text[0] = "YOU MUST PROVIDE A NAME!";
                                return;
                            }

                            char[] invalids = new char[] {'/', '\\', '?', '%', '*', ':', '<', '>'};
                            char invalidChar = 0;
                            // The break leaves only the inner loop, so the last forbidden
                            // character wins: for "a/b:c" the message shows ':'.
                            for (int a = 0; a < fileName.length(); a ++) {
                                for (int b = 0; b < invalids.length; b ++) {
                                    if (invalids[b] == fileName.charAt(a)) {
                                        invalidChar = invalids[b];
                                        break;
                                    }
                                }
                            }
                            if (invalidChar != 0) {
                                text[0] = "INVALID CHARACTER IN FILE NAME: " + invalidChar;
                                return;
                            }

                            // Once the name passes, the track is saved and updateEntries(null)
                            // adds the new file's entry without removing any.
                            saveTrack(fileName);

                            SaveMenu.get().updateEntries(null);

                            close();
                            break;

                        case 1: //Cancel
                            close();
                            break;
                    }
                }
            }.addToDialogStack();
        }
    }
}
