/*
 * Measures the width of a character or a string in a font.
 */
package com.fr.stable;

import java.awt.Font;

public interface FontMeasureAction {

    float charWidth(Font font, char c);

    float stringWidth(Font font, String text);
}
