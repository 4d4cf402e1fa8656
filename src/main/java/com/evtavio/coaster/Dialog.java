/*
 * Modal dialogs kept on a shared static stack: updateAll and drawAll walk it from bottom to top,
 * so the top dialog draws last and is the only one whose buttons get dialogVisible true. A dialog
 * centres itself on the HUD, lays out one button per label, and can own a text field that receives
 * keyboard input. A button click calls buttonClicked, which subclasses such as the one in info
 * override. close removes the dialog's buttons and the dialog itself, then returns input to the
 * new top dialog's text field or to the game's input processor. On mobile, tapping the field
 * slides the dialog up for the onscreen keyboard.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.Iterator;
import java.util.Stack;

public class Dialog {
  /**
   * The last element is the active dialog; updateAll and drawAll index through the stack from the
   * bottom.
   */
  static Stack<Dialog> dialogStack = new Stack<Dialog>();
  int width;
  int height;
  String[] text;
  String title;
  int x;
  int y;
  /**
   * Target y that update eases y toward; it starts at the centred position.
   */
  int ygoal;
  Button[] buttons;
  String[] buttonLabels;
  TextField textField;

  /**
   * Builds the plain dialog first so x and y exist before the field is placed, then sends all
   * input to the field.
   */
  public Dialog(int width, int height, String title, String[] text, String[] buttonLabels, String hint) {
    this(width, height, title, text, buttonLabels);
    TextFieldStyle tfStyle = new TextFieldStyle();
    tfStyle.fontColor = Color.GRAY;
    tfStyle.font = GameClass.fontSmall;
    tfStyle.focusedFontColor = Color.WHITE;
    tfStyle.cursor = new TextureRegionDrawable(GameClass.g.tex_line);
    this.textField = new TextField("", tfStyle);
    this.textField.setSize(300, 50);
    tfStyle.selection = new TextureRegionDrawable(new TextureRegion(GameClass.g.tex, 312, 77, 1, 1));
    this.textField.setMaxLength(30);
    this.textField.setBlinkTime(0.5f);
    this.textField.setMessageText(hint);
    // The field is centred horizontally, 70 above the dialog's bottom edge; update re-applies this
    // as y moves.
    this.textField.setPosition(this.x + width / 2 - this.textField.getWidth() / 2, this.y + 70);
    Gdx.input.setInputProcessor(this.textField);
  }
  public Dialog(int width, int height, String title, String[] text, String[] buttonLabels) {
    this.width = width;
    this.height = height;
    this.text = text;
    this.title = title;
    this.x = GameClass.hudWidth / 2 - width / 2;
    this.y = GameClass.hudHeight / 2 - height / 2;
    this.ygoal = this.y;
    // Buttons
    this.buttonLabels = buttonLabels;
    buttons = new Button[buttonLabels.length];
    for (int i = 0; i < buttonLabels.length; i++) {
      // Buttons are 220 wide at 230 spacing, centred on the dialog: with two labels the offsets
      // are -115 and +115, giving x = centre -225 and centre + 5 with a 10-unit gap; a single
      // label gives centre - 110.
      buttons[i] = new Button(
          buttonLabels[i], this.x + width / 2 - 110 + (int)((i - (buttonLabels.length - 1f) / 2f) * 230),
          this.y + 60);
      buttons[i].height = 50;
      buttons[i].width = 220;
      buttons[i].isDialogButton = true;
    }
  }

  public void update() {
    if (this.textField != null) {
      this.textField.setPosition(this.x + width / 2 - this.textField.getWidth() / 2, this.y + 70);
      for (int i = 0; i < 20; i++) {
        if (GameClass.g.mouseState[i] == 2) {
          if (Mx.inBounds(GameClass.g.mouse[i].x, GameClass.g.mouse[i].y, this.textField.getX(), this.textField.getY(),
                          this.textField.getWidth(), this.textField.getHeight())) {
            // Rewriting the slot's state to 1 keeps later checks for state 2 from matching this
            // press again.
            GameClass.g.mouseState[i] = 1;
            if (GameClass.g.isMobile) {
              // Targets the top edge of the HUD while the onscreen keyboard is shown, and hides
              // the buttons.
              this.ygoal = GameClass.hudHeight - this.height;
              Gdx.input.setOnscreenKeyboardVisible(true);
              for (int j = 0; j < this.buttonLabels.length; j++) {
                this.buttons[j].showDueToKeyboardVisible = false;
              }
            }
          } else {
            // Any state-2 press outside the field, on any platform, re-centres the dialog, hides
            // the keyboard and shows the buttons again.
            this.ygoal = GameClass.hudHeight / 2 - this.height / 2;
            Gdx.input.setOnscreenKeyboardVisible(false);
            for (int j = 0; j < this.buttonLabels.length; j++) {
              this.buttons[j].showDueToKeyboardVisible = true;
            }
          }
        }
      }
    }
    // Moves 20% of the remaining distance per update, so y 100 heading for 300 becomes 140; the
    // compound assignment converts the result back to int.
    this.y += (this.ygoal - this.y) * .2f;
    for (int i = 0; i < buttonLabels.length; i++) {
      buttons[i].y = this.y + 60;
    }
    for (int i = 0; i < buttons.length; i++) {
      // A set mouseClickIndex marks a pending click; resetting it after handling makes each click
      // fire once.
      if (buttons[i].mouseClickIndex != -1) {
        buttonClicked(i);
        buttons[i].mouseClickIndex = -1;
      }
      buttons[i].dialogVisible = ((dialogStack.size() > 0 && this == dialogStack.peek()));
    }
  }

  public void draw() {
    GameClass.g.spriteBatch.setColor(0.3f, 0.4f, 0.35f, 1);
    GameClass.g.spriteBatch.draw(GameClass.g.tex_line, this.x, this.y, this.width, this.height);
    GameClass.g.drawTextCentered(this.title, this.x + this.width / 2, this.y + this.height - 25, Color.WHITE);
    if (this.textField != null) {
      // Dark strip behind the field: a line through its vertical middle, with the field height as
      // the last argument.
      GameClass.g.line(
          this.textField.getX(), this.textField.getY() + this.textField.getHeight() / 2,
          this.textField.getX() + this.textField.getWidth(),
          this.textField.getY() + this.textField.getHeight() / 2, Color.DARK_GRAY,
          this.textField.getHeight());
      this.textField.draw(GameClass.g.spriteBatch, 1);
    }
    for (int i = 0; i < this.text.length; i++) {
      // Each text line sits 30 higher than the one before, starting 55 below the top edge.
      GameClass.g.drawTextCentered(GameClass.g.fontSmall, this.text[i], this.x + width / 2,
                         this.y + height - 55 + i * 30, Color.WHITE);
    }
  }
  public void addToDialogStack() {
    dialogStack.add(this);
  }
  /**
   * Drawn from bottom to top, so the newest dialog covers the others.
   */
  public static void drawAll() {
    for (int i = 0; i < dialogStack.size(); i++) {
      dialogStack.get(i).draw();
    }
  }
  public static void updateAll() {
    for (int i = 0; i < dialogStack.size(); i++) {
      dialogStack.get(i).update();
    }
  }

  public static void info(String text) {
    new Dialog(400, 200, "INFO", new String[] {text}, new String[] {"OKAY"}) {
      @Override
      public void buttonClicked(int index) {
        if (index == 0) this.close();
      }
    }.addToDialogStack();
  }

  public void buttonClicked(int index) {
  }

  public void close() {
    // Removes the buttons first, then every stack entry that is this dialog.
    for (Button b : this.buttons) Button.remove(b);

    Iterator<Dialog> it = dialogStack.iterator();
    while (it.hasNext()) {
      if (it.next() == this) {
        it.remove();
      }
    }
    // Input goes to the new top dialog's text field if it has one, otherwise back to the game's
    // input processor.
    if (dialogStack.isEmpty()) {
      Gdx.input.setInputProcessor(GameClass.g.inputProcess);
    } else {
      if (dialogStack.peek().textField != null) {
        Gdx.input.setInputProcessor(dialogStack.peek().textField);
      } else {
        Gdx.input.setInputProcessor(GameClass.g.inputProcess);
      }
    }
  }

  public static boolean isOpen() {
    return !dialogStack.isEmpty();
  }

  /**
   * Closes the top dialog until none remain; this depends on close removing that dialog from the
   * stack.
   */
  public static void closeAll() {
    while (!dialogStack.isEmpty()) {
      dialogStack.peek().close();
    }
  }
}
