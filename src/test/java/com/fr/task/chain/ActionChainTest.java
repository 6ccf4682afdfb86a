/*
 * Checks that an ActionChain runs its actions in order and returns the first result that the
 * action's own validate accepts, passing over an action that throws ActionException and one whose
 * result fails validation, and that run gives null when no action yields a valid result.
 */
package com.fr.task.chain;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ActionChainTest {

    @Test
    public void firstValidResultWinsAfterFailedAndInvalidActions() {
        // Failing throws and Fixed("") fails validation, so "b" is the first valid result and wins
        // over "c".
        ActionChain<String> chain = ActionChainBuilder.newBuilder(String.class)
                .with(new Failing(), new Fixed(""), new Fixed("b"), new Fixed("c"))
                .build();

        assertEquals("b", chain.run());
    }

    @Test
    public void noValidResultGivesNull() {
        assertNull(ActionChainBuilder.newBuilder(String.class).with(new Failing(), new Fixed("")).build().run());
    }

    private static class Fixed extends AbstractAction<String> {
        private final String value;

        Fixed(String value) {
            this.value = value;
        }

        @Override
        protected String doRun() {
            return value;
        }

        @Override
        protected boolean validate(String result) {
            // An empty string is the one result that Fixed rejects.
            return !result.isEmpty();
        }
    }

    private static class Failing extends AbstractAction<String> {
        @Override
        protected String doRun() throws ActionException {
            throw new ActionException("no file", new IOException());
        }

        @Override
        protected boolean validate(String result) {
            return true;
        }
    }
}
