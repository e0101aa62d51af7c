// Stand-in for the host IDE's project; holds only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.util.messages.MessageBus;

public interface Project extends ComponentManager {
  String getName();

  MessageBus getMessageBus();

  /** The service if it was already requested, else null. */
  <T> T getServiceIfCreated(Class<T> serviceClass);

  /** The directory the project's sources are under, or null. */
  String getBasePath();
}
