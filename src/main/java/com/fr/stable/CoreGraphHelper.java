package com.fr.stable;

import java.awt.image.BufferedImage;

/**
 * Images to paint on.
 */
public class CoreGraphHelper {

    /**
     * @param type one of BufferedImage's TYPE_ constants
     */
    public static BufferedImage createBufferedImage(int width, int height, int type) {
        return new BufferedImage(width, height, type);
    }
}
