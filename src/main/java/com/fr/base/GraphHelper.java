package com.fr.base;

import java.awt.Graphics2D;
import java.awt.Image;

/**
 * Painting images into a box.
 */
public class GraphHelper {

    /**
     * Fills the width × height box with the graphics' current paint, then draws the image in it,
     * scaled to fit whole and centred. The layout, alignment, size and flag arguments are the
     * caller's choices for other layouts; only this one is painted.
     */
    public static void paintImage(Graphics2D g, int width, int height, Image image, int layout,
                                  int hAlign, int vAlign, int imageWidth, int imageHeight, boolean adjust) {
        g.fillRect(0, 0, width, height);
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        double scale = Math.min((double) width / w, (double) height / h);
        int dw = (int) Math.round(w * scale);
        int dh = (int) Math.round(h * scale);
        g.drawImage(image, (width - dw) / 2, (height - dh) / 2, dw, dh, null);
    }
}
