package com.fr.serialization;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;

/**
 * Modules contribute CommonSerializers under this key; {@link SerializerSummaryAdaptor} uses them.
 */
public interface CommonSerializerKey {

    StableKey<CommonSerializer> KEY = new BaseStableKey<CommonSerializer>();
}
