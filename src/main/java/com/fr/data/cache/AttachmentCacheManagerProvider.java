/*
 * Declares how attachments are added from raw bytes, from a ValueGetter of bytes or from an
 * AttachmentFileBase, some overloads with left and top values, and how one is read back by file
 * name.
 */
package com.fr.data.cache;

import com.fr.cache.Attachment;
import com.fr.cache.AttachmentFileBase;
import com.fr.types.ValueGetter;

/**
 * Makes attachments from content and finds them again by id.
 */
public interface AttachmentCacheManagerProvider {

    Attachment addAttachment(String source, String path, byte[] content);

    Attachment addAttachment(String source, String name, String fileName, byte[] content);

    Attachment addAttachment(String source, String path, ValueGetter<byte[]> valueGetter);

    Attachment addAttachment(String source, String path, byte[] content, int left, int top);

    Attachment addAttachmentViaStream(String source, String path, AttachmentFileBase af, int left, int top);

    Attachment addAttachment(String source, String path, ValueGetter<byte[]> valueGetter, int left, int top);

    Attachment getAttachment(String fileName);
}
