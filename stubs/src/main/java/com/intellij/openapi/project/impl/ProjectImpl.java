// Stand-in for the host IDE's project implementation; holds only what this project calls.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A project whose services are created on first request, given the project and its coroutine scope. */
public class ProjectImpl extends UserDataHolderBase implements Project {
  private final String myName;
  private final Map<Class<?>, Object> myServices = new ConcurrentHashMap<>();
  private final MessageBus myMessageBus = new MessageBus();
  private final CoroutineScope myScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

  private final String myBasePath;

  public ProjectImpl(String name) {
    this(name, null);
  }

  public ProjectImpl(String name, String basePath) {
    myName = name;
    myBasePath = basePath;
  }

  @Override
  public String getBasePath() {
    return myBasePath;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  public <T> T getServiceIfCreated(Class<T> serviceClass) {
    return serviceClass.cast(myServices.get(serviceClass));
  }

  /**
   * Any class is built on first request here, from the first constructor whose parameters are all
   * Project or CoroutineScope; the real project gives null for an unregistered class.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass) {
    Object service = myServices.get(serviceClass);
    if (service != null) return (T)service;
    synchronized (myServices) {
      // A service's constructor may ask for another service, which computeIfAbsent would refuse.
      service = myServices.get(serviceClass);
      if (service == null) myServices.put(serviceClass, service = createService(serviceClass));
      return (T)service;
    }
  }

  private Object createService(Class<?> serviceClass) {
    try {
      for (Constructor<?> constructor : serviceClass.getDeclaredConstructors()) {
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          args[i] = types[i] == CoroutineScope.class ? myScope : this;
          if (!types[i].isInstance(args[i])) args = null;
          if (args == null) break;
        }
        if (args == null) continue;
        constructor.setAccessible(true);
        return constructor.newInstance(args);
      }
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
    }
    throw new IllegalStateException("No suitable constructor in service " + serviceClass.getName());
  }

  /**
   * Only cancels the scope; Disposable services are not disposed, unlike the real project.
   */
  @Override
  public void dispose() {
    CoroutineScopeKt.cancel(myScope, null);
  }
}
