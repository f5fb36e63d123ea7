package cn.com.fenvolio.mlkcpancun.utils;

import java.util.UUID;

/**
 * Gives each scan an id of its own, which ties its log lines together.
 */
public class ScanTraceIdGenerator {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
