// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.NBTContainer): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A compound in memory, read from SNBT text: {key:value,...} with compounds, numbers (1, 2L, 0.5d...) and strings.
 */
public class NBTContainer extends NBTCompound {
    private final Map<String, Object> values;

    public NBTContainer(String snbt) {
        int[] at = {0};
        this.values = parseCompound(snbt.trim(), at);
    }

    @Override
    protected Map<String, Object> read() {
        return values;
    }

    @Override
    protected void write(Consumer<Map<String, Object>> change) {
        change.accept(values);
    }

    private static Map<String, Object> parseCompound(String text, int[] at) {
        Map<String, Object> compound = new LinkedHashMap<>();
        expect(text, at, '{');
        while (peek(text, at) != '}') {
            String key = parseToken(text, at);
            expect(text, at, ':');
            // Only compounds nest here; a list such as [1,2] is cut at its first comma, unlike
            // SNBT, which reads it as one list tag.
            compound.put(key, peek(text, at) == '{' ? parseCompound(text, at) : parseValue(parseToken(text, at)));
            if (peek(text, at) == ',')
                at[0]++;
        }
        at[0]++;
        return compound;
    }

    private static String parseToken(String text, int[] at) {
        peek(text, at);
        if (text.charAt(at[0]) == '"') {
            int end = text.indexOf('"', at[0] + 1);
            String token = text.substring(at[0] + 1, end);
            at[0] = end + 1;
            return token;
        }
        int start = at[0];
        while (at[0] < text.length() && ",:{}".indexOf(text.charAt(at[0])) < 0)
            at[0]++;
        return text.substring(start, at[0]).trim();
    }

    private static Object parseValue(String token) {
        try {
            char last = Character.toLowerCase(token.charAt(token.length() - 1));
            String number = Character.isLetter(last) ? token.substring(0, token.length() - 1) : token;
            if (last == 'l')
                return Long.parseLong(number);
            if (last == 'd' || last == 'f' || number.contains("."))
                return Double.parseDouble(number);
            // Bytes and shorts are kept as Integer and lose their type, unlike NBT-API, which
            // keeps byte and short tags.
            if (last == 'b' || last == 's')
                return Integer.parseInt(number);
            return Integer.parseInt(token);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return token;
        }
    }

    private static char peek(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0])))
            at[0]++;
        if (at[0] >= text.length())
            throw new IllegalArgumentException("Unexpected end of SNBT: " + text);
        return text.charAt(at[0]);
    }

    private static void expect(String text, int[] at, char c) {
        if (peek(text, at) != c)
            throw new IllegalArgumentException("Expected " + c + " at " + at[0] + " of SNBT: " + text);
        at[0]++;
    }
}
