/*
 * Serializes and deserializes by passing each call to a SerializerSummary built from whatever
 * CommonSerializers the root module holds at that moment. One instance is shared through get(),
 * and no summary is kept between calls, so serializers added or removed later take effect on the
 * next call.
 */
package com.fr.serialization;

import com.fr.module.ModuleRole;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The default serializer: a {@link SerializerSummary} of the CommonSerializers that the running
 * modules contribute under {@link CommonSerializerKey#KEY}, looked up on every use.
 */
public class SerializerSummaryAdaptor implements Serializer<Object> {

    private static final SerializerSummaryAdaptor INSTANCE = new SerializerSummaryAdaptor();

    private SerializerSummaryAdaptor() {
    }

    /**
     * Every type parameter receives the same instance, and the cast is not checked against T.
     */
    @SuppressWarnings("unchecked")
    public static <T> Serializer<T> get() {
        return (Serializer<T>) INSTANCE;
    }

    @Override
    public void serialize(Object obj, OutputStream out) throws Exception {
        summary().serialize(obj, out);
    }

    @Override
    public Object deserialize(InputStream in) throws Exception {
        return summary().deserialize(in);
    }

    private static SerializerSummary summary() {
        // Without a root module there are no serializers, and the summary wraps an empty array.
        List<CommonSerializer> serializers = ModuleRole.Root.isNotAbsent()
                ? ModuleRole.Root.get().findMutable(CommonSerializerKey.KEY)
                : Collections.<CommonSerializer>emptyList();
        return SerializerSummary.wrap(serializers.toArray(new CommonSerializer[0]));
    }
}
