package com.fr.web.print;

import com.fr.stable.print.PrintContextProvider;

/**
 * The print settings of a session; none are set by default.
 */
public class PrintContext implements PrintContextProvider {
}
