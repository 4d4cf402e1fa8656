package com.evtavio.coaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.evtavio.host.Gpu;
import com.evtavio.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VrTest {
  /** Each piece's type and control points. */
  private static List<String> pieces() {
    List<String> out = new ArrayList<>();
    // Each entry joins the segment type and its control points, so list equality compares both for
    // every piece in order.
    for (TrackCurve c : GameClass.track.curves) out.add(c.segmentType + " " + c.bezier.ctrlPoints);
    return out;
  }

  /** The viewports set over n frames: {x, y, width, height, draw calls made in it}. */
  private static List<int[]> viewports(Host host, int n) {
    // Clearing first means only the next n frames are counted, and the copy keeps later frames
    // from changing the result.
    Gpu.viewports.clear();
    host.frames(n);
    return new ArrayList<>(Gpu.viewports);
  }

  @Test
  public void startVrModeRidesInCardboardAndBackReturnsToTheEditor() {
    Player.setPreferences("shadows", true);
    Host host = Player.startEditor();
    Player.tap(host, GameClass.trackBuilder.addPieceButton);
    Player.waitForModels(host);
    List<String> before = pieces();
    assertEquals(3, before.size());

    // This is the same tap that opens TrackMenu at the end of the test. The menu item and the YES
    // button then confirm entering VR.
    host.tap(100, 60);
    Player.tapMenuItem(host, 5, 150);
    Player.tapDialogButton(host, "YES");
    assertTrue(host.activity() instanceof AndroidLauncher.CardBoardGameActivity);
    assertTrue(GameClass.isInVRMode && GameClass.trains[0].isOnCamera);
    // each frame the scene is drawn in the left, then the right half: no shadow pass, no full-screen pass
    List<int[]> eyes = viewports(host, 10);
    // Ten frames with two eye passes each give 20 viewports.
    assertEquals(20, eyes.size());
    for (int i = 0; i < eyes.size(); i++) {
      // i % 2 * 960 gives x = 0 for even entries (left eye) and 960 for odd entries (right eye).
      // Each is 960x1080 on the 1920x1080 screen.
      assertArrayEquals(new int[] {i % 2 * 960, 0, 960, 1080}, Arrays.copyOf(eyes.get(i), 4));
      assertTrue(eyes.get(i)[4] > 0);
    }
    assertEquals(0, GameClass.spriteBatch.totalRenderCalls); // no HUD

    Texture vrTexture = GameClass.tex;
    host.key("BACK");
    assertEquals(0, vrTexture.getTextureObjectHandle()); // the VR activity disposed the game it ran
    assertEquals(List.of("Press back to exit VR mode", "Exiting VR mode, please wait..."), host.toasts);
    assertTrue(host.activity() instanceof AndroidLauncher);
    assertFalse(GameClass.isInVRMode || GameClass.trains[0].isOnCamera);
    Player.waitForModels(host);
    // The track must survive leaving the editor activity and coming back.
    assertEquals(before, pieces());
    List<int[]> editor = viewports(host, 2);
    assertTrue(editor.stream().anyMatch(v -> v[2] == RayLight.MAPSIZE && v[4] > 0)); // shadows again
    // The last viewport of the two frames covers the full screen again.
    assertArrayEquals(new int[] {0, 0, 1920, 1080}, Arrays.copyOf(editor.get(editor.size() - 1), 4));
    assertTrue(GameClass.spriteBatch.totalRenderCalls > 0);
    host.tap(100, 60);
    assertTrue(TrackMenu.get().isOpen);
  }
}
