/*
 * Attaches to the running JVM through the attach API's VirtualMachine class and loads each of the
 * bundled native agent libraries into it, then offers a native forced GC wrapped in before, failed
 * and succeeded events. Class initialization hands the load to JvmAgentUtil.runOnce, whose
 * UniqueAction treats a successful call to the native signature() as proof that an agent is
 * already in place. For each library, an action chain combines extracting the platform-specific
 * binary from the classpath with reading a path from a system property. A shared atomic state lets
 * one thread attach while other callers wait for it to finish.
 */
package com.fr.jvm.assist;

import com.fr.event.EventDispatcher;
import com.fr.general.CommonIOUtils;
import com.fr.invoke.Reflect;
import com.fr.jvm.util.JvmAgentUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.os.AbstractOperatingSystem;
import com.fr.stable.os.Arch;
import com.fr.stable.os.OperatingSystem;
import com.fr.task.chain.AbstractAction;
import com.fr.task.chain.ActionChain;
import com.fr.task.chain.ActionChainBuilder;
import com.fr.task.chain.ActionException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicReference;

public class FineAssist {
    /**
     * Null when neither the Sun nor the IBM VirtualMachine class can be loaded; containsToolsJar
     * reports this.
     */
    public static final Class<?> virtualMachineClass = findVirtualMachine();

    private static final String[] NATIVE_LIBS = {"FineAssist", "record/recordThread", "record/jvmDeath", "record/recordGC"};
    private static final AbstractOperatingSystem os = OperatingSystem.getOperatingSystem();
    private static final String VENDOR = System.getProperty("java.vm.vendor");
    private static AtomicReference<LibraryState> libraryLoaded = new AtomicReference<LibraryState>(LibraryState.NOT_LOADED);
    /**
     * hasRun calls the native signature(), which only succeeds once an agent has bound it, so an
     * agent that is already loaded is not loaded a second time.
     */
    private static JvmAgentUtil.UniqueAction onceLoadAction = new JvmAgentUtil.UniqueAction() {
        @Override
        public boolean hasRun() {
            try {
                signature();
            } catch (Throwable e) {
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            loadNativeLibrary();
        }
    };

    static {
        JvmAgentUtil.runOnce(onceLoadAction);
    }

    private static void loadNativeLibrary() {
        // The debug property marks the state LOADED without attaching anything, so isStartUp then
        // returns true.
        if ("true".equals(System.getProperty("debug"))) {
            libraryLoaded.set(LibraryState.LOADED);
            return;
        }
        if (libraryLoaded.get() == LibraryState.LOADED) {
            return;
        }
        // Only the thread that moves the state from NOT_LOADED to LOADING does the attach; other
        // threads skip ahead to the wait loop below.
        if (libraryLoaded.compareAndSet(LibraryState.NOT_LOADED, LibraryState.LOADING)) {
            try {
                // The runtime name is commonly "pid@host", so the part before '@' is taken as the
                // pid to attach to.
                String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
                FineLoggerFactory.getLogger().info("Starting fine assist...");
                Reflect instance = Reflect.on(virtualMachineClass).call("attach", pid);
                try {
                    for (String lib : NATIVE_LIBS) {
                        ActionChain<String> pathChain = createPathHolder(lib);
                        // When the chain yields null, that library is skipped and the remaining
                        // ones still load.
                        String path = pathChain.run();
                        if (path != null) {
                            instance.call("loadAgentPath", path, null);
                        }
                    }
                } finally {
                    // Detach runs even when loadAgentPath throws, so the attach handle is released
                    // before the outer catch resets the state.
                    instance.call("detach");
                }
                FineLoggerFactory.getLogger().info("Fine assist start successfully.");
                libraryLoaded.set(LibraryState.LOADED);
            } catch (Exception e) {
                // Resetting to NOT_LOADED lets a later call try the attach again.
                libraryLoaded.set(LibraryState.NOT_LOADED);
                FineLoggerFactory.getLogger().error("Fine assist start failed.");
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
        // Threads that lost the race sleep in 10 ms steps until the loader sets LOADED or
        // NOT_LOADED; interrupts are swallowed, so waiting goes on.
        while (libraryLoaded.get() == LibraryState.LOADING) {
            // wait for the loading thread to finish
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignore) {
            }
        }
    }

    public static boolean containsToolsJar() {
        if ("true".equals(System.getProperty("debug"))) {
            return true;
        }
        return virtualMachineClass != null;
    }

    public static boolean isStartUp() {
        // Either the state flag or a successful native probe counts, which covers an agent that
        // was loaded without passing through loadNativeLibrary.
        return libraryLoaded.get() == LibraryState.LOADED || onceLoadAction.hasRun();
    }

    private static Class<?> findVirtualMachine() {
        try {
            return Class.forName("com.sun.tools.attach.VirtualMachine");
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName("com.ibm.tools.attach.VirtualMachine");
            } catch (ClassNotFoundException ignore) {
            }
            FineLoggerFactory.getLogger().error("Cannot not find com.sun.tools.attach.VirtualMachine or com.ibm.tools.attach.VirtualMachine.");
        }
        return null;
    }

    private static boolean isIBMJvm() {
        return VENDOR.contains("IBM");
    }

    public static void initialize() {
    }

    /**
     * Returns the native result unchanged: zero fires GC_SUCCEED, and any other value fires
     * GC_FAILED instead.
     */
    public static int doForceGC() {
        EventDispatcher.fire(ForceGCEvent.BEFORE_GC);
        int result = forceGC();
        if (result != 0) {
            EventDispatcher.fire(ForceGCEvent.GC_FAILED);
            return result;
        }
        EventDispatcher.fire(ForceGCEvent.GC_SUCCEED);
        return result;
    }

    private static native int forceGC();

    public native static int signature();

    private static ActionChain<String> createPathHolder(String libName) {
        return ActionChainBuilder.newBuilder(String.class).with(
                new GetCopiedFilePathAction(libName),
                new ReadPropertyAction(libName)
        ).build();
    }


    private static abstract class GetFineAssistPathUnitAction extends AbstractAction<String> {
        protected String libName;

        public GetFineAssistPathUnitAction(String libName) {
            this.libName = libName;
        }

        @Override
        protected boolean validate(String result) {
            // A candidate path is accepted only if it is non-null and names an existing file.
            return result != null && new File(result).exists();
        }
    }

    private static class ReadPropertyAction extends GetFineAssistPathUnitAction {

        public ReadPropertyAction(String libName) {
            super(libName);
        }

        @Override
        protected String doRun() throws ActionException {
            // The property name is built from "fr" and the lowercased library name.
            return System.getProperty(StringUtils.join(".", "fr", libName.toLowerCase()));
        }
    }

    private static class GetCopiedFilePathAction extends GetFineAssistPathUnitAction {
        public GetCopiedFilePathAction(String libName) {
            super(libName);
        }

        @Override
        protected String doRun() throws ActionException {
            try {
                return findAgentPath(libName);
            } catch (Exception e) {
                throw new ActionException(e.getMessage(), e);
            }
        }

        /**
         * The resource name is libdir plus the library name plus an OS, architecture and vendor
         * suffix; for example, FineAssist on 64-bit Linux with a non-IBM JVM gives
         * /com/fr/jvm/assist/FineAssist_x86_64 with suffix .so, and the path returned by
         * createTmpFile is the result.
         */
        private String findAgentPath(String libName) throws Exception {
            String libdir = "/com/fr/jvm/assist/";
            String filename;
            String suffix;
            Arch arch = Arch.getArch();
            if (os.getType() == OperatingSystem.LINUX) {
                if (isIBMJvm()) {
                    if (arch == Arch.x86) {
                        filename = libdir + libName + "_x86_ibm";

                    } else {
                        filename = libdir + libName + "_x86_64_ibm";
                    }
                } else {
                    if (arch == Arch.ARM) {
                        // ARM on a non-IBM Linux JVM uses the _x86_64_arm build; IBM JVMs choose
                        // only between the x86 and x86_64 builds.
                        filename = libdir + libName + "_x86_64_arm";
                    } else if (arch == Arch.x86) {
                        filename = libdir + libName + "_x86";
                    } else {
                        filename = libdir + libName + "_x86_64";
                    }
                }
                suffix = ".so";

            } else if (os.getType() == OperatingSystem.MACOS) {
                filename = libdir + libName;
                suffix = ".dylib";

            } else if (os.getType() == OperatingSystem.WINDOWS) {
                if (arch == Arch.x86) {
                    filename = libdir + libName + "_x86";
                } else {
                    filename = libdir + libName + "_x86_64";
                }
                suffix = ".dll";
            } else {
                // Any other operating system falls back to the 64-bit Linux-style .so name.
                filename = libdir + libName + "_x86_64";
                suffix = ".so";
            }
            return CommonIOUtils.createTmpFile(FineAssist.class, filename, suffix);
        }

    }

    /**
     * LOADING marks an attach in progress; the other two states end the wait loop in
     * loadNativeLibrary.
     */
    private enum LibraryState {
        NOT_LOADED, LOADING, LOADED
    }

}
