/*
 * Wraps a sub repository so that changing operations pass through cluster sync, while metadata
 * calls such as entries, listing, existence and lengths go straight to sub. read compares the
 * local bytes with the digest recorded in the sync architecture, and on a mismatch asks the
 * calibration node for an update. Keys found inconsistent are tracked in a concurrent map, and
 * each change to that map is logged and published to SyncCacheContext. write, createFile and
 * delete block on a sync future and touch sub only when it yields true. A listener registered in
 * the constructor applies consistency-check events, and shutDown removes it.
 */
package com.fr.io.sync.repository;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.io.SyncCacheContext;
import com.fr.io.base.arch.DiffElement;
import com.fr.io.cache.utils.RepoCacheUtils;
import com.fr.io.monitor.ResourceEntry;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.io.sync.cluster.ConsistenceEntry;
import com.fr.io.sync.cluster.ResourceSyncHelper;
import com.fr.io.sync.cluster.SyncEvents;
import com.fr.io.sync.exception.ResourceSyncException;
import com.fr.io.utils.MD5Calculator;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.stable.StringUtils;
import com.fr.workspace.resource.ResourceIOException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class SyncRepository extends BaseResourceRepository {
    private ResourceRepository sub;
    /**
     * Keys as produced by getKey, used as a concurrent set; every value stored is Boolean.FALSE
     * and no value is ever read.
     */
    private Map<String, Boolean> inconsistentPaths = new ConcurrentHashMap<String, Boolean>();
    /**
     * Applies CONSISTENCE_CHECKED results, using the event's path as given as the map key.
     */
    private Listener<ConsistenceEntry> listener = new Listener<ConsistenceEntry>() {
        @Override
        public void on(Event event, ConsistenceEntry entry) {
            if(entry.getConsistence()){
                consistentNow(entry.getPath());
            }else{
                inconsistentNow(entry.getPath());
            }
        }
    };

    public SyncRepository(String originName, String workRoot, ResourceRepository sub) {
        super(originName, workRoot);
        this.sub = sub;
        // Each instance stays subscribed until shutDown is called.
        EventDispatcher.listen(SyncEvents.CONSISTENCE_CHECKED, listener);
    }

    @Override
    public String getSeparator() {
        return sub.getSeparator();
    }

    @Override
    public FineFileEntry getEntry(String pathName) {
        return sub.getEntry(pathName);
    }

    @Override
    public FineFileEntry[] listEntry(String pathName) {
        return sub.listEntry(pathName);
    }

    @Override
    public URL getResource(String path) {
        return sub.getResource(path);
    }

    @Override
    public InputStream read(String fileName) throws ResourceIOException {
        String key = getKey(fileName);
        // When both the architecture entry and the local file exist, consist has already read the
        // whole file into memory, so the consistent branch reuses those bytes instead of reading
        // again.
        ReadResult result = consist(fileName);
        if(result.consist) {
            consistentNow(key);
            if(result.content != null){
                return new ByteArrayInputStream(result.content);
            }
            // Null is returned when neither the architecture nor sub has the file, which consist
            // reports as consistent with no content.
            return null;
        }else{
            FineLoggerFactory.getLogger().debug("Request calibration node for {}.", fileName);
            try {
                // future.get blocks with no timeout until the calibration node answers.
                Future<Boolean> future = ResourceSyncHelper.reqSupportSync(new DiffElement(DiffElement.UPDATE, getKey(fileName)));
                if(future.get()){
                    consistentNow(key);
                    // After a successful sync the file is read again from sub, not from the stale
                    // bytes in result.
                    return sub.read(fileName);
                }else{
                    // result.entry is null when the file exists locally but not in the
                    // architecture.
                    ResourceSyncHelper.reqCheckConsistence(new ConsistenceEntry(key, result.entry));
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
            // Reached on a false result or on any exception, including a request that cannot be
            // sent while the calibration node is away. It always ends in ResourceSyncException.
            inconsistentNow(key);
            throw new ResourceSyncException("Request convinced resource " + fileName + " failed, please check this file.");
        }
    }

    @Override
    public void write(String fileName, byte[] content) {
        String key = getKey(fileName);
        // The content is sent to the cluster before the local write, and sub is written only if
        // the future yields true.
        Future<Boolean> future = ResourceSyncHelper.sync(new DiffElement(DiffElement.UPDATE, key, content));
        try {
            if(future.get()){
                sub.write(fileName, content);
                return;
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        // Reached when the future yields false or throws; sub is left unchanged in both cases.
        throw new ResourceSyncException("Sync write  " + key + " failed, please retry.");
    }

    @Override
    public boolean createFile(String fileName) {
        String key = getKey(fileName);
        // Unlike write, a failure here is reported by returning false rather than throwing.
        Future<Boolean> future = ResourceSyncHelper.sync(new DiffElement(DiffElement.CREATE, key));
        try {
            if(future.get()){
                return sub.createFile(fileName);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Sync create file {} failed, please retry", key);
            return false;
        }
        return false;
    }

    @Override
    public boolean createDirectory(String dirName) {
        // Directory creation goes straight to sub without a sync request.
        return sub.createDirectory(dirName);
    }

    @Override
    public boolean delete(String path) {
        String key = getKey(path);
        // Same sync-then-local pattern as createFile, sending a REMOVE element.
        Future<Boolean> future = ResourceSyncHelper.sync(new DiffElement(DiffElement.REMOVE, key));
        try {
            if(future.get()){
                return sub.delete(path);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Sync delete {} failed, please retry", key);
            return false;
        }
        return false;
    }

    @Override
    public boolean exist(String dirName) {
        return sub.exist(dirName);
    }

    @Override
    public String[] list(String dirName, Filter<String> filter) {
        return sub.list(dirName, filter);
    }

    @Override
    public boolean isDirectory(String dirName) {
        return sub.isDirectory(dirName);
    }

    @Override
    public long lastModified(String fileName) {
        return sub.lastModified(fileName);
    }

    @Override
    public long length(String fileName) {
        return sub.length(fileName);
    }

    @Override
    public void shutDown() {
        // The listener is removed before sub is shut down.
        EventDispatcher.stopListen(listener);
        sub.shutDown();
    }

    public ResourceRepository getSub(){
        return sub;
    }

    @Override
    public String getIdentity() {
        // Returns the factory's IDENTITY.
        return SyncRepositoryFactory.IDENTITY;
    }

    private String getKey(String fileName){
        // read, write, createFile and delete all derive keys here, so map keys and architecture
        // lookups use the same form.
        return RepoCacheUtils.pathToKey(fileName);
    }

    private Set<String> getInconsistentPaths(){
        return inconsistentPaths.keySet();
    }

    private void inconsistentNow(String fileName){
        // put returns null only when the key is new, so repeated failures on the same key notify
        // just once.
        if(inconsistentPaths.put(fileName, Boolean.FALSE) == null){
            notifyInconsistent();
        }
    }

    private void consistentNow(String fileName){
        // remove returns non-null only when the key was present, so notification happens only on
        // an actual change.
        if(inconsistentPaths.remove(fileName) != null){
            notifyInconsistent();
        }
    }

    /**
     * Logs the inconsistent paths of the current node and publishes them
     * to the sync cache context.
     */
    private void notifyInconsistent(){
        // paths is the map's live key view, not a snapshot.
        Set<String> paths = getInconsistentPaths();
        if(!paths.isEmpty()){
            FineLoggerFactory.getLogger().warn("Inconsistent files:\n{}",
                    StringUtils.join("\n", paths.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
        }
        // This publish runs even when the set is empty, so clearing the last key publishes an
        // empty set.
        SyncCacheContext.setCurrentNodeConsistenceMsg(paths);
    }

    /**
     * With no architecture entry the file counts as consistent only if sub also lacks it. An entry
     * without a local file is inconsistent. An empty digest means the entry is not yet
     * initialised, so the file counts as consistent. Otherwise the MD5 of the local bytes must
     * equal the digest.
     */
    private ReadResult consist(String fileName){
        String key = getKey(fileName);
        ResourceEntry entry = SyncCacheContext.getArchitecture().get(key);
        if(entry == null){
            FineLoggerFactory.getLogger().debug("{} is not exists in architecture.", key);
            return new ReadResult(!sub.exist(fileName), null, null);
        }
        if(!sub.exist(fileName)){
            FineLoggerFactory.getLogger().debug("{} is exists in architecture but sub file is not exists.", key);
            return new ReadResult(false, null, entry);
        }
        // The whole file is loaded into memory and returned inside the result so that read can
        // serve it without a second read.
        byte[] content = ResourceIOUtils.inputStream2Bytes(sub.read(fileName));
        if(entry.getDigest().equals("")){
            FineLoggerFactory.getLogger().debug("ResourceEntry of {} is not initialized.", key);
            return new ReadResult(true, content, entry);
        }
        boolean consist = entry.getDigest().equals(MD5Calculator.calculateMD5(content));
        FineLoggerFactory.getLogger().debug("Entry {} from architecture is {} with sub file.", key, consist ? "consist" : "not consist");
        return new ReadResult(consist, content, entry);
    }

    /**
     * content is null whenever sub lacks the file, and entry is null whenever the architecture has
     * no record of the key.
     */
    private static class ReadResult implements Serializable{
        boolean consist;
        byte[] content;
        ResourceEntry entry;

        ReadResult(boolean consist, byte[] content, ResourceEntry entry){
            this.consist = consist;
            this.content = content;
            this.entry = entry;
        }
    }
}
