// Stand-in for the host IDE's container utilities; holds only what this project calls.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContainerUtil {
  private ContainerUtil() { }

  public static <T> List<T> createLockFreeCopyOnWriteList() {
    return new CopyOnWriteArrayList<>();
  }

  /** Values are held weakly: an entry whose value was collected reads as absent. */
  public static <K, V> Map<K, V> createWeakValueMap() {
    return new WeakValueMap<>();
  }

  /**
   * Cleared references stay in myMap until their key is overwritten or removed; the library's
   * weak-value map purges them once collected.
   */
  private static final class WeakValueMap<K, V> extends java.util.AbstractMap<K, V> {
    private final Map<K, java.lang.ref.WeakReference<V>> myMap = new HashMap<>();

    @Override
    public V put(K key, V value) {
      java.lang.ref.WeakReference<V> old = myMap.put(key, new java.lang.ref.WeakReference<>(value));
      return old == null ? null : old.get();
    }

    @Override
    public V get(Object key) {
      java.lang.ref.WeakReference<V> ref = myMap.get(key);
      return ref == null ? null : ref.get();
    }

    @Override
    public V remove(Object key) {
      java.lang.ref.WeakReference<V> old = myMap.remove(key);
      return old == null ? null : old.get();
    }

    @Override
    public java.util.Set<Entry<K, V>> entrySet() {
      Map<K, V> live = new HashMap<>();
      myMap.forEach((k, ref) -> {
        V value = ref.get();
        if (value != null) live.put(k, value);
      });
      return live.entrySet();
    }
  }
}
