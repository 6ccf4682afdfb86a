/*
 * Abstract hook that builds attachment files by name and names the root directory used for
 * deletions.
 */
package com.fr.cache.factory;

import com.fr.cache.AttachmentFileBase;

public abstract class AttachmentFileCreator {

    public abstract AttachmentFileBase createFile(String filename);

    /**
     * 负责删除的根目录
     *
     * @return 根目录
     */
    public abstract String getBaseRepo();
}
