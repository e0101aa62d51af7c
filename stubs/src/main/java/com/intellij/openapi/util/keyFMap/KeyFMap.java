// Stand-in for the host IDE's immutable key-value map; holds only what this project calls.
package com.intellij.openapi.util.keyFMap;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;

public final class KeyFMap {
  public static final KeyFMap EMPTY_MAP = new KeyFMap(new HashMap<>());

  private final Map<Key<?>, Object> myMap;

  private KeyFMap(Map<Key<?>, Object> map) {
    myMap = map;
  }

  @SuppressWarnings("unchecked")
  public <V> V get(Key<V> key) {
    return (V)myMap.get(key);
  }

  public <V> KeyFMap plus(Key<V> key, V value) {
    Map<Key<?>, Object> map = new HashMap<>(myMap);
    map.put(key, value);
    return new KeyFMap(map);
  }

  public KeyFMap minus(Key<?> key) {
    Map<Key<?>, Object> map = new HashMap<>(myMap);
    map.remove(key);
    return new KeyFMap(map);
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof KeyFMap && ((KeyFMap)o).myMap.equals(myMap);
  }

  @Override
  public int hashCode() {
    return myMap.hashCode();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
