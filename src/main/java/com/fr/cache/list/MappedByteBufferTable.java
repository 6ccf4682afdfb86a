/*
 * Column-oriented table whose columns are MappedByteBufferLists, each backed by its own file in a
 * per-table directory under the cache provider's cache directory. The configured memory limit is
 * split evenly across the columns. Values are appended per column and read by column and row.
 * clear, also run from finalize, empties every column and deletes the directory.
 */
package com.fr.cache.list;

import com.fr.general.ManagerFactory;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StableUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * MappedByteBufferTable 是一个b/s 中存储数据的一个二维表.
 */
public class MappedByteBufferTable {

    private static final String FILE_PREFIX = "MBB_Column";
    private static final String DIR_PREFIX = "DATA";

    private File diskDirectory = null;
    private transient List[] mappedByteBufferLists = null;
    private int MEM_SIZE = ManagerFactory.getCacheProvider().getMaxMemSize()/*使用者可以配置的最大内存*/;


    public MappedByteBufferTable(int columnSize) {
        mappedByteBufferLists = new MappedByteBufferList[columnSize];
        diskDirectory = getCacheDirectory();
        // This default survives only when columnSize is 0, where no lists are built; otherwise a
        // limit of 12,000,000 over 4 columns gives each list 3,000,000.
        int listMemSize = 3 * 1024 * 1024 - 1;
        if (columnSize > 0) {
            listMemSize = MEM_SIZE / columnSize;
        }
        for (int i = 0; i < mappedByteBufferLists.length; i++) {
            File diskFile = new File(diskDirectory, generateRandomFileName(FILE_PREFIX));
            // deleteOnExit runs in reverse order of registration, so these files, registered after
            // their directory, are deleted before it at shutdown.
            diskFile.deleteOnExit();
            mappedByteBufferLists[i] =  new MappedByteBufferList(diskFile,listMemSize);
        }
    }

    private String generateRandomFileName(String prefix) {
        StringBuilder fileName = new StringBuilder(prefix);
        fileName.append("_");
        fileName.append(UUID.randomUUID().toString());
        return fileName.toString();
    }

    public int getAssignLength(int column) {
        return mappedByteBufferLists[column].size();
    }

    public void addValueAt(int col, Object value) {
        mappedByteBufferLists[col].add(value);
    }

    public Object getValueAt(int col, int row) {
        // Only the column is checked here; an out-of-range row is left to the column list's get.
        if (col >= columnCount() || col < 0) {
            FineLoggerFactory.getLogger().error("Index out of bounds");
            return null;
        }
        return mappedByteBufferLists[col].get(row);

    }

    public int columnCount() {
        return mappedByteBufferLists.length;
    }

    public int rowCount() {
        // Reads column 0, so it needs at least one column and treats that column's length as the
        // table's.
        return mappedByteBufferLists[0].size();
    }

    public void clear() {
        if (mappedByteBufferLists != null) {
            for (int i = 0; i < mappedByteBufferLists.length; i++) {
                if(mappedByteBufferLists[i]!=null){
                    mappedByteBufferLists[i].clear();
                }
            }
        }
        // The collection is requested after every list is cleared and before the directory delete,
        // whose failure is only logged.
        System.gc();
        if(diskDirectory != null && !StableUtils.deleteFile(diskDirectory)) {
            FineLoggerFactory.getLogger().error(InterProviderFactory.getProvider().getLocText("Fine-Engine_WARNING_Fail_to_Delete_Cache_File"));
        }
    }

    private File getCacheDirectory() {
        // Called from the constructor while the field is still null, so each table gets one
        // DATA_<uuid> directory.
        if (diskDirectory == null) {
            diskDirectory = new File(ManagerFactory.getCacheProvider().getCacheDirectory(),generateRandomFileName(DIR_PREFIX));
            StableUtils.mkdirs(diskDirectory);
            diskDirectory.deleteOnExit();
        }
        return diskDirectory;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        clear();
    }
}
