/*
 * On start, borrows a JDBC connection from a Hibernate session and creates Quartz's tables if
 * QRTZ_LOCKS is not found. It then initializes the scheduler through QuartzContext with the
 * database properties and an H2 dialect. The tables are created before the scheduler starts. stop
 * destroys the scheduler through the same context.
 */
package com.fr.scheduler;

import com.fr.data.core.db.dialect.H2Dialect;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.stable.db.DBContext;
import com.fr.third.org.hibernate.Session;
import com.fr.third.v2.org.quartz.impl.jdbcjobstore.JobStoreTX;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Starts the scheduler on the program's database once it is up, and stops it before it goes
 * down. Quartz's tables are created from the script shipped with Quartz when they are absent.
 */
public class SchedulerActivator extends Activator {

    private static final String TABLES_SCRIPT = "tables_h2.sql";

    @Override
    public void start() {
        Session session = DBContext.getSessionFactory().openSession();
        try {
            // doWork hands the session's connection to the callback. The session is closed in
            // finally even when table creation throws.
            session.doWork(SchedulerActivator::createTablesIfAbsent);
        } finally {
            session.close();
        }
        QuartzContext.getInstance().initScheduler(DBContext.getProperties(), new H2Dialect());
    }

    @Override
    public void stop() {
        QuartzContext.getInstance().destroy();
    }

    private static void createTablesIfAbsent(Connection connection) throws SQLException {
        // QRTZ_LOCKS alone stands for the whole schema; if it is found, nothing is created.
        try (ResultSet tables = connection.getMetaData().getTables(null, null, "QRTZ_LOCKS", null)) {
            if (tables.next()) {
                return;
            }
        }
        FineLoggerFactory.getLogger().info("Creating the scheduler tables from {}", TABLES_SCRIPT);
        // The script is read as a resource beside JobStoreTX, that is, from the Quartz library.
        try (InputStream in = JobStoreTX.class.getResourceAsStream(TABLES_SCRIPT);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name());
             Statement statement = connection.createStatement()) {
            StringBuilder script = new StringBuilder();
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Whole-line comments are dropped before splitting, so a semicolon inside one
                // cannot cut a statement.
                if (!line.trim().startsWith("--")) {
                    script.append(line).append('\n');
                }
            }
            // Splits on every semicolon; blank pieces, such as the one after the last semicolon,
            // are skipped.
            for (String sql : script.toString().split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        } catch (IOException e) {
            // Wraps a read failure of the script so it leaves through the SQLException that the
            // callback declares.
            throw new SQLException(e);
        }
    }
}
