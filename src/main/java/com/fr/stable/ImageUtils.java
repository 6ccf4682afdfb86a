/*
 * Writes any AWT image with ImageIO, first copying an image that is not a BufferedImage onto a new
 * ARGB BufferedImage, and rethrows IO failures as unchecked exceptions.
 */
package com.fr.stable;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writing images.
 */
public class ImageUtils {

    /**
     * Writes the image in the format ("png", "jpg", "gif", ...) that ImageIO names so.
     */
    public static void writeImage(Image image, String format, OutputStream out) {
        BufferedImage buffered;
        if (image instanceof BufferedImage) {
            buffered = (BufferedImage) image;
        } else {
            // The size comes from the image itself with no observer, so the copy has the same
            // dimensions as the source.
            buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = buffered.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        try {
            ImageIO.write(buffered, format, out);
        } catch (IOException e) {
            // Callers get an unchecked exception instead of a checked IOException.
            throw new UncheckedIOException(e);
        }
    }
}
