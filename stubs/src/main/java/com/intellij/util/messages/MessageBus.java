// Stand-in for the host IDE's message bus; holds only what this project calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A publisher calls every handler subscribed to its topic, in subscription order. */
public class MessageBus {
  private final Map<Topic<?>, List<Object>> myHandlers = new ConcurrentHashMap<>();

  public MessageBusConnection connect(Disposable parentDisposable) {
    MessageBusConnection connection = new MessageBusConnection() {
      private final Map<Topic<?>, Object> mySubscriptions = new ConcurrentHashMap<>();

      @Override
      public <L> void subscribe(Topic<L> topic, L handler) {
        mySubscriptions.put(topic, handler);
        myHandlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
      }

      @Override
      public void dispose() {
        mySubscriptions.forEach((topic, handler) -> myHandlers.get(topic).remove(handler));
      }
    };
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      // Only handlers subscribed through connect are called; the host's bus also calls listeners
      // that plugin descriptors declare for the topic.
      for (Object handler : myHandlers.getOrDefault(topic, List.of())) method.invoke(handler, args);
      return null;
    }));
  }
}
