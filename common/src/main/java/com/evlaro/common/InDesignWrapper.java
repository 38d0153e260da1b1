package com.evlaro.common;

import com.evlaro.common.io.CCInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Static entry points for the kits. They share one current logger field, so every call first
 * switches it to the kit it serves.
 */
public class InDesignWrapper {

    private static final String SVG_KIT_LOG_FOLDER = "SvgKit";
    private static final String MATH_KIT_LOG_FOLDER = "MathKit";

    /**
     * Passed to the JDK XML parsers as jdk.xml.maxParameterEntitySizeLimit. It is a string because
     * System.setProperty takes one.
     */
    private static final String MAX_PARAMETER_ENTITY_SIZE_LIMIT = "40000";

    private static Logger logger;
    /**
     * Set only after stream redirection and the XML and ImageIO setup have succeeded, so a failed
     * attempt runs again on the next initKit; streams already redirected stay as they are.
     */
    private static boolean processHooksInstalled;

    // One logger per kit, each writing to its own log folder.
    private static final Map<String, Logger> kitLoggers = new LinkedHashMap<>();
    /**
     * Kits whose start line has been handled. Each kit is greeted at most once per process.
     */
    private static final Set<String> greeted = new HashSet<>();

    // The thread that first called initKit; calls from any other thread run with logging muted.
    private static Thread vmThread;

    /**
     * Set only while a call from a non-init thread runs. beginQuiet and endQuiet pair it in
     * try/finally so reused threads don't keep it.
     */
    private static final ThreadLocal<Boolean> quietDrawLog = new ThreadLocal<>();

    private static boolean isWindows() {
        // Case-insensitive prefix test on os.name. Every other system takes the Library/Logs
        // layout.
        return System.getProperty("os.name", "").regionMatches(true, 0, "win", 0, 3);
    }

    private static Path kitLogDirectory(String kitFolder) {
        if (isWindows()) {
            String appData = System.getenv("APPDATA");
            return appData != null
                    ? Path.of(appData, "Scand", kitFolder)
                    : Path.of("C:\\Logs\\Scand", kitFolder);
        }
        // Match Apple's ~/Library/Logs/... layout.
        String userHome = System.getProperty("user.home");
        // An empty user.home is treated like a missing one.
        return userHome != null && !userHome.isEmpty()
                ? Path.of(userHome, "Library", "Logs", "Scand", kitFolder)
                : Path.of("/Library/Logs/Scand", kitFolder);
    }

    private static void addKitAppender(ConfigurationBuilder<BuiltConfiguration> builder, String kitFolder) {
        Path logDirectory = kitLogDirectory(kitFolder);
        try {
            Files.createDirectories(logDirectory);
        } catch (IOException ignored) {
            // Failure to create the directory is ignored.
        }
        String appenderName = "KitLog." + kitFolder;
        // Rolls daily: interval 1 counts in the pattern's smallest unit, the day, and modulate
        // aligns the roll to midnight.
        builder.add(
                builder.newAppender(appenderName, "RollingFile")
                        .addAttribute("fileName", logDirectory.resolve("java.log").toString())
                        .addAttribute("filePattern", logDirectory.resolve("java.log.%d{yyyy-MM-dd}").toString())
                        .add(
                                builder.newLayout("PatternLayout")
                                        .addAttribute("pattern", "%d %-5p %c: %m%n%throwable")
                        )
                        .addComponent(
                                builder.newComponent("Policies")
                                        .addComponent(
                                                builder.newComponent("TimeBasedTriggeringPolicy")
                                                        .addAttribute("interval", "1")
                                                        .addAttribute("modulate", true)
                                        )
                        )
        );
    }

    // On first use, configures Log4j with a rolling file appender and a logger for each kit,
    // then makes the given kit's logger the current one.
    private static synchronized void selectLogFolder(String kitFolder) {
        // Unknown kit names leave the current logger as it was, which is still null if no known
        // kit was ever selected.
        if (!SVG_KIT_LOG_FOLDER.equals(kitFolder) && !MATH_KIT_LOG_FOLDER.equals(kitFolder)) {
            return;
        }
        // Both kits are configured at once, because reconfigure replaces the whole configuration
        // and adding a kit later would need a rebuild.
        if (kitLoggers.isEmpty()) {
            ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
            builder.setConfigurationName("ScandKit");
            builder.setStatusLevel(Level.ERROR);

            for (String folder : new String[]{SVG_KIT_LOG_FOLDER, MATH_KIT_LOG_FOLDER}) {
                addKitAppender(builder, folder);
                // With additivity false, each kit's lines stay out of the root logger and out of
                // the other kit's file.
                builder.add(
                        builder.newLogger("KitJava." + folder, Level.ALL)
                                .addAttribute("additivity", false)
                                .add(builder.newAppenderRef("KitLog." + folder))
                );
            }

            Configurator.reconfigure(builder.build());
            for (String folder : new String[]{SVG_KIT_LOG_FOLDER, MATH_KIT_LOG_FOLDER}) {
                kitLoggers.put(folder, LogManager.getLogger("KitJava." + folder));
            }
        }
        logger = kitLoggers.get(kitFolder);
        if (logger != null && greeted.add(kitFolder)) {
            // The kit is already recorded as greeted, so a kit first selected from a quiet thread
            // never writes its start line.
            if (Boolean.TRUE.equals(quietDrawLog.get())) {
                return;
            }
            logger.info(MATH_KIT_LOG_FOLDER.equals(kitFolder)
                    ? "Yeah! MathML Kit started"
                    : "Yeah! SVG Kit started");
        }
    }

    // Wraps the logger in a proxy that does nothing while the current thread is in quiet mode.
    private static Logger quietable(Logger delegate) {
        // Any proxy passes through unchanged, so repeated useKit calls don't stack wrappers.
        if (delegate == null || Proxy.isProxyClass(delegate.getClass())) {
            return delegate;
        }
        return (Logger) Proxy.newProxyInstance(
                Logger.class.getClassLoader(),
                new Class<?>[]{Logger.class},
                (proxy, method, args) -> {
                    // Quiet state is read per call on the calling thread, so one wrapper serves
                    // the init thread and all others.
                    if (Boolean.TRUE.equals(quietDrawLog.get())) {
                        // A proxy must not return null for a primitive. The isEnabled checks then
                        // answer false, so callers skip building messages.
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return false;
                        }
                        if (type == int.class) {
                            return 0;
                        }
                        if (type == long.class) {
                            return 0L;
                        }
                        return null;
                    }
                    try {
                        // args is null for methods without parameters, and Method.invoke accepts
                        // that.
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping lets callers see the logger's own exception instead of a
                        // reflection wrapper.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException runtime) {
                            throw runtime;
                        }
                        if (cause instanceof Error error) {
                            throw error;
                        }
                        throw e;
                    }
                }
        );
    }

    // Points the current logger, the kit's engine and the support classes at the given kit. It
    // holds the lock of selectLogFolder, so another kit's call cannot switch the logger meanwhile.
    private static synchronized void useKit(String kitFolder) {
        selectLogFolder(kitFolder);
        // Null here means no known kit has ever been selected.
        if (logger == null) {
            return;
        }
        // The engine and support classes get the quiet-aware wrapper, while the field keeps the
        // plain logger.
        Logger quietLogger = quietable(logger);
        try {
            // get throws for a kit that is not bound yet, which happens when stopKit or a draw
            // call names an unbound kit.
            KitEngines.get(kitFolder).setLogger(quietLogger);
        } catch (IllegalStateException ignored) {
            // The engine has not been bound yet.
        }
        // These loggers are static, so they follow whichever kit was used last.
        AbstractFontMetrics.setLogger(quietLogger);
        AbstractGraphics2D.setLogger(quietLogger);
    }

    public static boolean initKit(String kitFolder, String resourceDirectory) {
        // The first caller's thread is the only one whose calls log. Calls from every other thread
        // are muted.
        if (vmThread == null) {
            vmThread = Thread.currentThread();
        }

        try {
            selectLogFolder(kitFolder);
            if (logger == null) {
                return false;
            }

            logger.info("Logger available");

            // bind comes before useKit so that useKit can hand the new engine its logger.
            KitEngines.bind(kitFolder, resourceDirectory);
            useKit(kitFolder);
        } catch (Exception ex) {
            if (logger != null) {
                logger.info("JVM init failed, no functionality available", ex);
            }
            return false;
        }

        if (!processHooksInstalled) {
            // Done only once per process.

            try {
                Logger hookLogger = quietable(logger);
                // The current streams are captured before being replaced, so output still reaches
                // them as well as the log.
                // Streams wrapped by an earlier, failed attempt are not wrapped again.
                System.setOut(System.out instanceof TeeLogPrintStream ? System.out : new TeeLogPrintStream(hookLogger, System.out));
                System.setErr(System.err instanceof TeeLogPrintStream ? System.err : new TeeLogPrintStream(hookLogger, System.err));
                logger.info("stderr/stdout redirected");
            } catch (Exception ignored) {
            }

            try {
                // These properties are process-wide and affect every parser created later in the
                // JVM.
                System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
                System.setProperty("jdk.xml.maxParameterEntitySizeLimit", MAX_PARAMETER_ENTITY_SIZE_LIMIT);

                // Register the installed ImageIO plugins.
                ImageIO.scanForPlugins();
                logger.info("ImageIO plugins registered");

                // Printed through the replaced stderr, so this line also lands in the log when
                // redirection took.
                System.err.println("Log redirection works");
            } catch (Throwable ex) {
                logger.info("JVM init failed, no functionality available", ex);
                // processHooksInstalled stays false, so the next initKit runs this whole block
                // again.
                return false;
            }

            processHooksInstalled = true;
        }

        logger.info("Inner classes are initialized and native libraries are loaded");

        return true;
    }

    // Stops the kit's engine; Log4j is shut down only once the last kit has stopped.
    public static boolean stopKit(String kitFolder) {
        // Selects this kit's logger first so the stop lines go to its file.
        useKit(kitFolder);
        boolean last = KitEngines.stop(kitFolder);
        if (logger != null) {
            logger.info("stopKit: called, last={}", last);
            if (last) {
                StringBuilder others = new StringBuilder();
                // Non-daemon threads keep the JVM from exiting. They are listed when the last kit
                // stops.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.isAlive() && !thread.isDaemon() && thread != Thread.currentThread()) {
                        if (!others.isEmpty()) {
                            others.append("; ");
                        }
                        others.append(thread.getName());
                    }
                }
                logger.info("stopKit: other non-daemon threads: [{}]", others);
            }
        }
        if (last) {
            // Returns false even though the last engine is gone. Log4j stays up while such threads
            // live.
            if (backgroundKitBusy()) {
                return false;
            }
            LogManager.shutdown();
            // The loggers belong to the context just shut down; a later initKit configures anew.
            kitLoggers.clear();
        }
        return last;
    }

    private static boolean backgroundKitBusy() {
        // Executor pool or purge threads are still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread != Thread.currentThread()) {
                String name = thread.getName();
                // Matches by name only. "pool-" is the prefix of the default Executors thread
                // factory.
                if (name.startsWith("pool-") || name.endsWith("-purge")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean beginQuiet() {
        // Before any initKit, vmThread is null and nothing is muted.
        boolean quiet = vmThread != null && Thread.currentThread() != vmThread;
        if (quiet) {
            quietDrawLog.set(Boolean.TRUE);
        }
        return quiet;
    }

    private static void endQuiet(boolean quiet) {
        if (quiet) {
            // remove rather than set(false), so no entry lingers on reused threads.
            quietDrawLog.remove();
        }
    }

    // Resolves the class through the loader of the kit's engine.
    public static Class<?> loadKitClass(String kitFolder, String binaryName) throws ClassNotFoundException {
        // For a later kit this is its child layer's loader, so the same name can give a different
        // class per kit.
        return Class.forName(binaryName, true, KitEngines.get(kitFolder).getClass().getClassLoader());
    }

    /**
     * Unlike draw, exceptions propagate to the caller.
     */
    public static double[] getImagePointSize(CCInputStream inputStream, String kitFolder) {
        boolean quiet = beginQuiet();
        try {
            useKit(kitFolder);
            return KitEngines.get(kitFolder).imagePointSize(inputStream);
        } finally {
            endQuiet(quiet);
        }
    }

    // Exceptions are logged rather than thrown; calls from other than the init thread stay silent.
    public static void draw(CCInputStream inputStream, long graphicPort, long session, int flags, boolean underFlattening, long db, String kitFolder) {
        boolean quiet = beginQuiet();
        try {
            useKit(kitFolder);
            KitEngines.get(kitFolder).draw(inputStream, graphicPort, session, flags, underFlattening, db);
        } catch (Exception ex) {
            if (!quiet && logger != null) {
                logger.info("draw", ex);
            }
        } finally {
            endQuiet(quiet);
        }
    }

    // Exceptions are logged and reported as false; calls from other than the init thread stay silent.
    public static boolean generateRgbPreview(CCInputStream inputStream, int width, int height, OutputStream outputStream, String kitFolder) {
        boolean quiet = beginQuiet();
        try {
            useKit(kitFolder);
            return KitEngines.get(kitFolder).generateRgbPreview(inputStream, width, height, outputStream);
        } catch (Exception ex) {
            if (!quiet && logger != null) {
                logger.info("generateRgbPreview", ex);
            }
            return false;
        } finally {
            endQuiet(quiet);
        }
    }

}
