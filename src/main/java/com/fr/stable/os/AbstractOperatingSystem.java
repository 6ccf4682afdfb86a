/*
 * Operating system descriptor whose type subclasses supply; the architecture is read from the JVM.
 */
package com.fr.stable.os;

public abstract class AbstractOperatingSystem {

    public abstract OperatingSystem getType();

    public Arch getArch() {
        return Arch.getArch();
    }
}
