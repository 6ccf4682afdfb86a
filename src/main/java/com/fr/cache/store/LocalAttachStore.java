/*
 * Attachment store held in this JVM in two concurrent maps, one for full attachments and one for
 * delegates. A delegate is turned into a full attachment on its first read, and a bulk removal
 * clears both maps.
 */
package com.fr.cache.store;

import com.fr.cache.Attachment;
import com.fr.cache.AttachmentFileBase;
import com.fr.cache.AttachmentStore;
import com.fr.cache.factory.AttachmentFileFactory;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocalAttachStore implements AttachmentStore {

    private ConcurrentMap<String, Attachment> attachmentMap = new ConcurrentHashMap<String, Attachment>();
    private ConcurrentMap<String, Attachment> delegateAttachMap = new ConcurrentHashMap<String, Attachment>();

    @Override
    public boolean hasAttachment(String attachmentKey) {
        // Delegates count here, so true does not promise that getAttachment returns non-null, for
        // example when the delegate has no bytes.
        return attachmentMap.containsKey(attachmentKey) || delegateAttachMap.containsKey(attachmentKey);
    }

    @Override
    public void putAttachment(String attachKey, Attachment attachment) {
        attachmentMap.put(attachKey, attachment);
    }

    @Override
    public int removeAllAttach() {


        // The count is taken before any removal and covers both maps; for example, 3 attachments
        // and 2 delegates return 5.
        int result = attachmentMap.size() + delegateAttachMap.size();

        for (Attachment attachment : attachmentMap.values()) {
            attachment.remove();
        }
        for (Attachment attachment : delegateAttachMap.values()) {
            attachment.remove();
        }

        attachmentMap.clear();
        delegateAttachMap.clear();

        return result;
    }

    @Override
    public Attachment getAttachment(String attachKey) {
        // ConcurrentHashMap rejects null keys on get, so a null key is answered here instead of
        // throwing.
        if (attachKey == null) {
            return null;
        }
        Attachment attachment =  attachmentMap.get(attachKey);
        if (attachment == null) {
            Attachment delegate = delegateAttachMap.get(attachKey);
            if (delegate == null) {
                return null;
            } else {
                byte[] bytes = delegate.getBytes();
                // The delegate's file is gone, so there is nothing to fetch.
                if (bytes == null) {
                    return null;
                }
                String filename = delegate.getFilename();
                // "Download", or a name without a dot, gets the type derived from the bytes
                // appended; names such as "chart.png" are kept.
                if (StringUtils.equals(filename, "Download")
                        || filename.indexOf(".") == -1) {
                    if (bytes != null) {
                        filename = filename + StableUtils.getFileTypeFromBytes(bytes);
                    }
                }
                AttachmentFileBase file = AttachmentFileFactory.createFile(new ByteArrayInputStream(bytes));
                Attachment attach = new Attachment(delegate.getID(), delegate.getType(),
                        filename, file, delegate.getWidth(), delegate.getHeight());

                // The promoted attachment takes the delegate's ID, and the delegate is then
                // dropped from its map and has remove called on it.
                putAttachment(delegate.getID(), attach);
                removeDelegateAttachment(delegate.getID());

                return attach;
            }
        }
        return attachment;
    }

    @Override
    public void removeAttachment(String attachKey) {
        // The main map is checked first, and the delegate map is touched only when the key had no
        // full attachment, so a key present in both keeps its delegate.
        Attachment attach = attachmentMap.remove(attachKey);
        if (attach != null) {
            attach.remove();
        } else {
            removeDelegateAttachment(attachKey);
        }
    }

    @Override
    public void putDelegateAttachment(String attachKey, Attachment attachment) {
        delegateAttachMap.put(attachKey, attachment);
    }

    @Override
    public Attachment getDelegateAttachment(String attachKey) {
        return delegateAttachMap.get(attachKey);
    }


    @Override
    public void removeDelegateAttachment(String attachKey) {
        // Map removal hands the entry to one caller only, so concurrent callers cannot both call
        // Attachment.remove on the same delegate.
        Attachment attach = delegateAttachMap.remove(attachKey);

        if (attach != null) {
            attach.remove();
        }
    }
}
