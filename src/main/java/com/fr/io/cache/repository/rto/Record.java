/*
 * One replayable operation on a path. Replay goes to a sub repository and a cache held in static
 * fields that all records share. RTORepository sets both in init and clears them on shutdown, and
 * recovery throws while either is null.
 */
package com.fr.io.cache.repository.rto;

import com.fr.io.cache.ehcache.element.ResourceElement;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.repository.ResourceRepository;
import com.fr.third.net.sf.ehcache.Ehcache;

public class Record {
    /**
     * Static, so every record in the JVM replays against whichever repository and cache were set
     * last.
     */
    private static ResourceRepository sub;
    private static Ehcache cache;
    private String path;
    private OP op;


    public static Record of(String path, OP op) {
        return new Record(path, op);
    }

    /**
     * Maps the operation to one sub-repository call and ignores its boolean result. Exceptions
     * propagate to the replay loop, which then stops and keeps this record.
     */
    public void recovery() {
        if (cache != null && sub != null) {
            switch (op) {
                case DELETE:
                    sub.delete(path);
                    break;
                case MKDIR:
                    sub.createDirectory(path);
                    break;
                case WRITE:
                    // Replays the bytes cached now, not those of the original write; an entry
                    // gone from the cache since leaves nothing to write.
                    ResourceElement element = (ResourceElement) cache.get(ResourceElementKey.createFromPath(path));
                    if (element != null) {
                        sub.write(path, element.getData());
                    }
                    break;
                case NEWFILE:
                    // A new file is replayed as an empty file.
                    sub.createFile(path);
                    break;
                default:
                    break;
            }
        } else {
            // Reached after shutdown clears the statics; the replay loop treats it as a general
            // failure.
            throw new RuntimeException("No cache or sub repo set");
        }
    }

    public Record(String path, OP op) {
        this.path = path;
        this.op = op;
    }

    public static void setSub(ResourceRepository sub) {
        Record.sub = sub;
    }

    public static void setCache(Ehcache cache) {
        Record.cache = cache;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public OP getOp() {
        return this.op;
    }

    public void setOp(OP op) {
        this.op = op;
    }

    public enum OP {
        DELETE,
        WRITE,
        MKDIR,
        NEWFILE;
    }
}
