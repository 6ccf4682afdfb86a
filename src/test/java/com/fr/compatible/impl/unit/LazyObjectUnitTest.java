/*
 * Checks that looking up a plain new object in the lazy unit's mapping gives back null.
 */
package com.fr.compatible.impl.unit;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class LazyObjectUnitTest {

    @Test
    public void objectMappedBackToTheLazyUnitGivesNull() {
        assertNull(LazyObjectUnit.UNIT.get(new Object()));
    }

}
