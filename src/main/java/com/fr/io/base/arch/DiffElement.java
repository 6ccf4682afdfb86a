/*
 * Records one difference found by diff between two resource trees: a type code, a resource path,
 * the resource bytes and their MD5. Null or empty data is stored as an empty array, and the MD5 is
 * computed from that array. Equality uses all four fields; toString, which getKey also returns,
 * joins the type name, the path and the hash code.
 */
package com.fr.io.base.arch;

import com.fr.io.utils.MD5Calculator;
import com.fr.stable.ArrayUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class DiffElement implements Serializable {

    /**
     * Type codes; getTypeName reports any value outside these four as NORMAL.
     */
    public static final int CREATE = 0;
    public static final int REMOVE = 1;
    public static final int UPDATE = 2;
    public static final int NORMAL = 3;

    private final int type;
    private final String path;
    private final byte[] data;
    private final String md5;

    public DiffElement(int type, String path, byte[] data) {
        this.type = type;
        this.path = path;
        // Null or empty input is replaced by the library's empty array before hashing, so getData
        // never returns null.
        this.data = ArrayUtils.isEmpty(data) ? ArrayUtils.EMPTY_BYTE_ARRAY : data;
        md5 = MD5Calculator.calculateMD5(this.data);
    }

    public DiffElement(int type, String path) {
        this(type, path, null);
    }


    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    public String getMd5() {
        return md5;
    }

    public String getTypeName() {
        switch (type) {
            case CREATE:
                return "CREATE";
            case REMOVE:
                return "REMOVE";
            case UPDATE:
                return "UPDATE";
            default:
                return "NORMAL";
        }
    }

    /**
     * Built from hashCode, so two elements that are equal under equals get the same key.
     */
    public String getKey() {
        return toString();
    }

    @Override
    public String toString() {
        return getTypeName()
                + "[" + getPath() + "]@"
                + Integer.toHexString(hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof DiffElement)) {
            return false;
        }

        DiffElement other = (DiffElement) o;

        return getType() == other.getType()
                && getPath().equals(other.getPath())
                && Arrays.equals(getData(), other.getData())
                && getMd5().equals(other.getMd5());
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, using array contents for the data so that equal byte
        // arrays hash alike.
        return 31 * Objects.hash(getType(), getPath(), getMd5()) + Arrays.hashCode(getData());
    }
}
