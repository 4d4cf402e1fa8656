/*
 * Runs the coaster game and owns its shared state, which lives mostly in public static fields that
 * other classes read: pointers, camera goals, the track, the editor and the trains. create()
 * resets the statics, builds the GL resources in makeBatches(), loads the starting track and makes
 * the HUD buttons. Each render() then runs in a fixed order: frame timing, pointer reading, any
 * pending track load, menus, dialogs and buttons, the editor when not riding, the world update,
 * the camera, the scene, an optional screenshot, and finally the HUD. In VR, onNewFrame() and
 * onDrawEye() take over from render(): the world and ride camera update once per frame, and the
 * scene is then drawn once per eye. remakeBatches() rebuilds the GL resources on a new surface and
 * reloads the track there.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.ShadowMap;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coaster.modelling.ModelMaker;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;

import java.util.ArrayList;

/**
 * The game: owns the track, the editor, the trains, the cameras and the HUD, and runs them each frame.
 * Most of its state is static, so a new instance (after VR mode) carries on with the same coaster.
 */
public class GameClass implements ApplicationListener {
  /**
   * Hooks for entering and leaving the Cardboard view. The static cardBoardInterface field below
   * holds the implementation.
   */
  public interface CardBoardInterface {
    void startCardBoard();

    void stopCardBoard();
  }

  /**
   * Set in the constructor to the newest instance, so static code can reach instance helpers such
   * as isJustClicked, line and projectPoint.
   */
  public static GameClass g;
  public static int androidVersion = 0;
  public static boolean isMobile = false;
  public static boolean isInVRMode = false;
  public static boolean isOnRideCamera = false;
  public static boolean isAnyMouseDown = false;
  public static CardBoardInterface cardBoardInterface;

  /**
   * Frame counter that beginFrame() increments. Press and tap timing compares against it through
   * mouseDownStep and lastTapStep.
   */
  public static int step = 0;
  /** Length of the last frame in 1/60 s. */
  public static float delta = 1;
  /**
   * Size of the HUD coordinate space. create() and remakeBatches() set it to the screen size
   * before makeBatches() uses it for the sprite projection and buttons are placed against it.
   */
  public static int hudWidth = 1280;
  public static int hudHeight = 720;

  public static SpriteBatch spriteBatch;
  public static ModelBatch modelBatch;
  public static BitmapFont font;
  public static BitmapFont fontSmall;
  public static Texture tex;
  public static TextureRegion tex_line;
  public static Texture logoTexture;
  public static TextureRegion[] buttonTextures = new TextureRegion[4];
  public static TextureRegion[] optionsTextures = new TextureRegion[2];
  public static TextureRegion[] colorPickerTextures = new TextureRegion[1];
  public static TextureRegion[] tutorialTextures = new TextureRegion[2];

  /**
   * recolor() finds copies of these materials in built instances by their id strings, so each id
   * must stay distinct.
   */
  public static Material material_color_track = new Material("track", ColorAttribute.createDiffuse(Color.RED));
  public static Material material_color_supports = new Material("supports", ColorAttribute.createDiffuse(Color.GRAY));
  public static Material material_train = new Material("train", ColorAttribute.createDiffuse(Color.DARK_GRAY));
  public static Material material_footers = new Material("footers", ColorAttribute.createDiffuse(Color.LIGHT_GRAY));
  public static Material material_seats = new Material("seats", ColorAttribute.createDiffuse(Color.BLACK));
  public static Material material_restraints = new Material("restraints", ColorAttribute.createDiffuse(Color.GOLD));
  public static Material material_concrete = new Material("concrete", ColorAttribute.createDiffuse(Color.LIGHT_GRAY));
  public static Material material_solid_DARKGRAY = new Material("darkgray", ColorAttribute.createDiffuse(Color.DARK_GRAY));
  static Material material_ground = new Material("ground", ColorAttribute.createDiffuse(0.3f, 0.55f, 0.25f, 1));

  public static PerspectiveCamera cam;
  /**
   * Input only moves these goals; updateCamera() eases cam toward them. camDirectionGoal is kept
   * at unit length.
   */
  public static Vector3 camPositionGoal = new Vector3();
  public static Vector3 camDirectionGoal = new Vector3();

  public static Track track;
  public static TrackBuilder trackBuilder;
  public static Train[] trains;
  public static Button resetRideButton;
  public static Button toggleRideCameraButton;
  static Button menuButton;
  static Button closeMenuButton;

  /** Name of the save whose screenshot is written after the next drawn frame. */
  public static String saveFileName;
  /** A saved track to load at the start of the next frame. */
  public static String trackToLoad;

  /**
   * Per-pointer slots indexed by Gdx pointer index, up to 20. mouse holds HUD coordinates with y
   * up, and mouseDir holds the movement since the previous frame.
   */
  public static Vector2[] mouse = new Vector2[20];
  public static Vector2[] mouseDir = new Vector2[20];
  /** 0 up, 2 the frame it went down, 1 held. */
  public static int[] mouseState = new int[20];
  /**
   * Cleared whenever a pointer goes down. updateCamera() ignores pointers marked caught, so
   * whatever else handles a pointer can keep the camera from also moving.
   */
  public static boolean[] mouseCaught = new boolean[20];
  static int[] mouseDownStep = new int[20];

  /**
   * The mouse wheel moves the camera goal along the view direction. For example, amountY = -1 adds
   * 5 times camDirectionGoal, which is 5 units forward.
   */
  public static InputProcessor inputProcess = new InputAdapter() {
    @Override
    public boolean scrolled(float amountX, float amountY) {
      camPositionGoal.add(VPool.cln(camDirectionGoal, -amountY * 5));
      return true;
    }
  };

  static Environment environment;
  static RayLight rayLight;
  /**
   * Stays null when shadows were off at the last makeBatches(); drawWorld() then skips the shadow
   * pass.
   */
  static FrameBuffer shadowBuffer;
  /** The app whose surface the GL resources were last made on. */
  static Application batchesApp;
  static Model groundModel;
  static ModelInstance ground;
  static Matrix4 rideView = new Matrix4();
  /**
   * Starts at -1 so that it cannot match any real block section count.
   */
  static int lastNumBlockSections = -1;
  /**
   * Starts at -100 so the very first press can never count as the second tap of a double tap.
   */
  static int lastTapStep = -100;
  static Vector2 lastTap = new Vector2();
  /**
   * Either -1, or 0 when pointer 0 went down as a double tap and its drag now rotates the camera
   * instead of panning.
   */
  static int rotatePointer = -1;

  /**
   * An instance flag, unlike the statics: it stops dispose() from running twice and lets pause()
   * draw only when GL resources exist.
   */
  boolean madeBatches = false;

  static {
    // The arrays start out full of nulls, so each slot gets its own vector once per class load.
    for (int i = 0; i < 20; i++) {
      mouse[i] = new Vector2();
      mouseDir[i] = new Vector2();
    }
  }

  public GameClass() {
    g = this;
  }

  @Override
  public void create() {
    // Android may start the game again in a process that ran it before, where the statics live on.
    step = 0;
    isOnRideCamera = false;
    trackToLoad = null;
    saveFileName = null;
    camPositionGoal.set(10, 30, 60);
    camDirectionGoal.set(0, -25, -60).nor();
    Dialog.dialogStack.clear();
    SaveMenu.saveMenu = null;
    Tutorial.state = -1;
    Tutorial.stateTransitionStep = 60;
    Tutorial.wasRunningLastStep = false;
    PreferencesManager.shadowStatus = -1;
    PreferencesManager.init();
    IAPController.getOwnedTrackTypes();
    Tutorial.isEnabled = PreferencesManager.getShouldShowTutorials();
    // The HUD size must be set before makeBatches(), which bakes it into the sprite projection.
    hudWidth = Gdx.graphics.getWidth();
    hudHeight = Gdx.graphics.getHeight();
    makeBatches();

    // Button statics are reset before any button is created below.
    Button.resetVars();
    trains = new Train[5]; // room for Track.numTrainsGoal
    track = new Track();
    trackBuilder = new TrackBuilder(track);
    for (int i = 0; i < trains.length; i++) {
      // Each train is bound to the placeholder track; loadTrack() below rebinds them all to the
      // loaded one.
      trains[i] = new Train(track);
    }
    menuButton = new Button("MENU", 10, hudHeight - 10);
    menuButton.width = 170;
    menuButton.height = 100;
    closeMenuButton = new Button("CLOSE", 10, hudHeight - 10);
    closeMenuButton.width = 170;
    closeMenuButton.height = 100;
    closeMenuButton.isMenuButton = true;
    // The ride and reset buttons sit 138 HUD units apart, counted from the right edge.
    toggleRideCameraButton = new Button("RIDE", hudWidth - 138, hudHeight - 10);
    resetRideButton = new Button("RESET", hudWidth - 276, hudHeight - 10);
    // Replaces the placeholder Track and disposes its curve models, then places the trains.
    loadTrack(TrackMenu.newTrack);
    Menu.closeAll();

    // The BACK key is caught so that render() decides what it does.
    Gdx.input.setCatchKey(Input.Keys.BACK, true);
    Gdx.input.setInputProcessor(inputProcess);
  }

  /** Rebuilds the GL resources on a new surface and loads the track there: in VR mode. */
  public void remakeBatches(String trackString) {
    remakeBatches(trackString, true);
  }

  /**
   * Only the GL side is rebuilt here. The track comes back from trackString, while trains, buttons
   * and camera goals stay as the statics hold them.
   */
  public void remakeBatches(String trackString, boolean vr) {
    isInVRMode = vr;
    // The old surface's app must not rebuild its shadow frame buffer on its next surface: libGDX registers each rebuilt
    // buffer again in the list it is rebuilding, without end. This game remakes its own.
    GLFrameBuffer.clearAllFrameBuffers(batchesApp);
    hudWidth = Gdx.graphics.getWidth();
    hudHeight = Gdx.graphics.getHeight();
    makeBatches();
    Menu.closeAll();
    loadTrack(trackString);
    // In VR the first train always carries the camera; otherwise it keeps the ride-camera setting
    // the player chose.
    trains[0].isOnCamera = vr || isOnRideCamera;
    // In VR the system handles BACK, because render(), which handles the key, is not the VR frame
    // path.
    Gdx.input.setCatchKey(Input.Keys.BACK, !vr);
    Gdx.input.setInputProcessor(inputProcess);
  }

  /**
   * Creates every GL-owned object the game draws with, and records in batchesApp the app they were
   * made on.
   */
  void makeBatches() {
    spriteBatch = new SpriteBatch();
    // Origin at the bottom-left with y up, matching the coordinates updatePointers() produces.
    spriteBatch.getProjectionMatrix().setToOrtho2D(0, 0, hudWidth, hudHeight);
    modelBatch = new ModelBatch();
    font = new BitmapFont();
    font.getData().setScale(2.4f);
    fontSmall = new BitmapFont();
    fontSmall.getData().setScale(1.6f);
    tex = new Texture(Gdx.files.internal("sprites.png"));
    // A single texel that line() and drawLensFlare() stretch into lines and glows.
    tex_line = new TextureRegion(tex, 129, 129, 1, 1);
    // Three 128-pixel button images sit side by side along the top row of the sprite sheet, at x
    // 0, 128 and 256.
    for (int i = 0; i < 3; i++) {
      buttonTextures[i] = new TextureRegion(tex, i * 128, 0, 128, 128);
    }
    buttonTextures[3] = new TextureRegion(tex, 384, 0, 64, 64);
    optionsTextures[0] = new TextureRegion(tex, 0, 128, 64, 64);
    optionsTextures[1] = new TextureRegion(tex, 64, 128, 64, 64);
    colorPickerTextures[0] = new TextureRegion(tex, 128, 128, 256, 32);
    tutorialTextures[0] = new TextureRegion(tex, 384, 64, 64, 96);
    tutorialTextures[1] = new TextureRegion(tex, 448, 160, 64, 64);
    logoTexture = new Texture(Gdx.files.internal("logo.png"));

    environment = new Environment();
    environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1));
    rayLight = new RayLight(400, new Vector3(-1, -2, -0.7f), environment);
    // The preference is read only here to create the buffer; drawWorld() reads it again each frame
    // before using it.
    if (PreferencesManager.getShouldShowShadows()) {
      shadowBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, RayLight.MAPSIZE, RayLight.MAPSIZE, true);
      final TextureDescriptor<Texture> depthMap = new TextureDescriptor<Texture>(shadowBuffer.getColorBufferTexture(),
          Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest, Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
      // The shadow map hands the shaders the light camera's combined matrix at each call, so
      // changes to rayLight.camera are picked up when drawing.
      environment.shadowMap = new ShadowMap() {
        @Override
        public Matrix4 getProjViewTrans() {
          return rayLight.camera.combined;
        }

        @Override
        public TextureDescriptor getDepthMap() {
          return depthMap;
        }
      };
    }
    // A box 3000 wide, 1 high and 3000 deep, centred at y = -0.5, so its top face lies at y = 0.
    // The camera's far plane of 3000 matches this size.
    groundModel = new ModelBuilder().createBox(3000, 1, 3000, material_ground, Usage.Position | Usage.Normal);
    ground = new ModelInstance(groundModel, 0, -0.5f, 0);

    cam = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    cam.near = 0.3f;
    cam.far = 3000;
    // The camera starts exactly on its goals, so a rebuilt surface shows no easing sweep.
    cam.position.set(camPositionGoal);
    cam.direction.set(camDirectionGoal);
    cam.update();
    Train.initSound();
    batchesApp = Gdx.app;
    madeBatches = true;
  }

  @Override
  public void resize(int width, int height) {
    // Only the 3D viewport follows the window; the HUD keeps its size from the last makeBatches().
    cam.viewportWidth = width;
    cam.viewportHeight = height;
    cam.update();
  }

  @Override
  public void render() {
    beginFrame();
    updatePointers();
    // A pending load is applied first, so every later step of this frame sees the new track.
    if (trackToLoad != null) {
      loadTrack(trackToLoad);
      trackToLoad = null;
    }
    // While a dialog is open, the menus neither update nor take input.
    if (!Dialog.isOpen()) {
      TrackMenu.get().update();
      SaveMenu.get().update();
      ColorPickerMenu.get().update();
      TrackTypeMenu.get().update();
      OptionsMenu.get().update();
    }
    Dialog.updateAll();
    Button.updateAll();
    updateHudButtons();
    if (!isOnRideCamera) {
      trackBuilder.update();
    }
    updateWorld();
    // Colour changes picked in the menu are applied after the world update, once per frame.
    for (Menu.MenuItem item : ColorPickerMenu.get().items) {
      if (((ColorPickerMenu.ColorPickerMenuItem) item).pendingColorUpdate) {
        ((ColorPickerMenu.ColorPickerMenuItem) item).onColorChanged();
      }
    }
    // BACK closes the top dialog first, then any open menus, and otherwise sends message 1 to the
    // launcher.
    if (Gdx.input.isKeyJustPressed(Input.Keys.BACK)) {
      if (Dialog.isOpen()) {
        Dialog.dialogStack.peek().close();
      } else if (Menu.isOpen()) {
        Menu.closeAll();
      } else {
        AndroidLauncher.sendMessage(1, "");
      }
    }
    // The camera is placed before drawScene() so the frame draws from this frame's view.
    if (isOnRideCamera) {
      placeRideCamera();
    } else {
      updateCamera();
    }

    drawScene();
    // The screenshot is taken after the scene but before drawHud(), so the thumbnail holds no HUD.
    if (saveFileName != null) {
      saveScreenshot(saveFileName);
      saveFileName = null;
    }
    drawHud();
  }

  void beginFrame() {
    step++;
    // delta measures the frame in sixtieths of a second, clamped to the range 1 to 3. A 25 ms
    // frame gives 1.5, a 10 ms frame rises to 1, and a 100 ms frame drops to 3.
    delta = Mx.within(Gdx.graphics.getDeltaTime() * 60, 1, 3);
  }

  /** Reads the pointers: HUD coordinates with y up. */
  void updatePointers() {
    isAnyMouseDown = false;
    for (int i = 0; i < 20; i++) {
      if (Gdx.input.isTouched(i)) {
        // Scales screen pixels to HUD units and flips y. With a 1920x1080 screen and a 1280x720
        // HUD, a touch at (960, 270) becomes (640, 540).
        float x = Gdx.input.getX(i) * hudWidth / (float) Gdx.graphics.getWidth();
        float y = hudHeight - Gdx.input.getY(i) * hudHeight / (float) Gdx.graphics.getHeight();
        // On a fresh press mouseDir is zeroed, so the first frame reports no jump from wherever
        // the pointer last was.
        if (mouseState[i] == 0) {
          mouseState[i] = 2;
          mouseCaught[i] = false;
          mouseDownStep[i] = step;
          mouseDir[i].set(0, 0);
          // A second press of pointer 0 within 20 steps and 80 HUD units of the last tap starts a
          // rotate drag.
          if (i == 0 && step - lastTapStep < 20 && lastTap.dst(x, y) < 80) {
            rotatePointer = 0;
          }
        } else {
          mouseState[i] = 1;
          mouseDir[i].set(x - mouse[i].x, y - mouse[i].y);
        }
        mouse[i].set(x, y);
        isAnyMouseDown = true;
      } else {
        // On release of pointer 0, a press held for under 15 steps that was not rotating is
        // recorded as a tap for the double-tap test.
        if (mouseState[i] != 0 && i == 0) {
          if (step - mouseDownStep[i] < 15 && rotatePointer != 0) {
            lastTapStep = step;
            lastTap.set(mouse[i]);
          }
          rotatePointer = -1;
        }
        mouseState[i] = 0;
        mouseDir[i].set(0, 0);
      }
    }
  }

  void updateHudButtons() {
    // A button's mouseClickIndex becomes something other than -1 when it is clicked. Setting it
    // back to -1 makes each click act only once.
    if (menuButton.mouseClickIndex != -1) {
      menuButton.mouseClickIndex = -1;
      TrackMenu.get().open();
    }
    if (closeMenuButton.mouseClickIndex != -1) {
      closeMenuButton.mouseClickIndex = -1;
      Menu.closeAll();
    }
    if (toggleRideCameraButton.mouseClickIndex != -1) {
      toggleRideCameraButton.mouseClickIndex = -1;
      isOnRideCamera = !isOnRideCamera;
      trains[0].isOnCamera = isOnRideCamera;
      toggleRideCameraButton.text = isOnRideCamera ? "EDIT" : "RIDE";
    }
    if (resetRideButton.mouseClickIndex != -1) {
      resetRideButton.mouseClickIndex = -1;
      resetTrains();
    }
  }

  /** Trains, model making and saving: what runs whether or not the player is editing. */
  void updateWorld() {
    // Any change in the number of block sections puts the trains back.
    if (track.numBlockSections != lastNumBlockSections) {
      resetTrains();
    }
    // Models first: making the station's model sets its speed and brake, which a train reads on entering it.
    ModelMaker.update();
    for (Train train : trains) {
      train.update();
      if (train.exists) {
        train.loopSound();
      }
    }
    TrackSaver.update();
    Autosaver.update();
  }

  /** Puts the trains back: trains[0] in the station, one more at each block brake the sections allow; each rolls to its stop there. */
  public void resetTrains() {
    // Recording the count here stops updateWorld() from resetting again next frame.
    lastNumBlockSections = track.numBlockSections;
    // Caps the number of trains at one fewer than the block sections and at the goal, but never
    // below 1. For example, a goal of 3 with 3 sections gives min(3, 2) = 2 trains, and 0 sections
    // gives max(1, -1) = 1.
    int count = Math.max(1, Math.min(track.numTrainsGoal, track.numBlockSections - 1));
    for (int i = 0; i < trains.length; i++) {
      trains[i].exists = i < count;
      trains[i].speed = 5; // as a new Train: a train at rest mid-station would never reach the stop that starts its hold
      // Every train first gets the station defaults: posM 5 in the last block section. Only
      // trains[1] and later are moved by the loop below.
      trains[i].posM = 5;
      trains[i].blockSection = track.numBlockSections - 1;
      trains[i].isInBlockBrakesOrStation = false;
      trains[i].wasInStation = true;
      trains[i].leaveStationStep = -1;
      trains[i].lookAheadDistance = -1;
    }
    int placed = 1;
    int section = -1;
    boolean waitingForSection = false;
    float start = 0;
    // Walks the curves, with start holding the distance along the track at which each curve
    // begins.
    for (int c = 0; c < track.curves.size() && placed < count; c++) {
      TrackCurve curve = track.curves.get(c);
      boolean isBrake = curve.segmentType == TrackCurve.SegmentType.BLOCKBRAKE;
      if (isBrake && !waitingForSection) {
        // Centres the train on the brake curve. For example, with start 100, a curve length of 20,
        // a carLength of 2 and 4 cars, posM = 100 + 10 - 4 = 106.
        trains[placed].posM = start + curve.bezier.length / 2 - Train.carLength * Train.numCars / 2;
        trains[placed].blockSection = section;
        trains[placed].wasInStation = false;
        placed++;
      }
      // A run of adjacent brake or station curves counts as one stop: only its first brake takes a
      // train. The section number rises at the first ordinary curve after the run. For example, if
      // curve 0 is the station, curve 1 raises section from -1 to 0, so a brake later on gets
      // blockSection 0.
      if (isBrake || curve.segmentType == TrackCurve.SegmentType.STATION) {
        waitingForSection = true;
      } else if (waitingForSection) {
        waitingForSection = false;
        section++;
      }
      start += curve.bezier.length;
    }
    for (Train train : trains) {
      // Wraps posM into [0, length). For example, with a track length of 500, a posM of -3 becomes
      // 497, and 505 becomes 5.
      train.posM = (train.posM + track.length) % track.length;
      train.pos = track.lenToPos(train.posM);
      train.positionCars(train.pos);
    }
  }

  void updateCamera() {
    if (!Menu.isOpen() && !Dialog.isOpen()) {
      // Only the first two pointers that are held and uncaught count; a pointer on its first frame
      // (state 2) is not yet counted.
      int first = -1;
      int second = -1;
      for (int i = 0; i < 20; i++) {
        if (mouseState[i] == 1 && !mouseCaught[i]) {
          if (first == -1) {
            first = i;
          } else if (second == -1) {
            second = i;
          }
        }
      }
      // Panning and the W/S/A/D keys move on the ground plane, so flatDir drops the vertical part
      // of the view and right is flatDir crossed with the up axis.
      Vector3 flatDir = VPool.get(camDirectionGoal.x, 0, camDirectionGoal.z).nor();
      Vector3 right = VPool.cln(flatDir).crs(Vector3.Y);
      // Panning speeds up with height. At y = 50 it is 0.05 + 0.15 = 0.2 world units per HUD unit.
      float speed = 0.05f + Math.abs(cam.position.y) * 0.003f;
      if (second != -1) {
        Vector2 a = mouse[first];
        Vector2 b = mouse[second];
        // The previous finger positions are rebuilt from the current ones minus this frame's
        // movement, so no extra state is needed.
        float prevDis = Mx.calcDis(a.x - mouseDir[first].x, a.y - mouseDir[first].y, b.x - mouseDir[second].x, b.y - mouseDir[second].y);
        float prevAngle = Mx.calcAngle(a.x - mouseDir[first].x, a.y - mouseDir[first].y, b.x - mouseDir[second].x, b.y - mouseDir[second].y);
        // Spreading the fingers moves the goal forward by 0.05 per HUD unit of added distance.
        // Twisting yaws by the change in angle, and moving both fingers up or down pitches.
        camPositionGoal.add(VPool.cln(camDirectionGoal, (Mx.calcDis(a.x, a.y, b.x, b.y) - prevDis) * 0.05f));
        rotateCamera(Mx.calcAngle(a.x, a.y, b.x, b.y) - prevAngle, (mouseDir[first].y + mouseDir[second].y) * 0.1f);
      } else if (first != -1 && first == rotatePointer) {
        rotateCamera(-mouseDir[first].x * 0.2f, mouseDir[first].y * 0.2f);
      } else if (first != -1) {
        // The goal moves against the drag so the ground follows the finger.
        camPositionGoal.sub(VPool.cln(right, mouseDir[first].x * speed)).sub(VPool.cln(flatDir, mouseDir[first].y * speed));
      }
      float keySpeed = speed * 10;
      if (Gdx.input.isKeyPressed(Input.Keys.W)) camPositionGoal.add(VPool.cln(flatDir, keySpeed));
      if (Gdx.input.isKeyPressed(Input.Keys.S)) camPositionGoal.sub(VPool.cln(flatDir, keySpeed));
      if (Gdx.input.isKeyPressed(Input.Keys.D)) camPositionGoal.add(VPool.cln(right, keySpeed));
      if (Gdx.input.isKeyPressed(Input.Keys.A)) camPositionGoal.sub(VPool.cln(right, keySpeed));
      if (Gdx.input.isKeyPressed(Input.Keys.T)) camPositionGoal.add(VPool.cln(camDirectionGoal, keySpeed));
      if (Gdx.input.isKeyPressed(Input.Keys.G)) camPositionGoal.sub(VPool.cln(camDirectionGoal, keySpeed));
      if (Gdx.input.isKeyPressed(Input.Keys.Q)) rotateCamera(1.5f, 0);
      if (Gdx.input.isKeyPressed(Input.Keys.E)) rotateCamera(-1.5f, 0);
      if (Gdx.input.isKeyPressed(Input.Keys.R)) rotateCamera(0, 1.5f);
      if (Gdx.input.isKeyPressed(Input.Keys.F)) rotateCamera(0, -1.5f);
      // Keeps the camera goal at least 1 above the ground's top face.
      camPositionGoal.y = Math.max(1, camPositionGoal.y);
    }
    // Ease toward the goals, and settle on them exactly once close.
    cam.position.add(VPool.cln(camPositionGoal).sub(cam.position).scl(0.2f));
    // Snaps once within a distance of 0.01 for position and 0.001 for direction. Without the snap,
    // easing by a fifth of the gap each frame would only ever approach the goal.
    if (cam.position.dst2(camPositionGoal) < 0.0001f) {
      cam.position.set(camPositionGoal);
    }
    cam.direction.add(VPool.cln(camDirectionGoal).sub(cam.direction).scl(0.2f)).nor();
    if (cam.direction.dst2(camDirectionGoal) < 0.000001f) {
      cam.direction.set(camDirectionGoal);
    }
    cam.up.set(Vector3.Y);
    cam.update();
  }

  /** Turns the camera goal: yaw about the vertical, pitch about its right axis (degrees). */
  void rotateCamera(float yaw, float pitch) {
    camDirectionGoal.rotate(Vector3.Y, yaw);
    // The axis is perpendicular to both the view and the vertical, so turning about it tilts the
    // view up or down.
    Vector3 axis = VPool.cln(camDirectionGoal).crs(Vector3.Y).nor();
    camDirectionGoal.rotate(axis, pitch);
    // A pitch that would bring the view within about 14 degrees of straight up or down is undone.
    // There the cross product with Y vanishes, and yaw and pitch would stop behaving.
    if (Math.abs(camDirectionGoal.y) > 0.97f) {
      camDirectionGoal.rotate(axis, -pitch);
    }
    camDirectionGoal.nor();
  }

  /** The camera in trains[0]'s head car, looking along the track. */
  void placeRideCamera() {
    float headPos = trains[0].carPos[0];
    Vector3 up = VPool.cln(track.nor(headPos)).nor();
    // The eye sits 1.3 units along the track normal, or -1.8 when the track is inverted.
    cam.position.set(track.pos(headPos)).add(VPool.cln(up, track.isInverted ? -1.8f : 1.3f));
    cam.direction.set(track.dir(headPos)).nor();
    cam.up.set(up);
    cam.update();
  }

  /** The sky and the 3D scene on the whole screen: what a save's screenshot shows. */
  void drawScene() {
    // The viewport is reset to the full screen before clearing to the sky colour.
    Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    Gdx.gl.glClearColor(0.55f, 0.75f, 1f, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    drawWorld();
  }

  void drawWorld() {
    // Shadow pass: the track and trains are drawn from the light's camera into a buffer cleared to
    // white. The ground is left out of this pass; it only receives shadows.
    if (shadowBuffer != null && PreferencesManager.getShouldShowShadows()) {
      shadowBuffer.begin();
      Gdx.gl.glClearColor(1, 1, 1, 1);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
      rayLight.modelBatch.begin(rayLight.camera);
      track.draw(rayLight.modelBatch);
      for (Train train : trains) {
        train.draw(rayLight.modelBatch);
      }
      rayLight.modelBatch.end();
      shadowBuffer.end();
    }
    modelBatch.begin(cam);
    modelBatch.render(ground, environment);
    track.draw(modelBatch, environment);
    for (Train train : trains) {
      train.draw(modelBatch, environment);
    }
    modelBatch.end();
  }

  void drawHud() {
    spriteBatch.begin();
    // The lens flare is drawn first so that every other HUD element lies on top of it.
    if (PreferencesManager.getShouldShowLensFlare()) {
      drawLensFlare();
    }
    if (!isOnRideCamera && !Menu.isOpen()) {
      // The selected curve's 2D overlay and the builder HUD appear only while editing with no menu
      // open.
      track.curves.get(track.selectedTrackIndex).draw2d();
      trackBuilder.drawHud();
    }
    Tutorial.drawAndUpdate();
    TrackMenu.get().draw(spriteBatch);
    SaveMenu.get().draw(spriteBatch);
    ColorPickerMenu.get().draw(spriteBatch);
    TrackTypeMenu.get().draw(spriteBatch);
    OptionsMenu.get().draw(spriteBatch);
    Dialog.drawAll();
    Button.drawAll();
    spriteBatch.end();
  }

  /** A few glows on the line from the sun through the middle of the screen. */
  void drawLensFlare() {
    // The sun is placed 1000 units from the camera, against the light's direction, and projected
    // onto the HUD.
    Vector3 sun = projectPoint(VPool.cln(rayLight.direction, -1000).add(cam.position));
    // The -100 marker from projectPoint() means the sun is behind the camera.
    if (sun.x == -100 || !Mx.inBounds(sun.x, sun.y, 0, 0, hudWidth, hudHeight)) {
      return;
    }
    float sunX = sun.x;
    float sunY = sun.y;
    for (int i = 0; i < 4; i++) {
      float size = 160 - i * 30;
      // The glows sit at 0, 0.6, 1.2 and 1.8 times the way from the sun to the screen centre.
      // Their sizes are 160, 130, 100 and 70, and their alpha drops from 0.25 to 0.10.
      float x = sunX + (hudWidth / 2f - sunX) * i * 0.6f;
      float y = sunY + (hudHeight / 2f - sunY) * i * 0.6f;
      spriteBatch.setColor(1, 1, 0.8f, 0.25f - i * 0.05f);
      spriteBatch.draw(tex_line, x - size / 2, y - size / 2, size, size);
    }
    // White is restored so later sprites are not tinted.
    spriteBatch.setColor(Color.WHITE);
  }

  void saveScreenshot(String name) {
    int w = Gdx.graphics.getBackBufferWidth();
    int h = Gdx.graphics.getBackBufferHeight();
    Pixmap screen = Pixmap.createFromFrameBuffer(0, 0, w, h);
    // A quarter-size thumbnail; a 1920x1080 back buffer gives 480x270.
    Pixmap thumbnail = new Pixmap(w / 4, h / 4, Pixmap.Format.RGBA8888);
    thumbnail.drawPixmap(screen, 0, 0, w, h, 0, 0, w / 4, h / 4);
    // The frame buffer's rows run bottom to top: turn the picture upright.
    Pixmap upright = new Pixmap(w / 4, h / 4, Pixmap.Format.RGBA8888);
    // With blending off, the copied rows replace pixels instead of being mixed with the new
    // pixmap's contents.
    upright.setBlending(Pixmap.Blending.None);
    // Thumbnail row r lands on row h/4 - 1 - r.
    for (int row = 0; row < h / 4; row++) {
      upright.drawPixmap(thumbnail, 0, h / 4 - 1 - row, 0, row, w / 4, 1);
    }
    PixmapIO.writePNG(Gdx.files.local(SaveMenu.baseDirectory + name + ".png"), upright);
    screen.dispose();
    thumbnail.dispose();
    upright.dispose();
    // The save menu is told about the named entry after its PNG is written.
    SaveMenu.get().updateEntries(name);
  }

  /**
   * The VR frame path runs no input, menus, editor or HUD: only the trains, model making, saving
   * and the ride camera.
   */
  public void onNewFrame(HeadTransform headTransform) {
    beginFrame();
    updateWorld();
    placeRideCamera();
    // The ride view is kept because onDrawEye() overwrites cam.view for each eye.
    rideView.set(cam.view);
    Gdx.gl.glClearColor(0.55f, 0.75f, 1f, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
  }

  /** Draws the 3D scene for one eye: the ride view turned by the eye's view (head included). */
  public void onDrawEye(Eye eye) {
    // The eye's view, which includes the head, is applied on top of the ride view.
    cam.view.set(eye.getEyeView()).mul(rideView);
    cam.projection.set(eye.getPerspective(cam.near, cam.far));
    // The combined matrix is rebuilt by hand; cam.update() would recompute the view from position
    // and direction and lose the eye's view.
    cam.combined.set(cam.projection).mul(cam.view);
    // Only depth is cleared per eye, so the sky colour cleared once in onNewFrame() remains.
    Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
    drawWorld();
  }

  public void loadTrack(String trackString) {
    Track old = track;
    track = TrackSaver.toTrack(trackString);
    // The builder is pointed at the new track and at the bezier of its selected curve before its
    // indices and stored values are refreshed.
    trackBuilder.track = track;
    trackBuilder.curBezier = track.curves.get(track.selectedTrackIndex).bezier;
    trackBuilder.updatePieceIndices();
    trackBuilder.setCurValuesToTrackPieceStoreValues();
    for (Train train : trains) {
      train.track = track;
    }
    // Models are made before resetTrains(), which positions the cars.
    Train.makeModelsForAll();
    resetTrains();
    // The old track's models are disposed only after everything points at the new track. The
    // identity check skips this if the same object came back.
    if (old != null && old != track) {
      for (TrackCurve curve : old.curves) {
        curve.disposeModels();
      }
      if (old.supportsModel != null) {
        old.supportsModel.dispose();
      }
    }
  }

  public void changeTrackColor(float r, float g, float b) {
    recolor(material_color_track, r, g, b);
  }

  public void changeSupportsColor(float r, float g, float b) {
    recolor(material_color_supports, r, g, b);
  }

  public void changeTrainColor(float r, float g, float b) {
    recolor(material_train, r, g, b);
  }

  /** Sets the colour of the material, and of its copies in what is already built. */
  void recolor(Material material, float r, float g, float b) {
    material.set(ColorAttribute.createDiffuse(r, g, b, 1));
    // The instances gathered can include nulls, such as a missing low-poly instance or supports
    // instance; the null check below skips them.
    ArrayList<ModelInstance> instances = new ArrayList<ModelInstance>();
    for (TrackCurve curve : track.curves) {
      instances.addAll(curve.modelInstances);
      instances.add(curve.lowPolyModelInstance);
    }
    instances.add(track.supportsModelInstance);
    for (Train train : trains) {
      for (ModelInstance car : train.carModelInstances) {
        instances.add(car);
      }
    }
    for (ModelInstance instance : instances) {
      // Each built instance holds its own copy of the material, found by id, so setting the shared
      // material alone would only affect what is built later.
      Material copy = instance == null ? null : instance.getMaterial(material.id);
      if (copy != null) {
        copy.set(ColorAttribute.createDiffuse(r, g, b, 1));
      }
    }
  }

  /** Index of a pointer that went down this frame inside the box (x, y bottom-left), or -1. */
  public int isJustClicked(float x, float y, float w, float h) {
    return isJustClicked(x, y, w, h, true);
  }

  /** With justDown false, any pointer held over the box counts. */
  public int isJustClicked(float x, float y, float w, float h, boolean justDown) {
    for (int i = 0; i < 20; i++) {
      // The first matching pointer index wins. With justDown, only a pointer in state 2, on its
      // first frame, can match.
      if ((justDown ? mouseState[i] == 2 : mouseState[i] != 0) && Mx.inBounds(mouse[i].x, mouse[i].y, x, y, w, h)) {
        return i;
      }
    }
    return -1;
  }

  /** The HUD point of a world point; x is -100 when it is behind the camera. */
  public Vector3 projectPoint(Vector3 v) {
    // A point at or behind the camera plane gets the (-100, -100) marker instead of being
    // projected.
    if (VPool.cln(v).sub(cam.position).dot(cam.direction) <= 0) {
      return VPool.get(-100, -100, 0);
    }
    Vector3 p = cam.project(VPool.cln(v), 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    // Projects in screen pixels, then scales to HUD units.
    return p.set(p.x * hudWidth / Gdx.graphics.getWidth(), p.y * hudHeight / Gdx.graphics.getHeight(), 0);
  }

  public void drawTextCentered(String text, float x, float y, Color color) {
    drawTextCentered(font, text, x, y, color);
  }

  /**
   * One layout is reused for every text draw to avoid allocating per call.
   */
  final GlyphLayout layout = new GlyphLayout();

  public void drawTextCentered(BitmapFont font, String text, float x, float y, Color color) {
    layout.setText(font, text, color, 0, com.badlogic.gdx.utils.Align.left, false);
    // Centres the text on (x, y). BitmapFont draws down from the given y, so half the height is
    // added.
    font.draw(spriteBatch, layout, x - layout.width / 2, y + layout.height / 2);
  }

  public void line(float x1, float y1, float x2, float y2, Color color) {
    line(x1, y1, x2, y2, color, 2);
  }

  public void line(float x1, float y1, float x2, float y2, Color color, float width) {
    spriteBatch.setColor(color);
    // Stretches the 1x1 texel to the line's length and width and rotates it about the middle of
    // its left edge. For example, from (0, 0) to (3, 4) gives a length of 5 at about 53.13
    // degrees.
    spriteBatch.draw(tex_line, x1, y1 - width / 2, 0, width / 2, Mx.calcDis(x1, y1, x2, y2), width, 1, 1, Mx.calcAngle(x1, y1, x2, y2));
    spriteBatch.setColor(Color.WHITE);
  }

  public void lineProject(Vector3 a, Vector3 b, Color color) {
    lineProject(a, b, color, 2);
  }

  public void lineProject(Vector3 a, Vector3 b, Color color, float width) {
    Vector3 pa = projectPoint(a);
    Vector3 pb = projectPoint(b);
    // If either end is behind the camera, no line is drawn.
    if (pa.x != -100 && pb.x != -100) {
      line(pa.x, pa.y, pb.x, pb.y, color, width);
    }
  }

  @Override
  public void pause() {
    if (track != null) {
      // The autosave runs, and then the screenshot is written under whatever name saveFileName
      // holds at that moment.
      Autosaver.saveTrackWithScreenshot();
      if (madeBatches) {
        // no frame follows until the app is back: draw the scene now (the GL thread still has it) for the screenshot
        drawScene();
        saveScreenshot(saveFileName);
        saveFileName = null;
      }
    }
  }

  @Override
  public void resume() {
  }

  @Override
  public void dispose() {
    if (!madeBatches) {
      return;
    }
    // Cleared first, so a second call returns at once.
    madeBatches = false;
    spriteBatch.dispose();
    modelBatch.dispose();
    font.dispose();
    fontSmall.dispose();
    tex.dispose();
    logoTexture.dispose();
    groundModel.dispose();
    if (shadowBuffer != null) {
      shadowBuffer.dispose();
      // Set to null so drawWorld() skips the shadow pass until a rebuild makes a new buffer.
      shadowBuffer = null;
    }
    Train.disposeSounds();
  }
}
