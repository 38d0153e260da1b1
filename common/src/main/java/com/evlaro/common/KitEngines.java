/*
 * Holds one KitEngine per kit folder and loads the JNI library named by a system property at most
 * once per process. bind creates an engine the first time a kit is seen, get looks it up, and stop
 * removes it and reports whether any engines remain. The first engine comes from ServiceLoader's
 * default lookup. Each later engine comes from a new module layer built over the boot layer from
 * the install directory's lib folder, with jdk.xml.dom's CSS and XPath packages exported to that
 * layer.
 */
package com.evlaro.common;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public final class KitEngines {

    /** System property naming the JNI library to load. */
    public static final String JNI_LIB_KEY = "idjni.lib";

    /**
     * Set before System.load runs, so a load that throws is not attempted again on a later call.
     */
    private static boolean jniLibraryLoadAttempted;
    // Engines by kit folder.
    private static final Map<String, KitEngine> ENGINES = new HashMap<>();

    private KitEngines() {
    }

    public static void ensureJniLibraryLoaded() {
        if (jniLibraryLoadAttempted) {
            return;
        }
        jniLibraryLoadAttempted = true;

        String library = System.getProperty(JNI_LIB_KEY);
        // When the property is unset, no library is loaded and later calls still return early.
        if (library != null) {
            System.load(library);
        }
    }

    /**
     * Binds the engine for a kit. The first kit gets the engine from the module path,
     * later kits load one from the lib folder of the install directory.
     */
    public static synchronized void bind(String kit, String installDir) {
        // A repeated bind keeps the existing engine, and its installDir is ignored.
        if (ENGINES.containsKey(kit)) {
            return;
        }
        ensureJniLibraryLoaded();

        // The first kit takes the engine from the default service lookup. Later kits each get
        // their own layer, so two kits never share an engine instance.
        KitEngine engine = ENGINES.isEmpty()
                ? ServiceLoader.load(KitEngine.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("No kit engine on the module path"))
                : loadChild(installDir);
        ENGINES.put(kit, engine);
    }

    public static synchronized KitEngine get(String kit) {
        ensureJniLibraryLoaded();

        KitEngine engine = ENGINES.get(kit);
        // useKit in InDesignWrapper catches this exception for kits that are not yet bound.
        if (engine == null) {
            throw new IllegalStateException("No kit engine for " + kit);
        }
        return engine;
    }

    public static synchronized boolean stop(String kit) {
        KitEngine engine = ENGINES.remove(kit);
        if (engine != null) {
            engine.stop();
        }
        // This is true even when the kit was never bound, as long as the map is empty.
        // InDesignWrapper.stopKit uses it to decide whether to shut Log4j down.
        return ENGINES.isEmpty();
    }

    private static KitEngine loadChild(String installDir) {
        Path lib = Path.of(installDir, "lib");

        // Modules already in the boot layer are taken from there, not from lib.
        ModuleLayer parent = ModuleLayer.boot();
        Set<String> inParent = new HashSet<>();
        for (Module module : parent.modules()) {
            inParent.add(module.getName());
        }
        ModuleFinder finder = skippingModules(lib, inParent);
        Set<String> roots = new HashSet<>();
        // The roots are lib modules that declare provides KitEngine. Their dependencies are pulled
        // in by resolution.
        for (ModuleReference ref : finder.findAll()) {
            boolean providesEngine = ref.descriptor().provides().stream()
                    .anyMatch(p -> KitEngine.class.getName().equals(p.service()));
            if (providesEngine) {
                roots.add(ref.descriptor().name());
            }
        }
        if (roots.isEmpty()) {
            throw new IllegalStateException("No kit engine in " + lib);
        }

        // Dependencies already present in the boot layer resolve against the parent configuration.
        // The empty after-finder adds nothing.
        Configuration cf = parent.configuration()
                .resolveAndBind(finder, ModuleFinder.of(), roots);

        // All the new modules share one class loader whose parent is this class's loader.
        ModuleLayer layer = parent.defineModulesWithOneLoader(cf,
                KitEngines.class.getClassLoader());
        exportJdkXmlDom(layer);

        // Service lookup on a layer also sees the providers of its parent layers. The filter on
        // roots keeps the boot-layer engine from being returned again.
        return ServiceLoader.load(layer, KitEngine.class).stream()
                .filter(p -> roots.contains(p.type().getModule().getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No kit engine in " + lib))
                .get();
    }

    private static @NonNull ModuleFinder skippingModules(Path lib, Set<String> inParent) {
        ModuleFinder finder = ModuleFinder.of(lib);
        // find and findAll both hide boot-layer names, so resolution and root discovery see the
        // same set of modules.
        return new ModuleFinder() {
            @Override
            public Optional<ModuleReference> find(String name) {
                return inParent.contains(name) ? Optional.empty() : finder.find(name);
            }

            @Override
            public Set<ModuleReference> findAll() {
                Set<ModuleReference> refs = new HashSet<>();
                for (ModuleReference ref : finder.findAll()) {
                    if (!inParent.contains(ref.descriptor().name())) {
                        refs.add(ref);
                    }
                }
                return refs;
            }
        };
    }

    // Exports the CSS and XPath packages of jdk.xml.dom to every module of the layer.
    private static void exportJdkXmlDom(ModuleLayer layer) {
        try {
            // invoke throws IllegalAccessException unless jdk.internal.module is accessible here,
            // and that surfaces below as IllegalStateException.
            Class<?> modules = Class.forName("jdk.internal.module.Modules");
            Method addExports = modules.getMethod("addExports",
                    Module.class, String.class, Module.class);

            // A missing jdk.xml.dom throws NoSuchElementException, which the catch below does not
            // handle.
            Module xmlDom = ModuleLayer.boot().findModule("jdk.xml.dom").orElseThrow();
            for (Module target : layer.modules()) {
                addExports.invoke(null, xmlDom, "org.w3c.dom.css", target);
                addExports.invoke(null, xmlDom, "org.w3c.dom.xpath", target);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot export jdk.xml.dom to the second kit", e);
        }
    }
}
