package com.fr.io.config;

import com.fr.io.base.provider.Updatable;

/**
 * Settings of a repository, such as host and user of a remote one.
 */
public interface RepositoryConfig extends Updatable {
}
