package com.pelsaria.bitwig.arabridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void parsesEveryKindOfValue() {
        Map<String, Object> m = Json.parseObject(
            " {\"s\":\"a\\\"b\\\\c\\/\\n\\t\\u00e9\", \"i\":-12, \"d\":1.5e2, \"t\":true, \"f\":false,"
                + " \"n\":null, \"l\":[1, [], {}], \"o\":{\"k\":0.25}} ");
        assertEquals("a\"b\\c/\n\té", m.get("s"));
        assertEquals(-12L, m.get("i"));
        assertEquals(150.0, m.get("d"));
        assertEquals(List.of(true, false), List.of(m.get("t"), m.get("f")));
        assertEquals(Arrays.asList(null, List.of(1L, List.of(), Map.of()), Map.of("k", 0.25)),
            Arrays.asList(m.get("n"), m.get("l"), m.get("o")));
        assertEquals(List.of("s", "i", "d", "t", "f", "n", "l", "o"), List.copyOf(m.keySet()));
    }

    @Test
    void rejectsMalformedText() {
        for (String bad : List.of("", "[1]", "{", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":tru}",
                "{\"a\":\"\\q\"}", "{\"a\":\"open}", "{a:1}", "{\"a\":1.}", "{\"a\":\"\\u12\"}", "{\"a\" 1}")) {
            assertThrows(RuntimeException.class, () -> Json.parseObject(bad), bad);
        }
    }

    @Test
    void readsMissingAndOtherValuesLeniently() {
        assertEquals("", Json.str(null));
        assertEquals("12", Json.str(12L));
        assertEquals(0, Json.integer(null));
        assertEquals(0, Json.integer("3"));
        assertEquals(2, Json.integer(2.7));
        assertEquals(0.0, Json.number(true));
    }

    @Test
    void writesWhatItReadsBack() {
        Map<Object, Object> value = new LinkedHashMap<>();
        value.put("text", "q\"\\\n\u0001é");
        value.put(7, List.of(1L, 2.5, false));
        value.put("nothing", null);
        value.put("nested", Map.of("x", List.of()));
        value.put("nan", Double.NaN);
        String json = Json.write(value);
        assertEquals("{\"text\":\"q\\\"\\\\\\n\\u0001é\",\"7\":[1,2.5,false],\"nothing\":null,"
            + "\"nested\":{\"x\":[]},\"nan\":null}", json);
        Map<String, Object> back = Json.parseObject(json);
        assertEquals(value.get("text"), back.get("text"));
        assertEquals(value.get(7), back.get("7"));
        assertEquals(5, back.size());
    }
}
