// Stand-in for the host IDE's user data holder base; holds only what this project calls.
package com.intellij.openapi.util;

import com.intellij.util.keyFMap.KeyFMap;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public class UserDataHolderBase implements UserDataHolder {
  private volatile KeyFMap myUserMap = KeyFMap.EMPTY_MAP;
  private volatile KeyFMap myCopyableMap = KeyFMap.EMPTY_MAP;

  public String getUserDataString() {
    return myUserMap.toString();
  }

  public void copyUserDataTo(UserDataHolderBase other) {
    other.myUserMap = myUserMap;
  }

  @Override
  public <T> T getUserData(Key<T> key) {
    return myUserMap.get(key);
  }

  @Override
  public synchronized <T> void putUserData(Key<T> key, T value) {
    myUserMap = value == null ? myUserMap.minus(key) : myUserMap.plus(key, value);
  }

  public synchronized <T> boolean replace(Key<T> key, T oldValue, T newValue) {
    if (!Objects.equals(getUserData(key), oldValue)) return false;
    putUserData(key, newValue);
    return true;
  }

  public synchronized <T> @NotNull T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
    T old = getUserData(key);
    if (old != null) return old;
    putUserData(key, value);
    return value;
  }

  public KeyFMap getUserMap() {
    return myUserMap;
  }

  public <T> T getCopyableUserData(Key<T> key) {
    return myCopyableMap.get(key);
  }

  public synchronized <T> void putCopyableUserData(Key<T> key, T value) {
    myCopyableMap = value == null ? myCopyableMap.minus(key) : myCopyableMap.plus(key, value);
  }

  public void copyCopyableDataTo(UserDataHolderBase clone) {
    clone.myCopyableMap = myCopyableMap;
  }

  public boolean isCopyableDataEqual(UserDataHolderBase other) {
    return myCopyableMap.equals(other.myCopyableMap);
  }

  /**
   * In this stub copyable data sits in its own map, so this and getUserMap ignore it; the platform
   * keeps copyable data inside the user map under a key of its own.
   */
  public boolean isUserDataEmpty() {
    return myUserMap.isEmpty();
  }
}
