/*
 * Gives font metrics from one shared off-screen graphics context, and locks on that context so
 * concurrent callers never use the Graphics2D at the same time.
 */
package com.fr.stable;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class GraphDrawHelper {

    /**
     * Off-screen graphics used only to measure text.
     */
    private static final Graphics2D GRAPHICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    public static FontMetrics getFontMetrics(Font font) {
        synchronized (GRAPHICS) {
            return GRAPHICS.getFontMetrics(font);
        }
    }
}
