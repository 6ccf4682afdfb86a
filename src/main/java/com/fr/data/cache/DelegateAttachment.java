/*
 * Attachment subtype that adds no state; the ValueGetter overloads of addAttachment create it and
 * register it separately.
 */
package com.fr.data.cache;

import com.fr.cache.Attachment;
import com.fr.cache.AttachmentFileBase;

/**
 * ValueGetter的分装类
 */
public class DelegateAttachment extends Attachment {

    public DelegateAttachment(String fileName, String source, String path, AttachmentFileBase af, int left, int top) {
        super(fileName, source, path, af, left, top);
    }
}
