/*
 * Declares clone as a public method on cloneable types.
 */
package com.fr.stable;

public interface FCloneable extends Cloneable {

    Object clone() throws CloneNotSupportedException;
}
