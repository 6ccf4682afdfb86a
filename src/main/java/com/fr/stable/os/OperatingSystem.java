/*
 * Operating system families with lower-case names, plus detection of the running system from the
 * "os.name" property, returned wrapped in an AbstractOperatingSystem.
 */
package com.fr.stable.os;

import java.util.Locale;

public enum OperatingSystem {
    WINDOWS("windows"), MACOS("macos"), LINUX("linux"), OTHER("other");

    private final String name;

    OperatingSystem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The system this JVM runs on, from the "os.name" property.
     */
    public static AbstractOperatingSystem getOperatingSystem() {
        // Lowercasing with the English locale keeps the matching independent of the default
        // locale; a missing property gives an empty string and so OTHER.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        final OperatingSystem type;
        if (osName.startsWith("windows")) {
            type = WINDOWS;
        } else if (osName.startsWith("mac")) {
            type = MACOS;
        } else if (osName.startsWith("linux")) {
            type = LINUX;
        } else {
            type = OTHER;
        }
        // Each call builds a new descriptor.
        return new AbstractOperatingSystem() {
            @Override
            public OperatingSystem getType() {
                return type;
            }
        };
    }
}
