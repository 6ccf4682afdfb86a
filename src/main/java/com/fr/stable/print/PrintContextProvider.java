package com.fr.stable.print;

import java.io.Serializable;

/**
 * The print settings of a session.
 */
public interface PrintContextProvider extends Serializable {
}
