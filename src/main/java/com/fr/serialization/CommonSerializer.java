package com.fr.serialization;

/**
 * A serializer for the values it accepts, such as those Java serialization cannot write.
 * Several are combined by {@link SerializerSummary}.
 */
public interface CommonSerializer<T> extends Serializer<T> {

    boolean accept(Object obj);
}
