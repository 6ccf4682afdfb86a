package com.fr.record.analyzer;

import com.fr.jvm.assist.FineAssist;
import com.fr.third.net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Attaches through the attach API that FineAssist found from the program's own class loader, such as a
 * tools.jar shipped with the application, which Byte Buddy's default providers do not look at.
 */
public class EmbbedAttachmentProvider implements ByteBuddyAgent.AttachmentProvider {

    @Override
    public Accessor attempt() {
        if (FineAssist.virtualMachineClass == null) {
            return Accessor.Unavailable.INSTANCE;
        }
        return Accessor.Simple.of(FineAssist.virtualMachineClass.getClassLoader());
    }
}
