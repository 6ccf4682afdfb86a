package com.fr.stable;

/**
 * An SVG picture to store: the workspace path it goes to and its DOM document.
 */
public interface SvgProvider {

    String getFilePath();

    Object getSvgDocument();
}
