/*
 * Remembers the last reading of each named counter and turns new readings into increments.
 */
package ai.pearl.arm;

import java.util.HashMap;
import java.util.Map;

final class ChildWorkCounters {
  private final Map<String, Long> values = new HashMap<>();

  void clear() {
    values.clear();
  }

  /**
   * The first reading for a key counts from zero. A drop is rejected unless reset is set.
   */
  long delta(String key, long current, boolean reset) {
    long previous = values.containsKey(key) ? values.get(key) : 0L;
    if (current < 0 || !reset && current < previous) {
      throw new IllegalArgumentException("Decreasing child counter: " + key);
    }
    long change = current - previous;
    values.put(key, current);
    return change;
  }
}
