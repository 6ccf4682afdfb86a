/*
 * Stores streamed attachment content through the creator chosen by AttachmentFileCreatorStrategy.
 * At startup it deletes files under that creator's root that match a filter, but only when this is
 * the only node.
 */
package com.fr.cache.factory;

import com.fr.cache.AttachmentFileBase;
import com.fr.cache.AttachmentSource;
import com.fr.cache.exception.AttachmentStoreException;
import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.stable.Filters;
import com.fr.stable.StableUtils;

import java.io.InputStream;
import java.util.List;

/**
 * 附件存储工厂类，默认附件存储在assets/temp_attach中
 */
public class AttachmentFileFactory {

    public static AttachmentFileBase createFile(InputStream in) {
        // An empty name leaves the choice of file name to the creator.
        return createFile(in, "");
    }

    public static AttachmentFileBase createFile(InputStream in, String filename) {
        AttachmentFileBase file = AttachmentFileCreatorStrategy.getInstance().getCreator().createFile(filename);
        try {
            file.storeFile(in);

        } catch (AttachmentStoreException e) {
            // The checked store failure is rethrown unchecked, so no file object is returned when
            // storing fails.
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * 注册删除规则，删除根目录下符合过滤条件的附件
     *
     * @param filter filter 过滤要删除的对象
     */
    public static void registerDeleteOnStartUpPattern(Filter<String> filter) {
        if (matchDeleteCondition()) {
            String repo = AttachmentFileCreatorStrategy.getInstance().getCreator().getBaseRepo();
            String[] fileNames = ResourceIOUtils.list(repo, filter);
            if (ArrayUtils.isNotEmpty(fileNames)) {
                for (String fileName : fileNames) {
                    // Each matched name is deleted as a file under the root, and the same name is
                    // then passed to AttachmentSource.removeAttachment.
                    ResourceIOUtils.delete(StableUtils.pathJoin(repo, fileName));
                    AttachmentSource.removeAttachment(fileName);
                }
            }
        }
    }

    private static boolean matchDeleteCondition() {
        if (ClusterBridge.isClusterMode()) {
            // In cluster mode, a list of zero or several nodes returns false, so deletion happens
            // only in standalone mode or on a lone node.
            List clusterNodes = ClusterBridge.getView().listNodes(Filters.<ClusterNode>all());
            //节点列表尚不可用时视为单机，可以直接删除
            if (clusterNodes == null) {
                return true;
            }
            //只有当前一个节点时才删除
            return clusterNodes.size() == 1;
        }
        return true;
    }
}
