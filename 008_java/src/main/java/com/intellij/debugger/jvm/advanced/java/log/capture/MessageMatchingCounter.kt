/*
 * Plain mutable tallies of matched messages and of messages discarded per source.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

internal class MessageMatchingCounter {
  var matched: Long = 0L
  var discardedFromProcess: Long = 0L
  var discardedFromAgent: Long = 0L
}
