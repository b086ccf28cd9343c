/*
 * Checks the bridge's default prefix, that it creates a missing config folder, and that it reads
 * its config file only once. Each test starts a bridge in a fresh class loader so the one-time
 * read happens again.
 */
package com.solravia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class SolraViaChunksOptBridgeTest {

    private static final Path CFG = FMLPaths.CONFIGDIR.get().resolve("solravia_protected_mixins.json");

    private Method isProtectedMixin;

    /** Starts a fresh bridge, as a new game would. */
    private void start() throws Exception {
        URL[] jars = Stream.of(SolraViaChunksOptBridge.class, JsonParser.class, FMLPaths.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        // With a null parent, the bridge class is loaded anew from the three jars, so its static
        // state starts empty.
        isProtectedMixin = new URLClassLoader(jars, null).loadClass(SolraViaChunksOptBridge.class.getName())
                .getMethod("isProtectedMixin", String.class);
    }

    private void assertProtected(boolean expected, String... names) throws Exception {
        for (String name : names) {
            assertEquals(expected, isProtectedMixin.invoke(null, name), name);
        }
    }

    @Test
    void defaultPrefixAndConfigFolderCreated() throws Exception {
        Files.deleteIfExists(CFG);
        // `deleteIfExists` throws on a non-empty directory, so this needs the config folder to
        // hold nothing but the file.
        Files.deleteIfExists(CFG.getParent());
        start();
        assertProtected(true, "dev.col9kam.chunksopt.mixin.ChunkMixin");
        // Unlike the full bridge, the bare prefix with nothing after it is not protected here.
        assertProtected(false, "dev.col9kam.chunksopt", "some.mod.mixin.Foo", null, "  ");
        assertTrue(Files.isDirectory(CFG.getParent()));
    }

    @Test
    void configReadOnceOnFirstCall() throws Exception {
        Files.createDirectories(CFG.getParent());
        // Surrounding spaces are trimmed, and the empty string, the object and `com.solravia` are
        // expected to have no effect.
        Files.writeString(CFG, "{\"protectedPrefixes\": [\" some.mod.mixin. \", \"\", {}, \"com.solravia\"]}");
        start();
        assertProtected(true, "some.mod.mixin.Foo");
        assertProtected(false, "dev.col9kam.chunksopt.mixin.ChunkMixin", "com.solravia.mixin.Foo");
        // Rewriting the file after the first call changes nothing, since the config was already
        // read.
        Files.writeString(CFG, "{\"protectedPrefixes\": [\"other.mod.\"]}");
        assertProtected(true, "some.mod.mixin.Foo");
        assertProtected(false, "other.mod.Foo");
    }
}
