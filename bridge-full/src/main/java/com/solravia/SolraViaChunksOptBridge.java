/*
 * Decides whether a mixin class name falls under a list of protected package prefixes, read from a
 * JSON file in the config directory or taken from a built-in default. Each query through
 * isProtectedMixin first calls ensureLoaded. That check is rate-limited by a growing interval, and
 * the file is reloaded only when its modification time or size has changed. The current list sits
 * in a volatile field that is replaced whole, so a reader sees either the old list or the new one.
 * Class names are normalized to dot form before matching, and configured prefixes lose trailing
 * wildcards and dots.
 */
package com.solravia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SolraVia bridge: decides which mixin classes are "protected", based on a
 * list of class name prefixes.
 *
 * <p><b>Default protected prefix</b>
 * The default list holds a single ChunksOpt package prefix. Classes in
 * {@code com.solravia.} are never protected.
 *
 * <p><b>Optional config</b>
 * Supports a JSON list of prefixes at:
 * {@code config/solravia_protected_mixins.json}. If present and it lists at
 * least one valid prefix, those prefixes replace the defaults. The file is
 * re-checked periodically and reloaded when its modification time or size
 * changes.
 *
 * <p>Format:
 * <pre>{@code
 * {
 *   "protectedPrefixes": [
 *     "some.mod.mixin",
 *     "some.other.mixin.namespace."
 *   ]
 * }
 * }</pre>
 *
 * <p>Matching rules:
 * <ul>
 *   <li>Prefix {@code foo.bar} matches {@code foo.bar} and {@code foo.bar.anything} (and nested classes like {@code foo.bar$Inner}).</li>
 *   <li>Prefix {@code foo.bar.} matches only {@code foo.bar.*}.</li>
 * </ul>
 */
public final class SolraViaChunksOptBridge {

    private static final Logger LOGGER = LogManager.getLogger("SolraVia-ChunksOptBridge");

    private static final String CFG_NAME = "solravia_protected_mixins.json";

    /** Minimum time between file existence/mtime checks. */
    private static final long RECHECK_INTERVAL_MIN_NS = TimeUnit.SECONDS.toNanos(3L);
    /** Maximum time between file existence/mtime checks when nothing changes. */
    private static final long RECHECK_INTERVAL_MAX_NS = TimeUnit.MINUTES.toNanos(2L);

    /**
     * Limits on a loaded config: at most 256 distinct prefixes are kept, and each is cut to 200
     * characters.
     */
    private static final int MAX_PREFIXES = 256;
    private static final int MAX_PREFIX_LEN = 200;

    private static final List<String> DEFAULT_PROTECTED_PREFIXES = List.of(
            "dev.col9kam.chunksopt"
    );

    /**
     * LOAD_GUARD lets one thread check the file at a time, and LAST_CHECK_NS of zero means no
     * check has run yet. The last seen mtime and size start at Long.MIN_VALUE, the same values
     * used for an absent file, so a file missing at startup counts as unchanged and the defaults
     * stay.
     */
    private static final AtomicBoolean LOAD_GUARD = new AtomicBoolean(false);
    private static final AtomicLong LAST_CHECK_NS = new AtomicLong(0L);
    private static final AtomicLong CHECK_INTERVAL_NS = new AtomicLong(RECHECK_INTERVAL_MIN_NS);
    private static final AtomicLong LAST_FILE_MTIME_MS = new AtomicLong(Long.MIN_VALUE);
    private static final AtomicLong LAST_FILE_SIZE = new AtomicLong(Long.MIN_VALUE);

    /**
     * Replaced as a whole list and never edited in place; each query reads it once into a local
     * snapshot.
     */
    private static volatile List<String> protectedPrefixes = DEFAULT_PROTECTED_PREFIXES;

    private SolraViaChunksOptBridge() {
    }

    /**
     * @param fqcn Mixin class name (dot form). Internal slash form is tolerated.
     * @return true if the class name matches any protected prefix.
     */
    public static boolean isProtectedMixin(String fqcn) {
        // Runs before matching, so the query that triggers a recheck already sees a changed
        // config.
        ensureLoaded();
        String n = normalizeClassName(fqcn);
        if (n == null) return false;
        // Classes under the bridge's own package are excluded before any prefix is tried, even if
        // a configured prefix would cover them.
        if (n.startsWith("com.solravia.")) return false;

        // Tiny list in practice (default is 1).
        List<String> prefixes = protectedPrefixes;
        for (String p : prefixes) {
            if (matchesPrefix(n, p)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Config loading
    // ---------------------------------------------------------------------

    private static void ensureLoaded() {
        long now = System.nanoTime();
        long last = LAST_CHECK_NS.get();
        long interval = CHECK_INTERVAL_NS.get();
        // Between checks a query returns at once; the interval starts at 3 seconds and grows while
        // nothing changes.
        if (last != 0L && (now - last) < interval) {
            return;
        }
        // If another thread is already checking, this caller skips the check and uses the prefixes
        // already in place.
        if (!LOAD_GUARD.compareAndSet(false, true)) {
            return;
        }
        try {
            // Stamped before the file is read, so a failing load still waits a full interval
            // before the next try.
            LAST_CHECK_NS.set(now);

            final Path cfg = protectedCfg();
            long mtimeMs = Long.MIN_VALUE;
            long size = Long.MIN_VALUE;
            boolean exists = Files.exists(cfg);
            if (exists) {
                try {
                    mtimeMs = Files.getLastModifiedTime(cfg).toMillis();
                } catch (Throwable ignored) {
                    // Distinct sentinels (MIN_VALUE+1 for mtime, MIN_VALUE+2 for size) mark a
                    // failed stat, so it differs from the absent-file value and leads to a reload
                    // attempt.
                    mtimeMs = Long.MIN_VALUE + 1L;
                }
                try {
                    size = Files.size(cfg);
                } catch (Throwable ignored) {
                    size = Long.MIN_VALUE + 2L;
                }
            }

            // The file is unchanged, so there is no reload. The interval grows, doubling when the
            // file is absent and rising by half otherwise.
            if (mtimeMs == LAST_FILE_MTIME_MS.get() && size == LAST_FILE_SIZE.get()) {
                backoffInterval(!exists);
                return;
            }

            protectedPrefixes = loadPrefixes(cfg);
            LAST_FILE_MTIME_MS.set(mtimeMs);
            LAST_FILE_SIZE.set(size);
            // A change resets the interval to the minimum, so later edits are noticed quickly.
            CHECK_INTERVAL_NS.set(RECHECK_INTERVAL_MIN_NS);
        } catch (Throwable t) {
            backoffInterval(true);
            LOGGER.debug("[SolraVia] ChunksOpt bridge load failed; keeping previous prefixes", t);
        } finally {
            LOAD_GUARD.set(false);
        }

    }

    /**
     * Grows CHECK_INTERVAL_NS in a compare-and-set retry loop. From 3 s, gentle steps give 4.5,
     * 6.75 and about 10.1 s. Aggressive steps give 6, 12, 24, 48 and 96 s; the next value, 192 s,
     * is over 2 minutes and is capped at 120 s. A result that overflows below the minimum is
     * capped the same way.
     */
    private static void backoffInterval(boolean aggressive) {
        while (true) {
            long cur = CHECK_INTERVAL_NS.get();
            long base = Math.max(RECHECK_INTERVAL_MIN_NS, cur);
            long next = aggressive ? (base + base) : (base + (base >> 1));
            if (next < RECHECK_INTERVAL_MIN_NS || next > RECHECK_INTERVAL_MAX_NS) {
                next = RECHECK_INTERVAL_MAX_NS;
            }
            if (CHECK_INTERVAL_NS.compareAndSet(cur, next)) {
                return;
            }
        }
    }

    /**
     * Returns the defaults for a missing file, a non-object root, an absent key or no usable
     * entries. A present key whose value is not an array makes Gson throw, and the catch turns
     * that into the defaults too.
     */
    private static List<String> loadPrefixes(Path cfg) {
        if (cfg == null || !Files.exists(cfg)) {
            return DEFAULT_PROTECTED_PREFIXES;
        }
        try (BufferedReader br = Files.newBufferedReader(cfg, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(br);
            if (root == null || !root.isJsonObject()) {
                return DEFAULT_PROTECTED_PREFIXES;
            }
            JsonObject o = root.getAsJsonObject();
            JsonArray arr = o.getAsJsonArray("protectedPrefixes");
            if (arr == null) {
                return DEFAULT_PROTECTED_PREFIXES;
            }
            LinkedHashSet<String> dedup = new LinkedHashSet<>(Math.min(arr.size(), MAX_PREFIXES));
            for (JsonElement e : arr) {
                // Only JSON primitives count, so a number or boolean is taken in its string form.
                // Null, objects and nested arrays are skipped.
                if (!e.isJsonPrimitive()) continue;
                String s = normalizePrefix(e.getAsString());
                if (s == null) continue;
                // The insertion-ordered set drops duplicates after normalization, and the loop
                // stops once 256 distinct prefixes are kept.
                if (dedup.add(s) && dedup.size() >= MAX_PREFIXES) {
                    break;
                }
            }
            if (dedup.isEmpty()) {
                return DEFAULT_PROTECTED_PREFIXES;
            }
            ArrayList<String> out = new ArrayList<>(dedup);
            return Collections.unmodifiableList(out);
        } catch (Throwable t) {
            LOGGER.debug("[SolraVia] Failed reading " + CFG_NAME + ", using defaults", t);
            return DEFAULT_PROTECTED_PREFIXES;
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static String normalizeClassName(String fqcn) {
        if (fqcn == null) return null;
        String s = fqcn.trim();
        if (s.isEmpty()) return null;
        // Converts internal slash form, so "a/b/C" becomes "a.b.C"; input that trims to empty
        // yields null.
        if (s.indexOf('/') >= 0) {
            s = s.replace('/', '.');
        }
        return s;
    }

    private static String normalizePrefix(String raw) {
        String s = normalizeClassName(raw);
        if (s == null) return null;

        // Allow and strip trailing wildcard/dots so users can write:
        // "some.mod.mixin.*" or "some.mod.mixin.".
        while (s.endsWith("*")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        while (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.isEmpty()) return null;
        // An over-long prefix is cut to its first 200 characters rather than rejected.
        if (s.length() > MAX_PREFIX_LEN) {
            s = s.substring(0, MAX_PREFIX_LEN);
        }
        return s;
    }

    /**
     * Without a trailing dot, the prefix must end at a name boundary: "a.b" matches "a.b", "a.b.C"
     * and "a.b$X", but not "a.bc". With a trailing dot, a plain startsWith is used.
     */
    private static boolean matchesPrefix(String fqcn, String prefix) {
        if (fqcn == null || prefix == null || prefix.isEmpty()) return false;
        if (prefix.endsWith(".")) {
            return fqcn.startsWith(prefix);
        }
        if (!fqcn.startsWith(prefix)) return false;
        if (fqcn.length() == prefix.length()) return true;
        char next = fqcn.charAt(prefix.length());
        return next == '.' || next == '$';
    }

    private static volatile Path configDirCached;
    private static volatile Path protectedCfgCached;

    /**
     * Resolved on first use and cached. If FMLPaths throws, the relative path "config" is used
     * instead.
     */
    private static Path configDir() {
        Path d = configDirCached;
        if (d != null) return d;
        try {
            d = FMLPaths.CONFIGDIR.get();
        } catch (Throwable t) {
            d = Paths.get("config");
        }
        configDirCached = d;
        return d;
    }

    /**
     * Path of the config file inside the config directory, resolved on first use and then reused.
     */
    private static Path protectedCfg() {
        Path p = protectedCfgCached;
        if (p != null) return p;
        p = configDir().resolve(CFG_NAME);
        protectedCfgCached = p;
        return p;
    }
}
