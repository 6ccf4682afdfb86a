/*
 * Installs the FineAnalyzer agent once in install with two configurations: an Assistant that
 * records the name of each type it is offered, and a rule matching UnmarkedService by name whose
 * transformer also records names. The tests then load MeteredService and UnmarkedService and check
 * the results through MetricRegistry records. @Metrics methods are timed even when they throw, a
 * @Track method's result is kept, an unmarked class gets neither timing nor the assistant, and the
 * named rule still reaches it.
 */
package com.fr.record.analyzer;

import com.fr.intelli.record.MeasureObject;
import com.fr.intelli.record.MetricRegistry;
import com.fr.third.net.bytebuddy.description.type.TypeDescription;
import com.fr.third.net.bytebuddy.dynamic.DynamicType;
import com.fr.third.net.bytebuddy.matcher.ElementMatchers;
import com.fr.third.net.bytebuddy.utility.JavaModule;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The fixture classes are first touched after init, so the agent sees them load.
 */
public class FineAnalyzerTest {

    /**
     * Thread-safe lists, since class loading can run the transformers on any thread.
     */
    private static final List<String> ASSISTED = new CopyOnWriteArrayList<String>();
    private static final List<String> TRANSFORMED = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void install() {
        FineAnalyzer.init(AnalyzerConfiguration.create(new Assistant() {
            @Override
            public DynamicType.Builder<?> supply(DynamicType.Builder<?> builder, TypeDescription typeDescription,
                                                 ClassLoader classLoader, JavaModule module) {
                ASSISTED.add(typeDescription.getName());
                // The builder is returned unchanged, so the assistant only records.
                return builder;
            }
        }), AnalyzerConfiguration.create(ElementMatchers.named("com.fr.record.analyzer.UnmarkedService"),
                (builder, typeDescription, classLoader, module) -> {
                    TRANSFORMED.add(typeDescription.getName());
                    return builder;
                }));
        assertNotNull(FineAnalyzer.getInstrumentation());
    }

    @Test
    public void metricsCallIsTimed() throws Exception {
        new MeteredService().slow(30);

        MeasureObject measure = lastMeasure(MeteredService.class.getName() + ".slow");
        assertNotNull(measure);
        // A 30 ms sleep must measure at least 25, which leaves a margin for timer granularity.
        assertTrue(measure.getTime() >= 25);
    }

    @Test
    public void failingMetricsCallIsTimedAndThrows() {
        try {
            new MeteredService().fail();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertNotNull(lastMeasure(MeteredService.class.getName() + ".fail"));
    }

    @Test
    public void trackedRecordIsKeptAndReturned() {
        Object record = new MeteredService().send("to@example.com");

        assertEquals("sent to to@example.com", record.toString());
        List<Object> records = MetricRegistry.getRecords();
        // The record kept is the very object send returned, and it is the last one in the
        // registry.
        assertSame(record, records.get(records.size() - 1));
    }

    @Test
    public void classWithoutEnableMetricsIsLeftAlone() throws Exception {
        new UnmarkedService().slow(1);

        assertEquals(null, lastMeasure(UnmarkedService.class.getName() + ".slow"));
        assertFalse(ASSISTED.contains(UnmarkedService.class.getName()));
    }

    @Test
    public void customRuleReachesTheClassesItNames() {
        // Constructing an instance is enough to load the class, which triggers the transformer.
        new UnmarkedService();

        assertTrue(TRANSFORMED.contains(UnmarkedService.class.getName()));
    }

    @Test
    public void assistantSeesMarkedClasses() {
        new MeteredService();

        assertTrue(ASSISTED.contains(MeteredService.class.getName()));
    }

    private static MeasureObject lastMeasure(String name) {
        List<Object> records = MetricRegistry.getRecords();
        // Searches newest first so the latest measure with that method name wins; returns null
        // when there is none.
        for (int i = records.size() - 1; i >= 0; i--) {
            Object record = records.get(i);
            if (record instanceof MeasureObject && ((MeasureObject) record).getName().equals(name)) {
                return (MeasureObject) record;
            }
        }
        return null;
    }
}
