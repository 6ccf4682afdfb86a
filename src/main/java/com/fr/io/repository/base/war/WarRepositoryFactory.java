/*
 * Produces ServletRepository instances registered under the WAR identity and hands each one the
 * servlet context given at construction, so all its repositories read the same deployed
 * application.
 */
package com.fr.io.repository.base.war;

import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.repository.ResourceRepository;

import javax.servlet.ServletContext;

/**
 * Makes read-only repositories over the files of the deployed war, identity "WAR".
 */
public class WarRepositoryFactory extends SimpleRepositoryFactory {

    private final ServletContext context;

    public WarRepositoryFactory(ServletContext context) {
        super(ServletRepository.IDENTITY);
        this.context = context;
    }

    @Override
    public ResourceRepository produce(String repoName, String workRoot) {
        return new ServletRepository(repoName, workRoot, context);
    }
}
