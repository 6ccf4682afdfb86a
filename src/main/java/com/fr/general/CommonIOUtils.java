package com.fr.general;

import com.fr.log.FineLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CommonIOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String inputStream2String(InputStream in) throws IOException {
        return new String(inputStream2Bytes(in), StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole stream as text in the charset and closes it; a read failure is logged and
     * gives "".
     */
    public static String inputStream2String(InputStream in, String charset) throws UnsupportedEncodingException {
        try {
            return new String(inputStream2Bytes(in), charset);
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Reads the whole stream and closes it.
     */
    public static byte[] inputStream2Bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            copyBinaryTo(input, out);
        }
        return out.toByteArray();
    }

    /**
     * Copies the stream to the output; neither is closed.
     */
    public static void copyBinaryTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Copies the class-path resource resourceNoSuffix + suffix to a temporary file that is deleted
     * on exit, and returns the file's absolute path.
     */
    public static String createTmpFile(Class<?> clazz, String resourceNoSuffix, String suffix) throws Exception {
        InputStream in = clazz.getResourceAsStream(resourceNoSuffix + suffix);
        if (in == null) {
            throw new FileNotFoundException(resourceNoSuffix + suffix);
        }
        File file = File.createTempFile(new File(resourceNoSuffix).getName(), suffix);
        file.deleteOnExit();
        try (InputStream input = in) {
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getAbsolutePath();
    }
}
