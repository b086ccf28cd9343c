/*
 * Checks which class names the bridge reports as protected, for a default setup, a config file
 * that replaces the defaults, unusable configs, and a config edited while the bridge runs. Each
 * test writes or deletes the file, then starts a bridge in its own class loader so no static state
 * carries over.
 */
package com.solravia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class SolraViaChunksOptBridgeTest {

    /**
     * Resolves under the working directory's config folder, so all tests share this one file.
     */
    private static final Path CFG = FMLPaths.CONFIGDIR.get().resolve("solravia_protected_mixins.json");

    private Method isProtectedMixin;

    /** Writes the config file (or deletes it, for null), then starts a fresh bridge as a new game would. */
    private void start(String json) throws Exception {
        write(json);
        URL[] jars = Stream.of(SolraViaChunksOptBridge.class, JsonParser.class, LogManager.class, FMLPaths.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        // With a null parent, the bridge class is loaded anew from only these four jars rather
        // than reused from the test's loader.
        isProtectedMixin = new URLClassLoader(jars, null).loadClass(SolraViaChunksOptBridge.class.getName())
                .getMethod("isProtectedMixin", String.class);
    }

    private static void write(String json) throws Exception {
        Files.deleteIfExists(CFG);
        if (json != null) {
            Files.createDirectories(CFG.getParent());
            Files.writeString(CFG, json);
        }
    }

    private void assertProtected(boolean expected, String... names) throws Exception {
        for (String name : names) {
            // The method is static, so the receiver is null; passing the name as the message shows
            // which input failed.
            assertEquals(expected, isProtectedMixin.invoke(null, name), name);
        }
    }

    @Test
    void defaultPrefixProtectsChunksOptOnly() throws Exception {
        start(null);
        assertProtected(true, "dev.col9kam.chunksopt.mixin.ChunkMixin", "dev.col9kam.chunksopt$X",
                "dev/col9kam/chunksopt/mixin/A", " dev.col9kam.chunksopt ");
        assertProtected(false, "dev.col9kam.chunksoptimizer.X", "some.mod.mixin.Foo", null, "  ");
    }

    @Test
    void configReplacesDefaults() throws Exception {
        // Entries are trimmed, lose a trailing `.*` or dot, and have slashes read as dots; blanks,
        // objects and null are skipped, and `com.solravia` is expected to have no effect.
        start("{\"protectedPrefixes\": [\"some.mod.mixin.*\", \" other.ns. \", \"slash/ns/\", \"  \", {}, null,"
                + " \"com.solravia\"]}");
        assertProtected(true, "some.mod.mixin.Foo", "other.ns.Bar", "other.ns", "slash.ns.A", "slash/ns/A$B");
        assertProtected(false, "dev.col9kam.chunksopt.mixin.ChunkMixin", "some.mod.mixins.Foo",
                "com.solravia.mixin.Foo");
    }

    @Test
    void unusableConfigLeavesDefaults() throws Exception {
        // Broken JSON, a list with no usable entry, and a top-level array each leave the default
        // prefix in force.
        for (String json : new String[] {"not json {", "{\"protectedPrefixes\": [\" \", \"*\", []]}", "[]"}) {
            start(json);
            assertProtected(true, "dev.col9kam.chunksopt.mixin.ChunkMixin");
            assertProtected(false, "some.mod.mixin.Foo");
        }
    }

    @Test
    void reloadsEditedOrDeletedConfig() throws Exception {
        start("{\"protectedPrefixes\": [\"some.mod.mixin\"]}");
        assertProtected(true, "some.mod.mixin.Foo");
        write("{\"protectedPrefixes\": [\"other.mod.mixins\"]}");
        // The running bridge is expected to pick up the edit within this wait, without a restart.
        Thread.sleep(3200L);
        assertProtected(true, "other.mod.mixins.Foo");
        assertProtected(false, "some.mod.mixin.Foo");
        write(null);
        Thread.sleep(3200L);
        assertProtected(true, "dev.col9kam.chunksopt.mixin.ChunkMixin");
        assertProtected(false, "other.mod.mixins.Foo");
    }
}
