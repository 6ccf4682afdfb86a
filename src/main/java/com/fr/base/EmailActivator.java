package com.fr.base;

import com.fr.module.Activator;
import com.fr.module.ModuleRole;

/**
 * Makes the program's mail manager the EmailManagerProvider of the module tree; its settings are
 * read from the database.
 */
public class EmailActivator extends Activator {

    @Override
    public void start() {
        ModuleRole.Root.get().setSingleton(EmailManagerProvider.class, EmailManager.getInstance());
    }

    @Override
    public void stop() {
        // the settings may differ at the next start
        EmailManager.getInstance().resetMailProperties();
    }
}
