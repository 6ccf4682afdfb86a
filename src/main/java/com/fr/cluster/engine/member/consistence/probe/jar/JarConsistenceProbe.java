/*
 * Builds a fingerprint of the jars on the loading path. Each jar becomes "name:size", the entries
 * are sorted in a TreeSet, and the hex hash code of the set's text is the digest, so the order in
 * which jars are found does not matter.
 */
package com.fr.cluster.engine.member.consistence.probe.jar;

import com.fr.cluster.engine.member.consistence.probe.ConsistenceProbe;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.TreeSet;

/**
 * Sums up the jars the program is loaded from (its class loaders', else the class path's) by
 * name and size.
 */
public class JarConsistenceProbe implements ConsistenceProbe {

    @Override
    public String getSubject() {
        return "JAR";
    }

    @Override
    public String digest() {
        TreeSet<String> jars = new TreeSet<String>();
        for (ClassLoader loader = getClass().getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    add(jars, new File(url.getPath()));
                }
            }
        }
        // Only when no URLClassLoader up the parent chain listed a jar is the java.class.path
        // property read instead.
        if (jars.isEmpty()) {
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                add(jars, new File(path));
            }
        }
        return Integer.toHexString(jars.toString().hashCode());
    }

    private static void add(TreeSet<String> jars, File file) {
        if (file.getName().endsWith(".jar")) {
            jars.add(file.getName() + ":" + file.length());
        }
    }
}
