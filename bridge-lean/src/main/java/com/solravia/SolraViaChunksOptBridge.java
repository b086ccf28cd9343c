/*
 * Decides whether a mixin class name falls under a protected package prefix, starting from one
 * built-in prefix that a JSON file in the Forge config directory may replace. The first query
 * triggers a one-time load, and later queries only scan the current list. Names under
 * com.solravia. are never reported as protected.
 */
package com.solravia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.loading.FMLPaths;

public final class SolraViaChunksOptBridge {
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get();
    private static final Path PROTECTED_CFG = CONFIG_DIR.resolve("solravia_protected_mixins.json");

    private static final AtomicBoolean LOADED = new AtomicBoolean(false);
    /**
     * Volatile so that other threads see the list that loadOnce swaps in. It is only replaced when
     * the file yields at least one usable entry.
     */
    private static volatile List<String> protectedPrefixes = List.of(
            "dev.col9kam.chunksopt."
    );

    private SolraViaChunksOptBridge() {}

    /**
     * Checks whether the given mixin class matches one of the protected prefixes.
     * The prefix config is read once on the first call; this method does not log.
     */
    public static boolean isProtectedMixin(String mixinFqcn) {
        if (!LOADED.get()) loadOnce();
        if (mixinFqcn == null || mixinFqcn.isBlank()) return false;

        // Never protect our own mixins
        if (mixinFqcn.startsWith("com.solravia.")) return false;

        for (String p : protectedPrefixes) {
            // This is a plain startsWith test, so the prefix "a.b" also matches "a.bc.X". Entries
            // were trimmed at load time.
            if (p != null && !p.isBlank() && mixinFqcn.startsWith(p)) return true;
        }
        return false;
    }

    private static void loadOnce() {
        // Only the caller that wins this switch reads the file. Because the flag is set before
        // reading, a missing or unreadable file is never retried.
        if (!LOADED.compareAndSet(false, true)) return;
        try {
            Files.createDirectories(CONFIG_DIR);
            if (!Files.exists(PROTECTED_CFG)) return;

            try (BufferedReader br = Files.newBufferedReader(PROTECTED_CFG, StandardCharsets.UTF_8)) {
                JsonElement el = JsonParser.parseReader(br);
                if (el == null || !el.isJsonObject()) return;
                JsonObject obj = el.getAsJsonObject();

                JsonElement arr = obj.get("protectedPrefixes");
                if (arr == null || !arr.isJsonArray()) return;

                ArrayList<String> list = new ArrayList<>();
                for (JsonElement e : arr.getAsJsonArray()) {
                    // Numbers and booleans are primitives, so they are kept in their string form.
                    if (e == null || !e.isJsonPrimitive()) continue;
                    String s = e.getAsString();
                    if (s == null || s.isBlank()) continue;
                    list.add(s.trim());
                }
                // A file giving ["x.", " "] replaces the default with just ["x."] rather than
                // adding to it. An empty result keeps the default list.
                if (!list.isEmpty()) protectedPrefixes = Collections.unmodifiableList(list);
            }
        } catch (Throwable ignored) {
            // Any failure keeps the default prefixes.
        }
    }
}
