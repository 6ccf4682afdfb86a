/*
 * Stores rendered images as cached attachments and serves them back over HTTP. The addAttachment
 * overloads encode an image to bytes, as PNG unless a format is given, and hand them to the
 * provider from AttachmentCacheManagerFactory, throwing when none is registered. The ImageProvider
 * overload first reuses the attachment cached under the provider's id while it is under thirty
 * days old. output reads the id parameter and looks the attachment up in AttachmentSource. It can
 * answer 304 or add Last-Modified, then writes the bytes either Base64-encoded or as an image,
 * repainted to a requested size when the attachment has nonzero dimensions.
 */
package com.fr.web;

import com.fr.base.Base64;
import com.fr.base.GraphHelper;
import com.fr.base.ImageProvider;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.data.cache.AttachmentCacheManagerFactory;
import com.fr.data.cache.AttachmentCacheManagerProvider;
import com.fr.general.ComparatorUtils;
import com.fr.general.ImageWithSuffix;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.ImageUtils;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttachmentHelper {
    /**
     * Thirty days in milliseconds (1000*60*60*24*30 = 2,592,000,000); the leading 1000L makes the
     * whole product long, so it does not overflow int.
     */
    private static final long ATTACHMENT_TIME_OUT = 1000L * 60 * 60 * 24 * 30;
    /**
     * The most pixels a request may repaint an image to, 4096 x 4096, or the image's own size where
     * that is larger; a larger size leaves it as it is.
     */
    private static final long MAX_LAYOUT_PIXELS = 4096L * 4096;

    /**
     * A blank or null file name becomes "attach", so an unnamed JPG is cached as "attach.jpg"; the
     * bytes go to the provider with "image" as the first argument.
     */
    public static Attachment addAttachment(Image image, String format, String fileName) {
        if (StringUtils.isBlank(fileName)) {
            fileName = "attach";
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtils.writeImage(image, format, out);
        AttachmentCacheManagerProvider attachmentCacheProvider = AttachmentCacheManagerFactory.getProvider();
        if (attachmentCacheProvider != null) {
            return attachmentCacheProvider.addAttachment("image", fileName + "." + format, out.toByteArray());
        } else {
            throw new RuntimeException("Can't Find AttachmentCacheManagerProvider");
        }
    }

    /**
     * 注意：此接口生成的图片格式为.png，例如要生成300.gif,请使用addAttachment(image, format, filename)接口
     *
     * @return 图片缓存对象
     */
    public static Attachment addAttachment(Image image, String fileName) {
        // Always encodes as PNG and, unlike the three-argument overload, keeps a null fileName as
        // is, so string concatenation gives "null.png"; fileName is also passed on as a separate
        // argument.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtils.writeImage(image, "png", out);
        AttachmentCacheManagerProvider attachmentCacheProvider = AttachmentCacheManagerFactory.getProvider();
        if (attachmentCacheProvider != null) {
            return attachmentCacheProvider.addAttachment("image", fileName + ".png", fileName, out.toByteArray());
        } else {
            throw new RuntimeException("Can't Find AttachmentCacheManagerProvider");
        }
    }


    /**
     * Uses the same encoding path, but the name is fixed to "attach." plus the format, and width
     * and height go to the provider along with the bytes.
     */
    public static Attachment addAttachment(Image image, String format, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtils.writeImage(image, format, out);
        AttachmentCacheManagerProvider attachmentCacheProvider = AttachmentCacheManagerFactory.getProvider();
        if (attachmentCacheProvider != null) {
            return attachmentCacheProvider.addAttachment("image", "attach." + format, out.toByteArray(), width, height);
        } else {
            throw new RuntimeException("Can't Find AttachmentCacheManagerProvider");
        }
    }

    /**
     * Passes a null file name, so the attachment is named "attach." plus the image's own format.
     */
    public static Attachment addAttachment(ImageWithSuffix image) {
        return addAttachment(image.getImage(), image.getFormat(), null);
    }

    /**
     * Encodes as PNG under the default name "attach.png".
     */
    public static Attachment addAttachment(Image image) {
        return addAttachment(image, "png", null);
    }

    /**
     * @return 图片缓存对象
     */
    public static Attachment addAttachment(ImageProvider pro) {
        // The provider's image id is both the key looked up here and the file name used when
        // adding again. A fresh entry is returned unchanged; a missing entry or one older than
        // thirty days is encoded again through the PNG overload.
        String id = pro.getImageId();
        if (AttachmentSource.hasAttachment(id)) {
            Attachment attachment = AttachmentSource.getAttachment(id);
            if (!attachmentExpired(attachment)) {
                return attachment;
            }
        }
        return addAttachment(pro.getImage(), pro.getImageId());

    }

    /**
     * 判断Attachment是否过期
     *
     * @param attachment
     * @return 是否过期
     */

    private static boolean attachmentExpired(Attachment attachment) {
        // Age counts from the creation time; an entry exactly thirty days old still counts as
        // fresh because the test is strictly greater-than.
        return System.currentTimeMillis() - attachment.getCreateTime() > ATTACHMENT_TIME_OUT;
    }

    public static Attachment addAttachment(Image image, int width, int height) {
        return addAttachment(image, "png", width, height);
    }

    /**
     * Nothing is written without an id parameter. The cache parameter turns on conditional-GET
     * handling, which also needs the attachment to exist.
     */
    public static void output(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String id = WebUtils.getHTTPRequestParameter(req, "id");
        boolean isFr62Api = WebUtils.getHTTPRequestBoolParameter(req, "cache");

        if (id == null) {
            return;
        }

        Attachment attachment = AttachmentSource.getAttachment(id);

        // When If-Modified-Since equals the creation time, the 304 status is already set and no
        // body is sent.
        if (isFr62Api && attachment != null) {
            if (checkIfHeaders(req, res, attachment)) {
                return;
            }
        }
        // Sending Last-Modified with Cache-Control: no-cache makes the client revalidate, which is
        // what lets the check above answer 304 on later requests.
        if (isFr62Api && attachment != null) {
            addIfHeader(attachment, res);
        }
        // Reached with a null attachment when the id is unknown; outputAttachment then works on an
        // empty byte array.
        outputAttachment(req, res, attachment);
    }

    public static void addIfHeader(Attachment attachment, HttpServletResponse res) {
        long createTime = attachment.getCreateTime();
        if (createTime > 0) {
            res.setDateHeader("last-modified", createTime);
            res.setHeader("Cache-Control", "no-cache");
        }
    }

    private static void outputAttachment(HttpServletRequest req, HttpServletResponse res, Attachment attachment) throws Exception {
        byte[] data = null;
        if (attachment != null) {
            data = attachment.getBytes();
        }
        // A missing attachment and missing bytes both become an empty array, so the branches below
        // never see null.
        if (data == null) {
            data = new byte[0];
        }
        // With format=base64 the body is the Base64 text as ISO-8859-1 bytes and no content type
        // is set. Otherwise the type is sniffed from the bytes, for example image/png.
        if ("base64".equals(WebUtils.getHTTPRequestParameter(req, "format"))) {
            data = Base64.encode(data).getBytes("ISO-8859-1");

        } else {
            // getImgType throws for bytes that no ImageIO reader accepts, the empty array
            // included. An unknown id without format=base64 therefore ends in an exception from
            // output.
            String imgType = getImgType(data);
            res.setContentType("image/" + imgType);
            if (isAdjust(req, attachment)) {
                data = changeImageLayout(data, attachment, req);
            }
        }
        // Write failures and close failures are swallowed separately, so a dropped connection
        // neither raises an error nor skips the close attempt.
        OutputStream os = res.getOutputStream();
        try {
            os.write(data);
        } catch (Exception e) {
            //suppress
        }

        try {
            os.flush();
            os.close();
        } catch (Exception e) {
            //suppress
        }
    }

    /**
     * Asks ImageIO which registered readers accept the stream and returns the format name of the
     * first, such as "png".
     */
    public static String getImgType(byte[] data) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        Iterator<ImageReader> readers = ImageIO.getImageReaders(new MemoryCacheImageInputStream(in));
        if (!readers.hasNext()) {
            throw new Exception("Not image file!");
        }
        return readers.next().getFormatName();
    }

    /**
     * Only If-Modified-Since is checked. True means the 304 status is already set and the caller
     * must send nothing more.
     */
    public static boolean checkIfHeaders(HttpServletRequest req, HttpServletResponse resp, Attachment attachment) {
        if (checkIfNotModifiedSince(req, resp, attachment)) {
            return true;
        }
        return false;
    }

    private static boolean checkIfNotModifiedSince(HttpServletRequest req, HttpServletResponse resp, Attachment attachment) {
        // getDateHeader returns -1 when the header is absent, so such a request never gets 304. A
        // match needs exact equality with the creation time, not an earlier-or-equal test.
        long ifModifiedSince = req.getDateHeader("If-Modified-Since");
        if (ifModifiedSince != -1 && attachment.getCreateTime() == ifModifiedSince) {
            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }
        return false;
    }

    /**
     * Repainting is on by default: only the literal isAdjust=false turns it off, and an attachment
     * with zero width or height is never repainted.
     */
    public static boolean isAdjust(HttpServletRequest request, Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        return !ComparatorUtils.equals(WebUtils.getHTTPRequestParameter(request, "isAdjust"), "false")
                && attachment.getWidth() != 0
                && attachment.getHeight() != 0;
    }

    public static byte[] changeImageLayout(byte[] imageData, Attachment attachment, HttpServletRequest req) {
        try {
            String fileName = attachment.getFilename();
            // The text after the last dot decides both the GIF skip and the encoder used below:
            // "attach.png" gives "png", and a name without a dot yields the whole name.
            String type = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            // GIF不做处理，不添加白色背景
            if (!"gif".equalsIgnoreCase(type)) {
                BufferedImage srcImage = ImageIO.read(new ByteArrayInputStream(imageData, 0, imageData.length));
                int width = attachment.getWidth();
                int height = attachment.getHeight();
                // Request width and height each override the stored size on their own. A
                // non-numeric value throws NumberFormatException, and the catch below then returns
                // the original bytes.
                String s_height = WebUtils.getHTTPRequestParameter(req, "height");
                String s_width = WebUtils.getHTTPRequestParameter(req, "width");
                if (StringUtils.isNotEmpty(s_height)) {
                    height = Integer.parseInt(s_height);
                }
                if (StringUtils.isNotEmpty(s_width)) {
                    width = Integer.parseInt(s_width);
                }
                // Long arithmetic keeps the product from overflowing. Example: stored 100x100 with
                // a request of 5000x4000 gives 20,000,000 > max(16,777,216, 10,000), so the size
                // is refused and the bytes come back unchanged.
                if ((long) width * height > Math.max(MAX_LAYOUT_PIXELS, (long) attachment.getWidth() * attachment.getHeight())) {
                    throw new IllegalArgumentException("Image size " + width + "x" + height + " is too large");
                }
                // TYPE_INT_BGR has no alpha channel, so transparency in the source cannot survive
                // the re-encoding; white is the paint in effect when paintImage draws.
                BufferedImage dstImage = CoreGraphHelper.createBufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
                Graphics2D graphics2d = dstImage.createGraphics();
                graphics2d.setPaint(Color.WHITE);
                GraphHelper.paintImage(graphics2d, width, height, srcImage, 4, -1, 0, -1, -1, true);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ImageIO.write(dstImage, type, outputStream);
                imageData = outputStream.toByteArray();

            }

        } catch (Exception e) {
            // Any failure, from decoding through the size check to encoding, is logged, and the
            // method falls back to the bytes it was given.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return imageData;
    }
}
