package com.fr.config.dao.remote;

import com.fr.config.entity.Base;
import com.fr.transaction.CollectedResult;

/**
 * Takes part in a transaction: gives its edited tables at commit and forgets its edits after.
 */
public interface Operator<T extends Base> {

    CollectedResult<T> collect();

    void recover();
}
