package com.fr.web;

import com.fr.module.TestWebApp;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.data.cache.AttachmentCacheManagerFactory;
import com.fr.module.Module;
import com.fr.web.fun.DefaultAttachmentDownloader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Image output and downloads of attachments, answered to real HTTP requests by a request handler
 * that calls AttachmentHelper and DefaultAttachmentDownloader, as the program's callers do.
 */
public class AttachmentHelperTest {

    /**
     * As a class rule, the folder is created once before start and deleted after stop.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Module root;
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        root = TestWebApp.start("server-startup.xml", webapp);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse res)
                    throws IOException, ServletException {
                // The request is marked handled before the call, so Jetty does not pass it on to
                // any further handler even when the call throws.
                baseRequest.setHandled(true);
                try {
                    if (target.equals("/attach")) {
                        AttachmentHelper.output(req, res);
                    } else {
                        // Both the single id and every id value are passed, and the zip tests
                        // depend on a request with several ids.
                        DefaultAttachmentDownloader.getInstance().download(req, res, req.getParameter("id"), req.getParameterValues("id"));
                    }
                } catch (Exception e) {
                    // Checked exceptions from the helpers are wrapped, so the client sees a server
                    // error instead of a silent empty answer.
                    throw new ServletException(e);
                }
            }
        });
        server.start();
        // No port was set on the connector, so the real port is read only after start and kept as
        // the base URL of every request.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        root.stop();
    }

    private static HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static byte[] body(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Only pixel (0,0) is red and the rest of the image stays black, so the tests can tell whether
     * the image survived a round trip.
     */
    private static BufferedImage image(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.RED.getRGB());
        return image;
    }

    /**
     * Stores the UTF-8 bytes under the type "file" in the attachment cache and returns the new id
     * for use in download URLs.
     */
    private static String file(String name, String content) {
        return AttachmentCacheManagerFactory.getProvider()
                .addAttachment("file", name, content.getBytes(StandardCharsets.UTF_8)).getID();
    }

    @Test
    public void imageAsPngAndAsBase64() throws Exception {
        Attachment attachment = AttachmentHelper.addAttachment(image(4, 3));
        HttpURLConnection conn = get("/attach?id=" + attachment.getID());
        assertEquals("image/png", conn.getContentType());
        byte[] png = body(conn);
        // The PNG body must equal the stored bytes exactly, not just decode to the same image.
        assertArrayEquals(attachment.getBytes(), png);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(4, read.getWidth());
        assertEquals(Color.RED.getRGB(), read.getRGB(0, 0));

        byte[] text = body(get("/attach?format=base64&id=" + attachment.getID()));
        // Base64 text is pure ASCII, so reading it as ISO-8859-1 gives back the same characters.
        assertEquals(Base64.getEncoder().encodeToString(png), new String(text, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void unchangedAttachmentAnswers304() throws Exception {
        String id = AttachmentHelper.addAttachment(image(2, 2)).getID();
        // With cache=true the first answer carries a Last-Modified header and the Cache-Control
        // value "no-cache".
        HttpURLConnection first = get("/attach?cache=true&id=" + id);
        assertEquals(200, first.getResponseCode());
        String lastModified = first.getHeaderField("last-modified");
        assertEquals("no-cache", first.getHeaderField("Cache-Control"));

        HttpURLConnection again = get("/attach?cache=true&id=" + id);
        // Sending back the Last-Modified value from the first answer as If-Modified-Since gets a
        // 304 with no body.
        again.setRequestProperty("If-Modified-Since", lastModified);
        assertEquals(304, again.getResponseCode());
    }

    @Test
    public void unknownIdWithCacheAnswersEmpty() throws Exception {
        // The id matches no attachment, so even with cache and If-Modified-Since set, the answer
        // is 200 with an empty body.
        HttpURLConnection conn = get("/attach?cache=true&format=base64&id=nothing");
        conn.setRequestProperty("If-Modified-Since", "Thu, 01 Jan 2026 00:00:00 GMT");
        assertEquals(200, conn.getResponseCode());
        assertEquals(0, body(conn).length);
    }

    @Test
    public void imageWithASizeIsRepaintedToIt() throws Exception {
        // The image is stored at 4 x 2 with a target size of 8 x 4, so by default the output is
        // repainted at 8 x 4 with the red corner kept.
        String id = AttachmentHelper.addAttachment(image(4, 2), 8, 4).getID();
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(body(get("/attach?id=" + id))));
        assertEquals(8, read.getWidth());
        assertEquals(4, read.getHeight());
        assertEquals(Color.RED.getRGB(), read.getRGB(0, 0));

        // isAdjust=false skips the repaint and returns the stored 4-pixel width.
        read = ImageIO.read(new ByteArrayInputStream(body(get("/attach?isAdjust=false&id=" + id))));
        assertEquals(4, read.getWidth());

        // past 4096 x 4096 pixels the image comes as it is
        read = ImageIO.read(new ByteArrayInputStream(body(get("/attach?width=4097&height=4096&id=" + id))));
        assertEquals(4, read.getWidth());
    }

    @Test
    public void singleFileDownload() throws Exception {
        // The name has non-ASCII characters and a space, which shows how the filename is encoded
        // in the header.
        HttpURLConnection conn = get("/download?id=" + file("月报 1.pdf", "%PDF"));
        assertEquals("application/pdf", conn.getContentType());
        assertEquals("pdf", conn.getHeaderField("extension"));
        // The name comes as percent-encoded UTF-8, with the space as %20, and the extension
        // appears both in its own header and as the content type.
        assertEquals("attachment; filename=%E6%9C%88%E6%8A%A5%201.pdf", conn.getHeaderField("Content-disposition"));
        assertEquals("%PDF", new String(body(conn), StandardCharsets.UTF_8));
    }

    @Test
    public void zipOfThreeFilesWithTwoEqualNames() throws Exception {
        // The second a.txt gets "(1)" inserted before its extension, and the names are counted per
        // name, so b.txt keeps its own name.
        assertEquals(Arrays.asList("a.txt=1", "a(1).txt=2", "b.txt=3"),
                zip(file("a.txt", "1"), file("a.txt", "2"), file("b.txt", "3")));
    }

    @Test
    public void repeatedNamesAreNumberedOnceEach() throws Exception {
        String third = file("a.txt", "3");
        // Three a.txt files become a.txt, a(1).txt and a(2).txt. The name "r" has no extension, so
        // "(1)" goes at its end. The second copy of "c(1).txt" comes as "c(2).txt", while the
        // first keeps "c(1).txt".
        assertEquals(Arrays.asList("a.txt=1", "a(1).txt=2", "a(2).txt=3", "r=4", "r(1)=5", "c(1).txt=6", "c(2).txt=7"),
                zip(file("a.txt", "1"), file("a.txt", "2"), third, file("r", "4"), file("r", "5"),
                        file("c(1).txt", "6"), file("c(1).txt", "7")));
        // the cached attachment keeps its own name
        assertEquals("a.txt", AttachmentSource.getAttachment(third).getFilename());
    }

    /**
     * Fetches the ids as one download and returns each zip entry as "name=content", in the order
     * the entries appear in the zip.
     */
    private static List<String> zip(String... ids) throws Exception {
        StringBuilder query = new StringBuilder();
        for (String id : ids) {
            // The first id starts the query with "?" and each later one is joined with "&", giving
            // a URL like /download?id=x&id=y.
            query.append(query.length() == 0 ? "?" : "&").append("id=").append(id);
        }
        HttpURLConnection conn = get("/download" + query);
        // A download of several ids is always expected to be named total.zip.
        assertEquals("attachment; filename=total.zip", conn.getHeaderField("Content-disposition"));
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(conn.getInputStream())) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
