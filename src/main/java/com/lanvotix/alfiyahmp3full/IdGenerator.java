/*
 * One shared atomic counter starting at 1000, so the first next() returns 1001 and callers on
 * different threads never get the same value.
 */
package com.lanvotix.alfiyahmp3full;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that are unique while the process lives. */
final class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger(1000);

  private IdGenerator() {
  }

  static int next() {
    return lastId.incrementAndGet();
  }
}
