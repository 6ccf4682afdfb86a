package com.fr.base;

import java.awt.Image;

/**
 * An image with an id that stays the same as long as the image does.
 */
public interface ImageProvider {

    String getImageId();

    Image getImage();
}
