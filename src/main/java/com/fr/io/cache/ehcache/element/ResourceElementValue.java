/*
 * Wraps resource bytes together with their MD5, computed once at construction from the stored
 * array. Equality, hash code and toString all go by the MD5, so two values with equal content are
 * equal whatever their arrays. isEmpty holds for any value whose digest matches that of zero
 * bytes.
 */
package com.fr.io.cache.ehcache.element;

import com.fr.io.utils.MD5Calculator;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.ArrayUtils;
import com.fr.stable.AssistUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class ResourceElementValue implements Serializable {

    private static final long serialVersionUID = 5771617168095841689L;
    public static final ResourceElementValue EMPTY_VALUE = new ResourceElementValue("".getBytes());

    public static ResourceElementValue create(InputStream stream) {
        return new ResourceElementValue(stream);
    }

    public static ResourceElementValue create(byte[] data) {
        return new ResourceElementValue(data);
    }

    private final byte[] data;
    private final String md5;

    private ResourceElementValue(byte[] data) {
        // A null array becomes the empty array, so data is never null and the MD5 is always taken
        // over an actual array.
        this.data = data == null ? ArrayUtils.EMPTY_BYTE_ARRAY : data;
        this.md5 = MD5Calculator.calculateMD5(this.data);
    }

    private ResourceElementValue(InputStream inputStream) {
        // Reads the whole stream into memory before the digest is computed.
        this(ResourceIOUtils.inputStream2Bytes(inputStream));
    }

    public InputStream getStream() {
        // Zero-length data yields null rather than an empty stream, so callers must check for
        // null.
        return ArrayUtils.isNotEmpty(data) ? new ByteArrayInputStream(data) : null;
    }

    public String getMD5() {
        return md5;
    }

    /**
     * Returns the stored array itself, so changing its contents would leave md5 out of step with
     * the data.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return md5;
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(md5);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResourceElementValue) {
            return AssistUtils.equals(md5, ((ResourceElementValue) obj).md5);
        }
        return false;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY_VALUE);
    }
}
