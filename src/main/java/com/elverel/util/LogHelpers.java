package com.elverel.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for logging: connection strings and properties with secret values masked, and JVM
 * garbage collection and memory figures.
 */
public class LogHelpers {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogHelpers.class);

    private static final String MASK = "********";

    /**
     * A key is secret when it contains one of these words, ignoring case.
     */
    private static final String[] SECRET_WORDS = { "password", "pwd", "secret", "token", "key" };

    /**
     * A key=value part of a URL: the key runs back to the previous separator and the value up to
     * the next ";" or "&". Group 1 is the key with its "=", group 2 the value.
     */
    private static final Pattern SECRET_PART = Pattern.compile(
            "([^;&?=\\s]*(?:" + String.join("|", SECRET_WORDS) + ")[^;&?=]*=)([^;&]*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns the connect string with the values of secret keys in its key=value parts masked.
     */
    public static String getSanitizedConnectString(String connectString) {
        Matcher m = SECRET_PART.matcher(connectString);
        return m.replaceAll(r -> Matcher.quoteReplacement(r.group(1) + MASK));
    }

    /**
     * Returns a copy of the properties with the values of secret keys masked; the argument is not
     * changed.
     */
    public static Properties getSanitizedProperties(Properties p) {
        Properties sanitized = new Properties();
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            Object key = e.getKey();
            sanitized.put(key, isSecretKey(key.toString()) ? MASK : e.getValue());
        }
        return sanitized;
    }

    private static boolean isSecretKey(String key) {
        String lower = key.toLowerCase(Locale.ROOT);
        for (String word : SECRET_WORDS) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the name, collection count and accumulated collection time of each garbage collector.
     */
    public static void logGCMetrics() {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            LOGGER.info("GC {}: count={}, time={} ms", gc.getName(), gc.getCollectionCount(),
                    gc.getCollectionTime());
        }
    }

    /**
     * Logs used, committed and max bytes of heap and non-heap memory; a max of -1 means undefined.
     */
    public static void logMemoryMetrics() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        LOGGER.info("Heap memory: used={}, committed={}, max={} bytes", heap.getUsed(),
                heap.getCommitted(), heap.getMax());
        LOGGER.info("Non-heap memory: used={}, committed={}, max={} bytes", nonHeap.getUsed(),
                nonHeap.getCommitted(), nonHeap.getMax());
    }
}
