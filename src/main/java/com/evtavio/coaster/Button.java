/*
 * Square on-screen buttons register themselves in a static list when constructed, and updateAll
 * and drawAll walk that list. update remembers which pointer index pressed a button and marks it
 * caught so other buttons ignore it. It also derives double-click and long-press flags from frame
 * counts and pointer movement. draw renders the background with a hover scale easing toward 1.1 or
 * 1, optional arrow pairs and centred text. A button is processed when its menu flag matches
 * whether the menu is open, or when it is a dialog button with both visibility flags set.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

public class Button {

    /**
     * Every constructed Button is added here; resetVars replaces the list and remove takes one
     * out.
     */
    public static ArrayList<Button> buttons = new ArrayList<Button>();
    String text = "";
    int arrowsType = -1;
    int x = 0;
    int y = 0;
    int width = 128;
    int height = 128;
    /**
     * Frames the pointer must stay down before a long press registers.
     */
    int mouseHoldTimeThreshold = 80;
    /**
     * Largest total pointer movement that still counts as a long press.
     */
    int mouseHoldDistThreshold = 15;
    boolean canBeLongPressed = false;
    boolean isLongPressed = false;
    int mouseType = 0;
    /**
     * Index of the pointer currently holding this button, or -1.
     */
    int mouseClickIndex = -1;
    int stepsSinceLastClick = 0;
    boolean doubleClicked = false;
    boolean mouseOver = false;
    boolean isDialogButton = false;
    boolean isMenuButton = false;
    float scale = 1;
    float mouseChangeSinceLastDownClick = 0;
    int doubleClickThreshold = 25;
    boolean visible = true;
    boolean dialogVisible = true;
    boolean showDueToKeyboardVisible = true;

    public Button() {
        buttons.add(this);
    }

    public Button(String text, int x, int y) {
        this();
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public static void resetVars() {
        buttons = new ArrayList<Button>();
    }

    public void update() {
        if (isMenuButton != Menu.isOpen() && (!isDialogButton || !dialogVisible || !showDueToKeyboardVisible)) {
            return;
        }
        if (!visible) {
            return;
        }
        stepsSinceLastClick++;
        // The hit rectangle starts at y - height, so y is the top edge; mouseOver stays true while
        // held even if the pointer moves off.
        mouseOver = mouseClickIndex != -1 || GameClass.g.isJustClicked(x, y - height, width, height, false) != -1;
        doubleClicked = false;
        if (mouseClickIndex == -1) {
            mouseClickIndex = GameClass.g.isJustClicked(x, y - height, width, height);
            if (mouseClickIndex != -1) {
                // A press is ignored when another button already caught that pointer.
                if (GameClass.g.mouseCaught[mouseClickIndex]) {
                    mouseClickIndex = -1;
                } else {
                    // e.g. with threshold 25, a press 20 frames after the previous down state
                    // counts as a double click.
                    if (stepsSinceLastClick < doubleClickThreshold) {
                        doubleClicked = true;
                    }
                }
            }
        }
        if (mouseClickIndex != -1) {
            if (GameClass.g.mouseState[mouseClickIndex] == 0) {
                mouseClickIndex = -1;
            } else {

                GameClass.g.mouseCaught[mouseClickIndex] = true;

                // State 2 resets the timers and enables long press; dialog buttons move the state
                // to 1 themselves.
                if (GameClass.g.mouseState[mouseClickIndex] == 2) {
                    stepsSinceLastClick = 0;
                    mouseChangeSinceLastDownClick = 0;
                    canBeLongPressed = true;
                    if (isDialogButton) {
                        GameClass.g.mouseState[mouseClickIndex] = 1;
                    }

                } else {
                    // Pointer movement adds up while held; isLongPressed is set once and never
                    // cleared in this class.
                    mouseChangeSinceLastDownClick += Math.abs(GameClass.g.mouseDir[mouseClickIndex].x) + Math.abs(GameClass.g.mouseDir[mouseClickIndex].y);
                    if (canBeLongPressed && stepsSinceLastClick > mouseHoldTimeThreshold && mouseChangeSinceLastDownClick < mouseHoldDistThreshold) {
                        canBeLongPressed = false;
                        isLongPressed = true;
                    }
                }
            }
        }
    }

    public void draw() {
        if (isMenuButton != Menu.isOpen() && (!isDialogButton || !dialogVisible || !showDueToKeyboardVisible)) {
            return;
        }
        if (!visible) {
            return;
        }
        GameClass.g.spriteBatch.setColor(Color.WHITE);
        // Scales around the centre, e.g. scale 1.1 and width 128 shifts left by 6.4 and widens to
        // 140.8.
        GameClass.g.spriteBatch.draw(GameClass.buttonTextures[0], x - (scale - 1) * 0.5f * width, y - (1 + (scale - 1) * 0.5f) * height, scale * width, scale * height);
        if (!mouseOver && mouseClickIndex == -1) {
            // Halves the gap to the target each frame, e.g. 1 toward 1.1 goes 1.05, then 1.075.
            scale += (1 - scale) / 2;
        } else {
            scale += (1.1f - scale) / 2;
        }
        // Type 0 draws arrows rotated 0 and 180 degrees, type 1 rotated 90 and 270, type 2 a pair
        // stretched to full height, and -1 draws none.
        if (arrowsType == 0) {
            GameClass.g.spriteBatch.draw(GameClass.buttonTextures[3], x + width * 3 / 8, y - height * 4 / 16, 0, 0, width / 4, height / 4, 1, 1, 0);
            GameClass.g.spriteBatch.draw(GameClass.buttonTextures[3], x + width * 5 / 8, y - height * 12 / 16, 0, 0, width / 4, height / 4, 1, 1, 180);
        } else if (arrowsType == 1) {
            GameClass.g.spriteBatch.draw(GameClass.buttonTextures[3], x + width * 4 / 16, y - height * 5 / 8, 0, 0, width / 4, height / 4, 1, 1, 90);
            GameClass.g.spriteBatch.draw(GameClass.buttonTextures[3], x + width * 12 / 16, y - height * 3 / 8, 0, 0, width / 4, height / 4, 1, 1, 270);
        } else if (arrowsType == 2) {
            GameClass.g.spriteBatch.draw(GameClass.buttonTextures[3], x + width / 4, y - height, 0, 0, height, width / 4, 1, 1, 90);
            GameClass.g.spriteBatch.draw(GameClass.buttonTextures[3], x + width * 3 / 4, y, 0, 0, height, width / 4, 1, 1, 270);
        }
        GameClass.g.drawTextCentered(GameClass.fontSmall, text, x + width / 2, y - height / 2, Color.WHITE);
    }

    public static void drawAll() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).draw();
        }
    }

    public static void updateAll() {
        // Runs in reverse of drawing order, so buttons drawn last, on top, get first claim on a
        // pointer.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            buttons.get(i).update();
        }
    }

    public static void remove(Button b) {
        buttons.remove(b);
    }
}
