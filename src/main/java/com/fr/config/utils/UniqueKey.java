package com.fr.config.utils;

/**
 * Base of objects kept in object holders (Holders.obj, objCollection, objMap): their own holder
 * fields are stored under the id of the holder that keeps them.
 */
public class UniqueKey implements Cloneable {

    /**
     * A copy whose holders are unbound and carry the current values.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        UniqueKey cloned = (UniqueKey) super.clone();
        Configs.cloneFields(cloned);
        return cloned;
    }
}
