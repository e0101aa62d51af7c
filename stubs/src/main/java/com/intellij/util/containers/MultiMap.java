// Stand-in for the host IDE's multi-map; holds only what this project calls.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
  /**
   * Keys iterate in first-insertion order here, while the IDE's default multi-map is backed by a
   * hash map and promises no order.
   */
  private final Map<K, Collection<V>> myMap = new LinkedHashMap<>();

  protected Collection<V> createCollection() {
    return new ArrayList<>();
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  /** The values under the key, or an empty collection. */
  public Collection<V> get(K key) {
    Collection<V> values = myMap.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  public Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public boolean remove(K key, V value) {
    Collection<V> values = myMap.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) myMap.remove(key);
    return true;
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  public void clear() {
    myMap.clear();
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }
}
