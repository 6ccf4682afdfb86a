/*
 * Wraps attachment bytes in attachment file objects and registers each one in AttachmentSource
 * under the file name that the created file reports, so getAttachment can later find it by that
 * name. Each add method builds an AttachmentFileBase or takes one, reads its file name, and wraps
 * it in an Attachment with the source, path and left/top position. It then stores that Attachment
 * and returns it. The shorter overloads pass a 0, 0 position. One shared instance exists, reached
 * through getInstance.
 */
package com.fr.data.cache;

import com.fr.cache.Attachment;
import com.fr.cache.AttachmentFileBase;
import com.fr.cache.AttachmentSource;
import com.fr.cache.factory.AttachmentFileFactory;
import com.fr.types.ValueGetter;

import java.io.ByteArrayInputStream;

/**
 * Attachment的加载操作，主要功能类
 */
public class AttachmentCacheManagerImpl implements AttachmentCacheManagerProvider {

    private static final AttachmentCacheManagerImpl INSTANCE = new AttachmentCacheManagerImpl();

    public static AttachmentCacheManagerImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private AttachmentCacheManagerImpl (){}


    /*
     * 将各个源的附件放到AttachmentManager中
     * @param source 模板名or会话Id
     * @param path 附件名
     * @param content 附件内容
     */
    @Override
    public Attachment addAttachment(String source, String path, byte[] content) {
        return addAttachment(source, path, content, 0, 0);
    }

    @Override
    public Attachment addAttachment(String source, String name, String fileName, byte[] content){
        // The given file name goes to the factory, and the name used for the key and the
        // Attachment is read back from the created file, replacing the argument.
        AttachmentFileBase af = AttachmentFileFactory.createFile(new ByteArrayInputStream(content), fileName);
        fileName = af.getFileName();
        Attachment att = new Attachment(fileName, source, name, af, 0, 0);
        AttachmentSource.putAttachment(fileName, att);
        return att;
    }

    @Override
    public Attachment addAttachment(String source, String path, ValueGetter<byte[]> valueGetter) {
        return addAttachment(source, path, valueGetter, 0, 0);
    }

    @Override
    public Attachment addAttachment(String source, String path, byte[] content, int left, int top) {
        AttachmentFileBase af = AttachmentFileFactory.createFile(new ByteArrayInputStream(content));
        String fileName = af.getFileName();
        Attachment att = new Attachment(fileName, source, path, af, left, top);
        AttachmentSource.putAttachment(fileName, att);
        return att;
    }

    @Override
    public Attachment addAttachmentViaStream(String source, String path, AttachmentFileBase af, int left, int top) {
        String fileName = af.getFileName();
        Attachment att = new Attachment(fileName, source, path, af, left, top);
        AttachmentSource.putAttachment(fileName, att);
        return att;
    }

    @Override
    public Attachment addAttachment(String source, String path, ValueGetter<byte[]> valueGetter, int left, int top) {
        // The bytes are taken from the getter at once, and the result is a DelegateAttachment
        // stored through putDelegateAttachment rather than putAttachment.
        AttachmentFileBase af = AttachmentFileFactory.createFile(new ByteArrayInputStream(valueGetter.getValue()));
        String fileName = af.getFileName();
        DelegateAttachment att = new DelegateAttachment(fileName, source, path, af, left, top);
        AttachmentSource.putDelegateAttachment(fileName, att);
        return att;
    }

    /*
     * 根据名字获取Attachment
     */
    @Override
    public Attachment getAttachment(String fileName) {
        return AttachmentSource.getAttachment(fileName);
    }
}
