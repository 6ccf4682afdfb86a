package com.fr.general;

import java.awt.Image;

/**
 * An image with the format ("png", "gif", ...) it is to be written in.
 */
public class ImageWithSuffix {

    private final Image image;
    private final String format;

    public ImageWithSuffix(Image image, String format) {
        this.image = image;
        this.format = format;
    }

    public Image getImage() {
        return image;
    }

    public String getFormat() {
        return format;
    }
}
