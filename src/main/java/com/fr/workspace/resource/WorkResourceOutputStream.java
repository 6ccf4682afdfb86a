package com.fr.workspace.resource;

import com.fr.workspace.WorkContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects what is written and stores it at the workspace path when closed.
 */
public class WorkResourceOutputStream extends ByteArrayOutputStream {

    private final String path;
    private boolean closed;

    public WorkResourceOutputStream(String path) {
        this.path = path;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            WorkContext.getWorkResource().write(path, toByteArray());
        }
    }
}
