/*
 * Registers a do-nothing dealer for the script scene and checks that the lookup returns that same
 * instance. It then removes the dealer and expects the lookup to refuse the scene.
 */
package com.fr.restriction;

import org.junit.Test;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * A restriction dealer registered for a scene, looked up and removed.
 */
public class RestrictionsTest {

    @Test
    public void registeredSceneFoundUnknownRefused() {
        RestrictionDealer<String> dealer = dimension -> {
        };
        Restrictions.register(TempRestrictionScene.SCRIPT, dealer);
        assertSame(dealer, Restrictions.getRestriction(TempRestrictionScene.SCRIPT));
        // Without this removal the lookup below would succeed and fail() would end the test.
        Restrictions.remove(TempRestrictionScene.SCRIPT);
        try {
            Restrictions.getRestriction(TempRestrictionScene.SCRIPT);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
