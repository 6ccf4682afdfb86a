/*
 * Fans transaction commit and rollback out to the registered Operators. A commit first collects
 * every operator's result and hands them all to one CommitHelper. Only after a successful commit
 * does it call recover on each operator. Rollback just calls recover on each operator.
 */
package com.fr.config.dao.remote;

import com.fr.config.dao.CommitHelper;
import com.fr.config.server.ServerCommit;
import com.fr.transaction.CollectedResult;
import com.fr.workspace.WorkContext;

import java.util.LinkedList;
import java.util.List;

/**
 * Observer of dao operating.Like save,delete,modify,etc.
 */
public class OperatorObserver {
    private List<Operator> observers = new LinkedList<Operator>();

    public void addObserver(Operator observer) {
        observers.add(observer);
    }

    public void removeObserver(Operator observer) {
        observers.remove(observer);
    }

    /**
     * collects the edited data of every observer, commits it, then clears the edit records.
     */
    public void fireCommit() {
        // If any collect throws, for example on a conflict, the commit aborts before anything is
        // committed or recovered.
        List<CollectedResult> results = new LinkedList<CollectedResult>();
        //result 是所有表的处理结果 包含更改集合
        for (Operator operator : observers) {
            results.add(operator.collect());
        }
        CommitHelper commitHelper = null;
        try {
            // A CommitHelper in the current WorkContext is preferred, with ServerCommit as the
            // fallback.
            commitHelper = WorkContext.getCurrent().get(CommitHelper.class);
            if (commitHelper == null) {
                commitHelper = new ServerCommit();
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // When the commit fails, the operators are not recovered, so their edit records remain.
        if (!commitHelper.commit(results)) {
            throw new RuntimeException("edit config error");
        }
        //清除此次事务的ConfigDetail信息
        for (Operator operator : observers) {
            operator.recover();
        }
    }

    public void fireRollback() {
        for (Operator observer : observers) {
            observer.recover();
        }
    }

}
