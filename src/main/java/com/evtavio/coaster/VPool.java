package com.evtavio.coaster;

import com.badlogic.gdx.math.Vector3;

/**
 * Short-lived Vector3s taken from rings, so hot paths do not allocate. A vector stays valid until
 * its ring comes round again. get/cln serve the render thread, cln2 also the model-making thread;
 * each thread has its own rings.
 */
public class VPool {
  static final int SIZE = 8192;

  static class Ring {
    final Vector3[] vectors = new Vector3[SIZE];
    int next = 0;

    Ring() {
      for (int i = 0; i < SIZE; i++) {
        vectors[i] = new Vector3();
      }
    }

    Vector3 next() {
      next = (next + 1) % SIZE;
      return vectors[next];
    }
  }

  static final ThreadLocal<Ring> ring = ThreadLocal.withInitial(Ring::new);
  static final ThreadLocal<Ring> ring2 = ThreadLocal.withInitial(Ring::new);

  public static Vector3 get(float x, float y, float z) {
    return ring.get().next().set(x, y, z);
  }

  public static Vector3 cln(Vector3 v) {
    return ring.get().next().set(v);
  }

  public static Vector3 cln(Vector3 v, float scale) {
    return ring.get().next().set(v).scl(scale);
  }

  public static Vector3 cln2(Vector3 v) {
    return ring2.get().next().set(v);
  }

  public static Vector3 cln2(Vector3 v, float scale) {
    return ring2.get().next().set(v).scl(scale);
  }
}
