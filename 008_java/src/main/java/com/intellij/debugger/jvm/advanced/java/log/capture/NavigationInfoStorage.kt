/*
 * Gives each distinct NavigationInfo a Long id and resolves ids back to the info, using two
 * concurrent maps.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class NavigationInfoStorage {

  private val nextNavigationInfoId = AtomicLong()

  private val navigationInfoById: ConcurrentHashMap<Long, NavigationInfo> = ConcurrentHashMap()
  private val idByNavigationInfo: ConcurrentHashMap<NavigationInfo, Long> = ConcurrentHashMap()

  fun storeNavigationInfo(info: NavigationInfo): Long {
    check(info != NoNavigationInfo)
    // computeIfAbsent makes equal infos reuse the first id. The reverse entry is written inside
    // the mapping function, so any returned id is already findable. NoNavigationInfo is rejected
    // by the check above.
    return idByNavigationInfo.computeIfAbsent(info) {
      val id = nextNavigationInfoId.getAndIncrement()
      navigationInfoById[id] = info
      id
    }
  }

  fun findNavigationInfo(navigationInfoId: Long): NavigationInfo? {
    return navigationInfoById[navigationInfoId]
  }

  fun getUniqueNavigationInfoCount(): Int {
    return idByNavigationInfo.size
  }
}
