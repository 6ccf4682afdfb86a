/*
 * Default creator that places every attachment file under assets/temp_attach, keeping a usable
 * caller name and otherwise making one up.
 */
package com.fr.cache.factory;

import com.fr.BaseWebUtils;
import com.fr.cache.AttachmentFileBase;
import com.fr.cache.DefaultAttachment;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;

public class DefaultAttachmentCreator extends AttachmentFileCreator {

    private static final String REPO = StableUtils.pathJoin("assets", "temp_attach");

    @Override
    public AttachmentFileBase createFile(String filename) {
        // Names that are empty, or that BaseWebUtils rejects as resource paths, fall back to a
        // generated name.
        if (StringUtils.isNotEmpty(filename) && !BaseWebUtils.invalidResourcePath(filename)) {
            return new DefaultAttachment(REPO, filename);

        } else {
            return new DefaultAttachment(REPO, getRandomName());
        }
    }

    @Override
    public String getBaseRepo() {
        return REPO;
    }

    private String getRandomName() {
        // A call at millisecond 123456789 that draws 0.4567 gives MapCache123456789_456, with the
        // suffix truncated into 0 to 999.
        return "MapCache" + System.currentTimeMillis() + "_" + (((int)(Math.random() * 1000)));
    }
}
