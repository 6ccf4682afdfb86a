package com.fr.io.context.info;

/**
 * How an installed repository is put into service.
 */
public enum RepositoryApplyPolicy {

    /**
     * It serves as the main repository.
     */
    EXCLUSIVE,

    /**
     * The main repository also reads from it.
     */
    ADDITIONAL,

    /**
     * It is offered, to be chosen later.
     */
    SELECTABLE
}
