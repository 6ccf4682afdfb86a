package com.fr.cluster.engine.member.consistence.probe.jar;

import com.fr.cluster.engine.member.consistence.probe.ConsistenceProbe;

import java.io.File;
import java.util.TreeSet;

/**
 * Sums up the jars on this node's class path by name and size.
 */
public class JarConsistenceProbe implements ConsistenceProbe {

    @Override
    public String getSubject() {
        return "JAR";
    }

    @Override
    public String digest() {
        TreeSet<String> jars = new TreeSet<String>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(path);
            if (file.getName().endsWith(".jar")) {
                jars.add(file.getName() + ":" + file.length());
            }
        }
        return Integer.toHexString(jars.toString().hashCode());
    }
}
