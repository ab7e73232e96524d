/*
 * Reads and writes the newline-separated JSON the bridge plug-in exchanges with the mod. parseObject
 * reads one object: objects become LinkedHashMap, arrays List, numbers Long when written without
 * fraction or exponent and Double otherwise. Anything malformed throws IllegalArgumentException.
 * write is its inverse, and the lenient str, integer and number read values of missing keys as
 * empty or zero. Written by hand, so the mod's jar needs no library.
 */
package com.pelsaria.bitwig.arabridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A small JSON reader and writer. */
final class Json {

    private final String text;
    /**
     * Index of the next unread character. Only the reading methods move it forward, and error()
     * reports it, so a message names the offset where reading stopped.
     */
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** One JSON object and nothing after it. */
    static Map<String, Object> parseObject(String text) {
        Json json = new Json(text);
        json.skip();
        // Checked before value() so that a top-level array, string or number is rejected. It also
        // makes the unchecked cast below hold, because a value that starts with '{' always comes
        // back as a LinkedHashMap.
        if (json.peek() != '{') throw json.error("an object");
        Object value = json.value();
        json.skip();
        // Only whitespace may follow the object: for {} x the reader stops at 3 and throws
        // expected the end at 3.
        if (json.at < text.length()) throw json.error("the end");
        @SuppressWarnings("unchecked")
        Map<String, Object> object = (Map<String, Object>) value;
        return object;
    }

    /** A string's text; "" for null; anything else through String.valueOf. */
    static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    static int integer(Object value) {
        // Any Number is truncated toward zero by intValue, so 2.9 gives 2, and a Long beyond int
        // range wraps. A String such as "5", or a missing key, gives 0.
        return value instanceof Number n ? n.intValue() : 0;
    }

    static double number(Object value) {
        // Long and Double values both widen to double; a numeric string or null gives 0.0.
        return value instanceof Number n ? n.doubleValue() : 0.0;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    /**
     * Map is tested before Iterable so that a map is never written as an array. Entries and items
     * come out in iteration order, which for the LinkedHashMap that parseObject builds is the
     * order they were read.
     */
    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(comma);
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof Iterable<?> list) {
            out.append('[');
            String comma = "";
            for (Object item : list) {
                out.append(comma);
                write(item, out);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // NaN and the infinities have no JSON form and are written as null. Finite values use
            // Java's text, so 1.0 is written as 1.0 and parseObject reads it back as a Double, not
            // a Long.
            out.append(Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (value instanceof Number || value instanceof Boolean) {
            // Integer, Long and Boolean values print as their Java text, which is already valid
            // JSON.
            out.append(value);
        } else if (value == null) {
            out.append("null");
        } else {
            // Any other object, a File for instance, is written as its quoted toString.
            quote(value.toString(), out);
        }
    }

    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Other control characters get the six-character u escape, so char 0x01 is
                    // written with the digits 0001; backspace and form feed take this path too.
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    // --- reading ---

    private IllegalArgumentException error(String expected) {
        return new IllegalArgumentException("expected " + expected + " at " + at + " in JSON");
    }

    /**
     * Returns NUL past the end, so every comparison and digit test at the end fails instead of
     * throwing an index error.
     */
    private char peek() {
        return at < text.length() ? text.charAt(at) : '\0';
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    /**
     * Skips whitespace itself, then consumes exactly c or throws naming it.
     */
    private void expect(char c) {
        skip();
        if (peek() != c) throw error("'" + c + "'");
        at++;
    }

    private Object value() {
        skip();
        char c = peek();
        if (c == '{') {
            at++;
            Map<String, Object> map = new LinkedHashMap<>();
            skip();
            // An empty object is handled here because the loop below demands a key after the brace
            // and after each comma, so {"a":1,} fails with expected a key.
            if (peek() == '}') { at++; return map; }
            while (true) {
                skip();
                if (peek() != '"') throw error("a key");
                String key = string();
                expect(':');
                // A repeated key keeps its first position in the LinkedHashMap but takes the last
                // value.
                map.put(key, value());
                skip();
                // Any token other than a comma ends the members, and expect('}') rejects whatever
                // is left: {"a":1 "b":2} fails at the second quote.
                if (peek() != ',') break;
                at++;
            }
            expect('}');
            return map;
        }
        if (c == '[') {
            at++;
            List<Object> list = new ArrayList<>();
            skip();
            if (peek() == ']') { at++; return list; }
            while (true) {
                // In [1,] the value after the comma starts at ']', so number() throws expected a
                // value.
                list.add(value());
                skip();
                if (peek() != ',') break;
                at++;
            }
            expect(']');
            return list;
        }
        if (c == '"') return string();
        // Literals are matched by prefix only, so truex reads true and the caller then fails at x.
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        // Anything not recognised above is left to number(), which throws expected a value when no
        // digit follows.
        return number();
    }

    private String string() {
        // Steps over the opening quote, which callers have already peeked.
        at++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (at >= text.length()) throw error("a closing quote");
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            // Raw control characters, including a literal newline, are refused inside a string;
            // only their escapes are accepted.
            if (c < 0x20) throw error("no control character");
            if (c != '\\') { out.append(c); continue; }
            char e = peek();
            at++;
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (at + 4 > text.length()) throw error("four hex digits");
                    try {
                        // Each escape yields one UTF-16 char, so a surrogate pair arrives as two
                        // consecutive escapes and is rebuilt by appending both.
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("four hex digits");
                    }
                    at += 4;
                }
                default -> throw error("an escape");
            }
        }
    }

    private Object number() {
        int start = at;
        if (peek() == '-') at++;
        int digits = at;
        while (Character.isDigit(peek())) at++;
        if (at == digits) throw error("a value");
        // whole stays true only for plain integers such as -12, which become a Long; a fraction or
        // exponent, as in 1.5 or 1e3, makes a Double.
        boolean whole = true;
        if (peek() == '.') {
            whole = false;
            at++;
            int fraction = at;
            while (Character.isDigit(peek())) at++;
            // A dot needs at least one digit after it, so 1. is rejected.
            if (at == fraction) throw error("a digit");
        }
        if (peek() == 'e' || peek() == 'E') {
            whole = false;
            at++;
            if (peek() == '+' || peek() == '-') at++;
            int exponent = at;
            while (Character.isDigit(peek())) at++;
            if (at == exponent) throw error("a digit");
        }
        String number = text.substring(start, at);
        try {
            return whole ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        } catch (NumberFormatException ex) {
            // A whole number too large for a long, such as twenty nines, fails Long.parseLong and
            // is read again as a Double.
            return Double.parseDouble(number);
        }
    }
}
