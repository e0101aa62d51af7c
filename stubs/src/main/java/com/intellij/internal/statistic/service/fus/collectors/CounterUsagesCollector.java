// Stand-in for the host IDE's counter usages collector; holds only what this project calls.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.EventLogGroup;

public abstract class CounterUsagesCollector {
  public abstract EventLogGroup getGroup();
}
