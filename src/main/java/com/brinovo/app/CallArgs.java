package com.brinovo.app;

import com.getcapacitor.PluginCall;

/**
 * Reads a numeric call argument as a long, falling back when it is absent or
 * not a number.
 */
final class CallArgs {
    private CallArgs() {}

    static long number(PluginCall call, String name, long fallback) {
        Object value = call.getData().opt(name);
        // JSON numbers arrive as Integer, Long or Double; a fractional value is truncated toward
        // zero, and a string such as "5" gives the fallback.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }
}
