/*
 * Each added value is serialized first to measure it. Values stay in memory while their total
 * serialized size fits memSize and nothing has gone to the file yet. After that, every value is
 * written to a memory-mapped file, so indexes run through the memory values first and then the
 * file values. The offsets list marks where each file value starts and ends, and get maps that
 * byte range again and deserializes it. Only add, get, size and clear are overridden, so set and
 * remove keep AbstractList's UnsupportedOperationException.
 */
package com.fr.cache.list;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that keeps its first values in memory, as long as their serialized size stays within
 * memSize bytes, and writes the rest serialized into a memory-mapped file.
 */
public class MappedByteBufferList extends AbstractList<Object> {

    private static final int BLOCK_SIZE = 1024 * 1024;

    private final File diskFile;
    private final int memSize;
    private final List<Object> memValues = new ArrayList<Object>();
    private int memUsed;
    /**
     * Start of each value in the file, and the end of the last one.
     */
    private final List<Long> offsets = new ArrayList<Long>();
    private RandomAccessFile raf;
    private FileChannel channel;
    private MappedByteBuffer block;
    private long blockStart;

    public MappedByteBufferList(File diskFile, int memSize) {
        this.diskFile = diskFile;
        this.memSize = memSize;
    }

    @Override
    public int size() {
        // offsets holds a leading 0 plus one end per file value, so the file count is its size
        // minus one, or 0 while it is empty.
        return memValues.size() + Math.max(offsets.size() - 1, 0);
    }

    @Override
    public boolean add(Object value) {
        byte[] bytes = serialize(value);
        // Once the file is in use, even small values go to it, which keeps index order. With
        // memSize 100 and values of 60, 50 and 30 bytes: 60 goes to memory, 110 > 100 sends the
        // second to the file, and the third goes to the file too although 90 would fit.
        if (offsets.isEmpty() && memUsed + bytes.length <= memSize) {
            memValues.add(value);
            memUsed += bytes.length;
        } else {
            write(bytes);
        }
        return true;
    }

    @Override
    public Object get(int index) {
        if (index < memValues.size()) {
            return memValues.get(index);
        }
        int i = index - memValues.size();
        if (i < 0 || i >= offsets.size() - 1) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        long start = offsets.get(i);
        // A value's length is the gap between its start and the next offset.
        byte[] bytes = new byte[(int) (offsets.get(i + 1) - start)];
        try {
            // Each read maps a fresh read-only region, apart from the block used for writing.
            channel.map(FileChannel.MapMode.READ_ONLY, start, bytes.length).get(bytes);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empties the list and deletes its file.
     */
    @Override
    public void clear() {
        memValues.clear();
        memUsed = 0;
        offsets.clear();
        block = null;
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ignore) {
                // the file is deleted below all the same
            }
            raf = null;
            channel = null;
        }
        diskFile.delete();
    }

    private void write(byte[] bytes) {
        try {
            if (channel == null) {
                raf = new RandomAccessFile(diskFile, "rw");
                channel = raf.getChannel();
                // This first entry is where the first file value starts.
                offsets.add(0L);
            }
            long end = offsets.get(offsets.size() - 1);
            if (block == null || block.remaining() < bytes.length) {
                // The new block starts at the current end, so the unused tail of the old block is
                // written over, not skipped. It is at least BLOCK_SIZE long, or the value's length
                // when the value is larger.
                blockStart = end;
                block = channel.map(FileChannel.MapMode.READ_WRITE, end, Math.max(BLOCK_SIZE, bytes.length));
            }
            block.put(bytes);
            // After the put, the value's end is the block start plus the block's position.
            offsets.add(blockStart + block.position());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Values must be serializable, or the NotSerializableException comes out as
     * UncheckedIOException from add.
     */
    private static byte[] serialize(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
