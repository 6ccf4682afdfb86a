package com.fr.stable.os;

import java.util.Locale;

/**
 * Processor architecture of the JVM. ARM stands for 64-bit ARM.
 */
public enum Arch {
    x86("x86"), x86_64("x86_64"), ARM("arm"), OTHER("other");

    private final String name;

    Arch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The architecture from the "os.arch" property.
     */
    public static Arch getArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
        if (arch.equals("x86") || arch.matches("i[3-6]86")) {
            return x86;
        }
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            return x86_64;
        }
        if (arch.equals("aarch64") || arch.startsWith("arm")) {
            return ARM;
        }
        return OTHER;
    }
}
