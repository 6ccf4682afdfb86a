/*
 * parseRoot reads the XML resource through this class's loader and builds the tree recursively
 * from the document element, creating each nested module element as a child after its parent. It
 * then records the root in ModuleRole.Root. Activators are made through their no-argument
 * constructor by reflection, and a role attribute puts that module into the named ModuleRole.
 * Failures other than runtime exceptions are wrapped in IllegalStateException.
 */
package com.fr.module;

import com.fr.stable.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds the module tree from its description on the classpath, and hands out executors.
 * <p>
 * The description nests {@code <module name=".." activator="class" role="ServerRoot">} elements;
 * activator and role are optional.
 */
public final class ModuleContext {

    /**
     * A single executor factory shared by every caller of getExecutor.
     */
    private static final ModuleExecutor EXECUTOR = new ModuleExecutor();

    private ModuleContext() {
    }

    public static Module parseRoot(String resourceName) {
        try (InputStream in = ModuleContext.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IllegalStateException("Module description not found: " + resourceName);
            }
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Module root = parse(element, null);
            ModuleRole.Root.set(root);
            return root;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read module description " + resourceName, e);
        }
    }

    public static ModuleExecutor getExecutor() {
        return EXECUTOR;
    }

    private static Module parse(Element element, Module parent) throws Exception {
        String activatorName = element.getAttribute("activator");
        // DOM returns an empty string for an absent attribute, so a module element without an
        // activator gives a module with no activator.
        Activator activator = StringUtils.isEmpty(activatorName) ? null
                : (Activator) Class.forName(activatorName).getDeclaredConstructor().newInstance();
        Module module = new Module(element.getAttribute("name"), parent, activator);
        String role = element.getAttribute("role");
        if (StringUtils.isNotEmpty(role)) {
            // ModuleRole holds one module per constant, so a later module with the same role
            // replaces the earlier one.
            ModuleRole.valueOf(role).set(module);
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct child elements named module are read. Text, comments and other elements
            // are skipped, and document order becomes sibling order.
            if (node instanceof Element && "module".equals(node.getNodeName())) {
                parse((Element) node, module);
            }
        }
        return module;
    }

    /**
     * Creates the thread pools that modules and their services run tasks on.
     */
    public static class ModuleExecutor {

        public ExecutorService newSingleThreadExecutor(ThreadFactory factory) {
            return Executors.newSingleThreadExecutor(factory);
        }

        public ExecutorService newFixedThreadPool(int threads, ThreadFactory factory) {
            return Executors.newFixedThreadPool(threads, factory);
        }
    }
}
