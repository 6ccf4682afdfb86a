/*
 * Tracks the member ids of the latest channel view and answers node queries by looking each id up
 * in the persistence's node map. A node is listed only once it is both a member and has a record.
 * refresh turns a new view into a list of ids, swaps it in, and fires events by comparing the old
 * and new lists; destroy empties the list. memberIds is volatile and replaced whole rather than
 * edited, so readers iterate a stable list without locking.
 */
package com.fr.cluster.engine.member.view;

import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.event.ClusterViewEvent;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.cluster.engine.member.persistence.FineClusterPersistence;
import com.fr.event.EventDispatcher;
import com.fr.stable.Filter;
import com.fr.stable.Filters;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.MergeView;
import com.fr.third.jgroups.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The nodes of the latest core channel view, with their records from the node map.
 */
public class FineClusterView implements ClusterView {

    private final FineClusterPersistence persistence;
    /**
     * Starts empty, so no node is listed before the first refresh.
     */
    private volatile List<String> memberIds = Collections.emptyList();

    public FineClusterView(FineClusterPersistence persistence) {
        this.persistence = persistence;
    }

    @Override
    public ClusterNode getCurrent() {
        FineClusterNode node = persistence.getNode(MachineMarker.currentID());
        // Until this node's record reaches the map, a placeholder is returned with port 0 and the
        // default NotStarted state. It gets a new start time on each call.
        return node == null ? new FineClusterNode(MachineMarker.currentID(), MachineMarker.currentName(), 0) : node;
    }

    @Override
    public ClusterNode getNodeById(String id) {
        return persistence.getNode(id);
    }

    @Override
    public List<ClusterNode> listNodes() {
        return listNodes(Filters.<ClusterNode>all());
    }

    /**
     * Members without a record yet are left out.
     */
    @Override
    public List<ClusterNode> listNodes(Filter<ClusterNode> filter) {
        List<ClusterNode> nodes = new ArrayList<ClusterNode>();
        for (String id : memberIds) {
            ClusterNode node = persistence.getNode(id);
            if (node != null && filter.accept(node)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Fires VIEW_CHANGED, then NODE_JOINED for each new member and NODE_LEFT for each gone one,
     * then MERGE_VIEW when partitions merged.
     */
    @Override
    public synchronized void refresh(View view) {
        List<String> ids = new ArrayList<String>();
        for (Address address : view.getMembers()) {
            ids.add(ClusterEngineUtils.getIDFromAddress(address));
        }
        List<String> old = memberIds;
        // The comparison depends on order: the same members in a different order count as a change
        // and fire events.
        if (ids.equals(old)) {
            return;
        }
        // The new list is swapped in before the events fire, so a listener calling listNodes sees
        // the new members.
        memberIds = Collections.unmodifiableList(ids);
        EventDispatcher.fire(ClusterViewEvent.VIEW_CHANGED, this);
        for (String id : ids) {
            ClusterNode node = persistence.getNode(id);
            // A new member whose record has not arrived yet gets no NODE_JOINED. No later refresh
            // fires one for it either, because by then its id is already in old.
            if (!old.contains(id) && node != null) {
                EventDispatcher.fire(ClusterViewEvent.NODE_JOINED, node);
            }
        }
        for (String id : old) {
            ClusterNode node = persistence.getNode(id);
            // NODE_LEFT fires only for a gone member whose record is still in the map.
            if (!ids.contains(id) && node != null) {
                EventDispatcher.fire(ClusterViewEvent.NODE_LEFT, node);
            }
        }
        // MERGE_VIEW fires only when the ids differ, because an unchanged list returns early
        // above.
        if (view instanceof MergeView) {
            EventDispatcher.fire(ClusterViewEvent.MERGE_VIEW, new ClusterMergeView());
        }
    }

    public void destroy() {
        memberIds = Collections.emptyList();
    }
}
