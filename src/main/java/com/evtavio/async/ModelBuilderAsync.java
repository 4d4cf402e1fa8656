package com.evtavio.async;

import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;

/**
 * A ModelBuilder shared between threads: begin() and end() run on the GL thread, while the parts are
 * filled on the model-making thread. Building parts touches no GL state; only end() makes the meshes.
 */
public class ModelBuilderAsync extends ModelBuilder {
}
