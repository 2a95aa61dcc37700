package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Message utility: replaces {KEY} placeholders given as "KEY", value pairs, colours the text and splits it into lines
 * (a new line is written as \n in the configs).
 */
public final class MS {
    private static final String LINE_BREAK = "\\\\n|\n";

    private MS() {
    }

    /**
     * Sends every line of the parsed message to the sender. An empty message isn't sent.
     */
    public static void pass(CommandSender sender, String message, Object... placeholders) {
        if (sender == null || message == null || message.isEmpty())
            return;

        for (String line : p(message, placeholders))
            sender.sendMessage(line);
    }

    /**
     * Parses the message into its coloured lines, replacing the placeholders.
     */
    public static List<String> p(String message, Object... placeholders) {
        if (message == null)
            return new ArrayList<>();

        return new ArrayList<>(Arrays.asList(replace(message, placeholders).split(LINE_BREAK)));
    }

    /**
     * Parses the message into one coloured string, replacing the placeholders.
     */
    public static String parseSingle(String message, Object... placeholders) {
        if (message == null)
            return null;

        return replace(message, placeholders).replaceAll(LINE_BREAK, "\n");
    }

    /**
     * Parses every line of the list, replacing the placeholders.
     */
    public static List<String> parseAll(List<String> messages, Object... placeholders) {
        List<String> parsed = new ArrayList<>();
        for (String message : messages)
            parsed.add(parseSingle(message, placeholders));
        return parsed;
    }

    /**
     * Replaces the {KEY} placeholders ("KEY", value pairs) and colours the message.
     */
    static String replace(String message, Object... placeholders) {
        for (int i = 0; i + 1 < placeholders.length; i += 2)
            message = message.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));

        return FactionsKore.c(message);
    }
}
