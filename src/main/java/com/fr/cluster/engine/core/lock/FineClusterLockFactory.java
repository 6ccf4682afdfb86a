/*
 * Backs named cluster locks with a JGroups LockService on the given channel. Every lock held
 * through that service is released when a cluster merge view event arrives or the factory is
 * cleared.
 */
package com.fr.cluster.engine.core.lock;

import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.event.ClusterViewEvent;
import com.fr.cluster.lock.ClusterLock;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.blocks.locking.LockService;

public class FineClusterLockFactory extends AbstractLockFactory {

    private final LockService lockService;
    //集群视图合并时释放全部锁
    private Listener<ClusterMergeView> listener;

    public FineClusterLockFactory(JChannel jChannel) {
        assert jChannel != null;
        this.lockService = new LockService(jChannel);

        listener = new Listener<ClusterMergeView>() {
            @Override
            public void on(Event event, ClusterMergeView param) {
                FineLoggerFactory.getLogger().info("merger view trigger unlock all");
                // On every view merge, all locks held through this service are released, so no
                // lock state from before the merge is kept.
                lockService.unlockAll();
            }
        };

        EventDispatcher.listen(ClusterViewEvent.MERGE_VIEW, listener);
    }


    @Override
    public ClusterLock get(String name) {
        assert StringUtils.isNotBlank(name);
        // Each call wraps a new lock handle, and the name must not be blank.
        return new FineClusterLock(this.lockService.getLock(name));
    }

    @Override
    public void clear() {
        FineLoggerFactory.getLogger().info("unlock all lock");
        this.lockService.unlockAll();
        // The merge listener is removed as well, so a cleared factory no longer reacts to merges.
        EventDispatcher.stopListen(listener);
    }

    @Override
    public String dump() {
        return this.lockService.printLocks();
    }
}
