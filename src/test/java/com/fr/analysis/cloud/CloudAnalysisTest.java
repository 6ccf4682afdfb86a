/*
 * Tests CloudAnalysisManager's task registration through an in-memory executor, and the lazy and
 * cached data models over a two-row H2 table. A single connection is shared by the whole class,
 * and each query opens a fresh result set, so tests never share a cursor position. failingOn wraps
 * a live result set in a dynamic proxy that makes one named method throw, which lets the tests
 * check how the models handle a read error or a failing close.
 */
package com.fr.analysis.cloud;

import com.fr.analysis.cloud.data.MetricLazyDataModel;
import com.fr.analysis.cloud.data.SimpleMemCachedDataModel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Collect tasks handed to the registered executor, and metric rows read from an H2 result set.
 */
public class CloudAnalysisTest {

    /**
     * Kept open for the whole class because, by default, H2 drops an in-memory database when its
     * last connection closes.
     */
    private static Connection connection;

    @BeforeClass
    public static void createTable() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:metrics");
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE metric(name VARCHAR(20), hits INT)");
            // The rows are inserted as login 3 and export 5, and the query orders by hits, so they
            // come back login first and export second, which the index-based assertions rely on.
            statement.execute("INSERT INTO metric VALUES ('login', 3), ('export', 5)");
        }
    }

    @AfterClass
    public static void close() throws SQLException {
        connection.close();
    }

    @Test
    public void collectTaskRegisteredTwiceIsRefused() {
        // MapExecutor keeps tasks by name, so the manager's duplicate check can see the first
        // "daily" when the second one arrives.
        CloudAnalysisManager.registerExecutor(new MapExecutor());
        try {
            CloudAnalysisManager.registerRecordService(() -> "daily");
            try {
                // Both lambdas give the name "daily", so this second record registration is
                // expected to throw IllegalArgumentException.
                CloudAnalysisManager.registerRecordService(() -> "daily");
                fail();
            } catch (IllegalArgumentException expected) {
            }
            // Export tasks live in their own map, so the same name is accepted again; the two
            // counts of 1 show that neither map gained a duplicate.
            CloudAnalysisManager.registerExportService(() -> "daily");
            assertEquals(1, CloudAnalysisManager.getCollectTask().size());
            assertEquals(1, CloudAnalysisManager.getExporterTask().size());
        } finally {
            // Reset runs in finally so that a failed assertion does not leave tasks registered for
            // the next test; the check after the block shows that reset empties the collect tasks.
            CloudAnalysisManager.reset();
        }
        assertTrue(CloudAnalysisManager.getCollectTask().isEmpty());
    }

    @Test
    public void lazyModelStreamsRows() throws Exception {
        MetricLazyDataModel model = new MetricLazyDataModel(query());
        assertEquals(2, model.getColumnCount());
        // Column indexes start at zero, so 1 is the second column, and H2 upper-cases unquoted
        // identifiers, which is why the name is "HITS".
        assertEquals("HITS", model.getColumnName(1));
        List<Object> hits = new ArrayList<Object>();
        Iterator iterator = model.getDataIterator();
        while (iterator.hasNext()) {
            hits.add(model.getIteratorDataByColumn(iterator.next(), 1));
        }
        // Hits in query order: 3 then 5.
        assertEquals(List.of(3, 5), hits);
        model.release();
    }

    @Test
    public void cachedModelHoldsRowsAfterTheResultSetIsClosed() throws Exception {
        ResultSet resultSet = query();
        SimpleMemCachedDataModel model = new SimpleMemCachedDataModel(resultSet);
        // The constructor reads every row and closes the result set, so the model answers from
        // memory from then on.
        assertTrue(resultSet.isClosed());
        assertEquals(2, model.getRowCount());
        assertEquals("export", model.getValueAt(1, 0));
        // Row 1 is the second row in hits order, export with 5, and row 2 lies past the two rows
        // and gives null rather than an exception.
        assertNull(model.getValueAt(2, 0));
    }

    @Test
    public void cachedModelSurvivesAFailingClose() throws Exception {
        ResultSet failingClose = failingOn("close", "closed by the driver");
        // Only close throws, so both rows have already been read and the model is expected to keep
        // them.
        assertEquals(2, new SimpleMemCachedDataModel(failingClose).getRowCount());
    }

    @Test
    public void lazyModelLogsAReadErrorWithoutACause() throws Exception {
        ResultSet failingNext = failingOn("next", "connection reset while reading");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is swapped for an auto-flushing stream into the buffer so that the logged
        // message can be checked; the finally block restores it for the tests that follow.
        System.setErr(new PrintStream(log, true));
        try {
            // next throws on its first call, and the iterator is expected to report no rows
            // instead of passing the error on.
            assertFalse(new MetricLazyDataModel(failingNext).getDataIterator().hasNext());
        } finally {
            System.setErr(err);
        }
        // The message has to reach the log even though the SQLException carries no cause.
        assertTrue(log.toString().contains("connection reset while reading"));
    }

    private static ResultSet query() throws SQLException {
        return connection.createStatement().executeQuery("SELECT name, hits FROM metric ORDER BY hits");
    }

    /**
     * The query's result set, whose method of the given name throws an SQL error without a cause.
     */
    private static ResultSet failingOn(String methodName, String message) throws SQLException {
        ResultSet resultSet = query();
        return (ResultSet) Proxy.newProxyInstance(CloudAnalysisTest.class.getClassLoader(), new Class[]{ResultSet.class},
                (proxy, method, args) -> {
                    if (method.getName().equals(methodName)) {
                        // SQLException is declared by every ResultSet method, so the proxy throws
                        // it to the caller unwrapped.
                        throw new SQLException(message);
                    }
                    // Every other method, metadata included, is forwarded to the real result set.
                    return method.invoke(resultSet, args);
                });
    }

    /**
     * An executor as its provider would register it, keeping the tasks by name.
     */
    private static class MapExecutor implements AnalysisRecordExecutor {
        /**
         * LinkedHashMap keeps tasks in registration order, a repeated name replaces the earlier
         * task, and the getters return live views of these maps.
         */
        private final Map<String, AnalysisCollectTask> collect = new LinkedHashMap<String, AnalysisCollectTask>();
        private final Map<String, AnalysisExportTask> export = new LinkedHashMap<String, AnalysisExportTask>();

        public boolean checkRecordTaskExist(String name) {
            return collect.containsKey(name);
        }

        public void addRecordTask(AnalysisCollectTask task) {
            collect.put(task.getName(), task);
        }

        public boolean checkExportTaskExist(String name) {
            return export.containsKey(name);
        }

        public void addExportTask(AnalysisExportTask task) {
            export.put(task.getName(), task);
        }

        /**
         * A name may appear in both maps, so it is removed from each.
         */
        public void removeTask(String name) {
            collect.remove(name);
            export.remove(name);
        }

        public Collection<AnalysisCollectTask> getCollectTask() {
            return collect.values();
        }

        public Collection<AnalysisExportTask> getExportTask() {
            return export.values();
        }

        /**
         * Left empty because no test runs or exports the tasks.
         */
        public void manual() {
        }

        public void exportSpecificMonth(int year, int month) {
        }

        public void uploadSpecificMonth(int year, int month) {
        }

        public void clean() {
            collect.clear();
            export.clear();
        }
    }
}
