package com.fr.io.repository.base.multi;

import com.fr.io.repository.ResourceRepository;

/**
 * A repository serving as the fellow of a master repository.
 */
public interface SlaveRepository extends ResourceRepository {

    String getMaster();

    void setMaster(String master);
}
