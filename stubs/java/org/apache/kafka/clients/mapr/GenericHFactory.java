/*
 * Stand-in for the forked Kafka client's reflective factory (see the README): it builds an
 * instance of a class named at run time through the constructor that takes the given types.
 */
package org.apache.kafka.clients.mapr;

import org.apache.kafka.common.KafkaException;

public class GenericHFactory<T> {

  @SuppressWarnings("unchecked")
  public T getImplementorInstance(String className, Object[] args, Class<?>[] types) {
    try {
      return (T) Class.forName(className).getConstructor(types).newInstance(args);
    } catch (ReflectiveOperationException e) {
      throw new KafkaException("Can't make an instance of " + className, e);
    }
  }
}
