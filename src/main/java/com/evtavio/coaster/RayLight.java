/*
 * Sets up a directional light with a matching camera: the direction is scaled to unit length, the
 * camera sits length units back along it, and a white DirectionalLight is added to the
 * environment. A ModelBatch using RayLightShader for every renderable exists only when shadows are
 * enabled, or after initModelbatch.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.Vector3;

public class RayLight {

    Vector3 direction;
    Vector3 position;
    float rayShaderLength;
    ModelBatch modelBatch;
    OrthographicCamera camera;
    float length;
    static int MAPSIZE = 1024;
    static float integrity = 2;

    public RayLight(float length, Vector3 direction, Environment environment) {
        // clamp(1, 1) rescales the caller's vector in place to unit length, so the argument is
        // changed and shared here.
        this.direction = direction.clamp(1, 1);

        this.length = length;
        position = direction.cpy().clamp(1, 1).scl(-length);

        camera = new OrthographicCamera(1024, 1024);

        camera.direction.set(direction).scl(1);
        camera.position.set(position);
        camera.near = 10;
        // With length 100, the camera sits 100 units back and sees up to 150, past the origin.
        camera.far = length * 3 / 2;
        rayShaderLength = length * 4;
        camera.update();

        if (PreferencesManager.getShouldShowShadows()) {
            initModelbatch();
        }

        environment.add((new DirectionalLight()).set(1, 1, 1, direction.x, direction.y, direction.z));
    }

    public void initModelbatch() {
        if (modelBatch == null) {
            modelBatch = new ModelBatch(new DefaultShaderProvider() {
                @Override
                protected Shader createShader(Renderable renderable) {
                    return new RayLightShader();
                }
            });
        }
    }

}
