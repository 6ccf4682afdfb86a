package com.fr.cache;

/**
 * The registry of attachments by id, with the delegate attachments (made from a value getter)
 * apart.
 */
public interface AttachmentStore {

    boolean hasAttachment(String attachmentKey);

    void putAttachment(String attachKey, Attachment attachment);

    /**
     * @return how many were removed
     */
    int removeAllAttach();

    Attachment getAttachment(String attachKey);

    void removeAttachment(String attachKey);

    void putDelegateAttachment(String attachKey, Attachment attachment);

    Attachment getDelegateAttachment(String attachKey);

    void removeDelegateAttachment(String attachKey);
}
