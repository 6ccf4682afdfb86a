package com.fr.json.adaptor;

import com.fr.third.fasterxml.jackson.databind.ObjectMapper;
import com.fr.third.fasterxml.jackson.databind.deser.DefaultDeserializationContext;

/**
 * Jackson's ObjectMapper, plus a way to drop the deserializers it has cached.
 */
public class ObjectMapperAdaptor extends ObjectMapper {

    /**
     * Deserializers found before are looked up again, so ones registered since then take effect.
     */
    public void clearDeserializersCache() {
        _rootDeserializers.clear();
        // a context on the same factory but with a fresh deserializer cache
        _deserializationContext = new DefaultDeserializationContext.Impl(_deserializationContext.getFactory());
    }
}
