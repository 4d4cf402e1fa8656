package com.evtavio.coaster;

import com.badlogic.gdx.math.Vector3;

/**
 * A vector for the model-making thread. libGDX's Vector3.rotateRad goes through a static matrix,
 * which two threads must not share; this one rotates with its own arithmetic and no temporaries.
 */
public class Vector3Async {
  public float x;
  public float y;
  public float z;

  public Vector3Async(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public static Vector3Async cpy(Vector3 v) {
    return new Vector3Async(v.x, v.y, v.z);
  }

  public Vector3Async cpy() {
    return new Vector3Async(x, y, z);
  }

  public Vector3Async add(Vector3Async v) {
    x += v.x;
    y += v.y;
    z += v.z;
    return this;
  }

  public Vector3Async sub(Vector3Async v) {
    x -= v.x;
    y -= v.y;
    z -= v.z;
    return this;
  }

  public Vector3Async crs(Vector3Async v) {
    return crs(v.x, v.y, v.z);
  }

  public Vector3Async crs(float vx, float vy, float vz) {
    float cx = y * vz - z * vy;
    float cy = z * vx - x * vz;
    float cz = x * vy - y * vx;
    x = cx;
    y = cy;
    z = cz;
    return this;
  }

  public float dot(Vector3Async v) {
    return x * v.x + y * v.y + z * v.z;
  }

  /** Scales the vector so its length lies between min and max, as Vector3.clamp does. */
  public Vector3Async clamp(float min, float max) {
    float len2 = dot(this);
    if (len2 == 0f) {
      return this;
    }
    float scale = 1;
    if (len2 > max * max) {
      scale = (float) Math.sqrt(max * max / len2);
    } else if (len2 < min * min) {
      scale = (float) Math.sqrt(min * min / len2);
    }
    x *= scale;
    y *= scale;
    z *= scale;
    return this;
  }

  /** Rotates about the axis by the angle in radians, right-handed (Rodrigues' formula). */
  public Vector3Async rotateRad(Vector3Async axis, float rad) {
    float len = (float) Math.sqrt(axis.dot(axis));
    if (len == 0) {
      return this;
    }
    float kx = axis.x / len;
    float ky = axis.y / len;
    float kz = axis.z / len;
    float cos = (float) Math.cos(rad);
    float sin = (float) Math.sin(rad);
    float kDotV = (kx * x + ky * y + kz * z) * (1 - cos);
    float rx = x * cos + (ky * z - kz * y) * sin + kx * kDotV;
    float ry = y * cos + (kz * x - kx * z) * sin + ky * kDotV;
    float rz = z * cos + (kx * y - ky * x) * sin + kz * kDotV;
    x = rx;
    y = ry;
    z = rz;
    return this;
  }

  public Vector3 toVector3() {
    return new Vector3(x, y, z);
  }
}
