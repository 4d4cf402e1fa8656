/*
 * Renders meshes into the light's depth map: for each renderable it sets the camera's combined
 * matrix times the world transform, then draws the mesh part, and the fragment shader writes the
 * depth spread over four colour channels. init must run before begin, and begin before render,
 * because render uses the program and camera that begin bound and stored.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * The depth pass of the RayLight: renders what the light's camera sees as depth, packed into the
 * colour channels the way libGDX's DefaultShader unpacks its shadow map.
 */
public class RayLightShader implements Shader {
  /**
   * Maps clip-space z/w from [-1, 1] into [0, 1]; for example, z/w = 0 gives 0.5.
   */
  static final String VERTEX = "attribute vec3 a_position;\n"
      + "uniform mat4 u_projViewWorldTrans;\n"
      + "varying float v_depth;\n"
      + "void main() {\n"
      + "  vec4 pos = u_projViewWorldTrans * vec4(a_position, 1.0);\n"
      + "  v_depth = pos.z / pos.w * 0.5 + 0.5;\n"
      + "  gl_Position = pos;\n"
      + "}\n";
  /**
   * Each channel holds the next base-255 digit of the depth: the fract terms scale depth by 255,
   * 255² and 255³, and subtracting the next channel over 255 takes from each what the following
   * channel carries.
   */
  static final String FRAGMENT = "#ifdef GL_ES\n"
      + "precision highp float;\n"
      + "#endif\n"
      + "varying float v_depth;\n"
      + "void main() {\n"
      + "  vec4 color = vec4(v_depth, fract(v_depth * 255.0), fract(v_depth * 65025.0), fract(v_depth * 16581375.0));\n"
      + "  gl_FragColor = color - color.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);\n"
      + "}\n";

  ShaderProgram program;
  Camera camera;
  final Matrix4 projViewWorld = new Matrix4();

  @Override
  public void init() {
    program = new ShaderProgram(VERTEX, FRAGMENT);
    if (!program.isCompiled()) {
      throw new GdxRuntimeException(program.getLog());
    }
  }

  @Override
  public int compareTo(Shader other) {
    return 0;
  }

  @Override
  public boolean canRender(Renderable renderable) {
    return true;
  }

  @Override
  public void begin(Camera camera, RenderContext context) {
    this.camera = camera;
    program.bind();
    // The nearest surface must pass the depth test, so the colour left in the map is its depth.
    context.setDepthTest(GL20.GL_LEQUAL);
    context.setDepthMask(true);
  }

  @Override
  public void render(Renderable renderable) {
    program.setUniformMatrix("u_projViewWorldTrans", projViewWorld.set(camera.combined).mul(renderable.worldTransform));
    renderable.meshPart.render(program);
  }

  @Override
  public void end() {
  }

  @Override
  public void dispose() {
    program.dispose();
  }
}
