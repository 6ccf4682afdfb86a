/*
 * Attachment store shared across cluster nodes through two StateHubService namespaces, one for
 * full attachments and one for delegates. The first time getAttachment misses on a key, a delegate
 * is turned into a full attachment: its bytes go into a new file, the result is stored under the
 * delegate's ID and the delegate is deleted. Store errors are logged and rethrown unchecked,
 * except in hasAttachment, which logs and answers false.
 */
package com.fr.cache.store;

import com.fr.cache.Attachment;
import com.fr.cache.AttachmentFileBase;
import com.fr.cache.AttachmentStore;
import com.fr.cache.exception.AttachmentGetException;
import com.fr.cache.exception.AttachmentStoreException;
import com.fr.cache.factory.AttachmentFileFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.store.StateHubManager;
import com.fr.store.StateHubService;

import java.io.ByteArrayInputStream;

public class ClusterAttachStore implements AttachmentStore {

    private StateHubService store = StateHubManager.applyForService("attachment");
    private StateHubService delegateStore = StateHubManager.applyForService("delegateAttach");

    @Override
    public boolean hasAttachment(String attachmentKey) {
        try {
            // Only the full-attachment namespace is consulted, so a key held only as a delegate
            // answers false.
            return  store.get(attachmentKey) != null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage());
        }
        return false;
    }

    @Override
    public void putAttachment(String attachKey, Attachment attachment) {
        try {
            store.put(attachKey, attachment);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(attachKey + " store failed", e);
            throw new RuntimeException(new AttachmentStoreException(e));
        }
    }

    @Override
    public int removeAllAttach() {
        // Bulk removal is not offered here; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Attachment getAttachment(String attachKey) {
        Attachment attachment = null;
        try {
            attachment = store.get(attachKey);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(attachKey + " fetch failed", e);
            throw new RuntimeException(new AttachmentGetException(e));
        }

        if (attachment == null) {
            Attachment delegate = getDelegateAttachment(attachKey);
            if (delegate == null) {
                return null;
            } else {
                byte[] bytes = delegate.getBytes();
                // The delegate's file is gone, so there is nothing to fetch.
                if (bytes == null) {
                    return null;
                }
                String filename = delegate.getFilename();
                // A bare "Download", or any name without a dot, gets the type StableUtils derives
                // from the bytes appended: "report" gains that suffix, while "chart.png" is kept
                // as is.
                if (StringUtils.equals(filename, "Download") || filename.indexOf(".") == -1) {
                    if (bytes != null) {
                        filename = filename + StableUtils.getFileTypeFromBytes(bytes);
                    }
                }
                // The file is created with an empty name, which leaves its naming to the current
                // creator; the computed name is kept only on the Attachment.
                AttachmentFileBase file = AttachmentFileFactory.createFile(new ByteArrayInputStream(bytes));
                Attachment attach = new Attachment(delegate.getID(), delegate.getType(),
                        filename, file, delegate.getWidth(), delegate.getHeight());

                // The put comes before the delegate delete, so if the put throws, the delegate is
                // still there.
                putAttachment(delegate.getID(), attach);
                removeDelegateAttachment(delegate.getID());

                return attach;
            }
        }
        return attachment;
    }

    @Override
    public void removeAttachment(String attachKey) {
        // Going through getAttachment means a key held only as a delegate is first promoted, then
        // deleted below along with its new file.
        Attachment attach = getAttachment(attachKey);

        if (attach == null) {
            // Reached when no full attachment exists and the delegate is either absent or has no
            // bytes; in the latter case the delegate is deleted here.
            removeDelegateAttachment(attachKey);
            return;
        }

        try {
            store.delete(attachKey);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(attachKey + " del failed", e);
            throw new RuntimeException(new AttachmentGetException(e));
        } finally {
            // Being in finally, Attachment.remove is called even when the shared delete throws.
            attach.remove();
        }
    }

    @Override
    public void putDelegateAttachment(String attachKey, Attachment attachment) {
        try {
            delegateStore.put(attachKey, attachment);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(attachKey + " store failed", e);
            throw new RuntimeException(new AttachmentStoreException(e));
        }
    }

    @Override
    public Attachment getDelegateAttachment(String attachKey) {
        try {
            return delegateStore.get(attachKey);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(attachKey + " fetch failed", e);
            throw new RuntimeException(new AttachmentGetException(e));
        }
    }


    @Override
    public void removeDelegateAttachment(String attachKey) {
        // Fetching first yields the object whose remove is called after the namespace delete; a
        // missing key is a no-op.
        Attachment attach = getDelegateAttachment(attachKey);
        if (attach == null) {
            return;
        }

        try {
            delegateStore.delete(attachKey);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(attachKey + " delete failed", e);
            throw new RuntimeException(new AttachmentGetException(e));
        } finally {
            attach.remove();
        }
    }
}
