/*
 * Checks plug-in element names by tag, the text a plain query column renders, and a product
 * version whose build resource is missing.
 */
package com.fr.stable;

import com.fr.plugin.xml.PluginElementName;
import com.fr.plugin.xml.PluginXmlElement;
import com.fr.stable.query.data.column.PlainColumn;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.version.ProductVersion;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Plug-in element names, query columns and the product version.
 */
public class StableModelTest {

    @Test
    public void pluginElementNamesConvertByTag() {
        assertEquals(PluginElementName.EnvVersion, PluginElementName.convert("env-version"));
        // Lookup is by tag text, so the constant's own name finds nothing.
        assertNull(PluginElementName.convert("EnvVersion"));
        // The element given by the lambda returns move-after-install, which EmbFiles matches and
        // EnvVersion does not.
        PluginXmlElement element = () -> "move-after-install";
        assertTrue(PluginElementName.EmbFiles.match(element));
        assertFalse(PluginElementName.EnvVersion.match(element));
    }

    @Test
    public void plainColumnRendersAsQueryText() {
        PlainColumn column = new PlainColumn("id", "distinct", () -> "count");
        column.setTableTag("t");
        column.setRestriction(new Restriction() {
        });
        // The function wraps the modifier and the table-tagged column, and the restriction appends
        // (filtered) to the column.
        assertEquals("count(distinct t.id(filtered))", column.toString());
        // A column built with no arguments renders a fixed placeholder.
        assertEquals("<EMPTY_COLUMN>", new PlainColumn().toString());
    }

    @Test
    public void productVersionWithoutBuildResource() {
        ProductVersion version = ProductVersion.create("Fine-Core_Name", "2.0", "no/such/build.txt");
        assertEquals("2.0", version.getVersion());
        // With no build resource, the jar time falls back to a fixed text.
        assertEquals("No build information", version.getJarTime());
    }
}
