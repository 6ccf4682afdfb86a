/*
 * Checks how findMatch picks one result set of a stored procedure for a data set name. A result
 * set whose name ends the data set name wins, otherwise the first one is used, and an empty array
 * gives null; names that match more than one result set, or that have no underscore part, are
 * refused with IllegalArgumentException.
 */
package com.fr.data.api;

import com.fr.data.impl.storeproc.ProcedureDataModel;
import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Matching a data set name to one result set of a stored procedure.
 */
public class StoreProcedureAssistTest {

    private final ProcedureDataModel first = new ProcedureDataModel("first");
    private final ProcedureDataModel cc1 = new ProcedureDataModel("cc1");
    private final ProcedureDataModel bbCc1 = new ProcedureDataModel("bb_cc1");

    @Test
    public void matchNoMatchAndEmpty() {
        // proc_cc1 ends in cc1, while proc_other matches nothing and falls back to the first
        // entry.
        assertSame(cc1, StoreProcedureAssist.findMatch(new ProcedureDataModel[]{first, cc1}, "proc_cc1"));
        assertSame(first, StoreProcedureAssist.findMatch(new ProcedureDataModel[]{first, cc1}, "proc_other"));
        assertNull(StoreProcedureAssist.findMatch(new ProcedureDataModel[0], "proc_cc1"));
    }

    @Test
    public void conflictingAndIllegalNamesAreRefused() {
        try {
            // aa_bb_cc1 ends in both cc1 and bb_cc1, so the message lists both leftover prefixes,
            // aa and aa_bb.
            StoreProcedureAssist.findMatch(new ProcedureDataModel[]{first, cc1, bbCc1}, "aa_bb_cc1");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[aa, aa_bb]"));
        }
        try {
            StoreProcedureAssist.findMatch(new ProcedureDataModel[]{first}, "nomarker");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
