package com.fr.stable.db;

import com.fr.config.FinalPreferenceConfig;
import com.fr.config.dao.DaoContext;
import com.fr.config.entity.ClassHelper;
import com.fr.config.entity.Entity;
import com.fr.config.entity.XmlEntity;
import com.fr.message.impl.BaseMessageEntity;
import com.fr.module.Activator;
import com.fr.workspace.WorkContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the program's database from the settings file db.properties beside this class, in which
 * ${workspace} stands for the path of the current workspace, and with it the configuration store.
 */
public class DBActivator extends Activator {

    private static final String WORKSPACE = "${workspace}";

    @Override
    public void start() {
        Properties properties = new Properties();
        try (InputStream in = DBActivator.class.getResourceAsStream("db.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String url = properties.getProperty("hibernate.connection.url");
        properties.setProperty("hibernate.connection.url", url.replace(WORKSPACE, WorkContext.getCurrent().getPath()));
        DBContext.start(properties, Entity.class, XmlEntity.class, ClassHelper.class, BaseMessageEntity.class);
        // 启动时固定下来的偏好
        FinalPreferenceConfig.solidify();
    }

    @Override
    public void stop() {
        DaoContext.clean();
        DBContext.stop();
    }
}
