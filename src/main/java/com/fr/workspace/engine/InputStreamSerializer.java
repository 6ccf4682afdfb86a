package com.fr.workspace.engine;

import com.fr.serialization.CommonSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a stream, such as the one WorkResource.openStream gives, as its bytes. The sent stream is
 * read to its end and closed; the reading side gets the bytes back as a stream.
 */
public class InputStreamSerializer implements CommonSerializer<InputStream> {

    @Override
    public boolean accept(Object obj) {
        return obj instanceof InputStream;
    }

    @Override
    public void serialize(InputStream obj, OutputStream out) throws Exception {
        try (InputStream in = obj) {
            in.transferTo(out);
        }
    }

    @Override
    public InputStream deserialize(InputStream in) throws Exception {
        return new ByteArrayInputStream(in.readAllBytes());
    }
}
