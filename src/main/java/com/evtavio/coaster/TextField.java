package com.evtavio.coaster;

/**
 * The text box of a Dialog. With no Stage around it, it is itself the InputProcessor the Dialog
 * installs: typed characters are appended (up to the maximum length), backspace removes the last one.
 */
public class TextField extends com.badlogic.gdx.scenes.scene2d.ui.TextField implements com.badlogic.gdx.InputProcessor {

  public TextField(String text, TextFieldStyle style) {
    super(text, style);
  }

  @Override
  public boolean keyTyped(char character) {
    if (character == BACKSPACE) {
      if (getText().length() > 0) {
        setText(getText().substring(0, getText().length() - 1));
      }
    } else if (character >= ' ') {
      appendText(String.valueOf(character));
    }
    return true;
  }

  @Override
  public boolean keyDown(int keycode) {
    return false;
  }

  @Override
  public boolean keyUp(int keycode) {
    return false;
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button) {
    return false;
  }

  @Override
  public boolean touchUp(int screenX, int screenY, int pointer, int button) {
    return false;
  }

  @Override
  public boolean touchDragged(int screenX, int screenY, int pointer) {
    return false;
  }

  @Override
  public boolean mouseMoved(int screenX, int screenY) {
    return false;
  }

  @Override
  public boolean scrolled(float amountX, float amountY) {
    return false;
  }
}
