// Stand-in for CraftBukkit's start (org.bukkit.craftbukkit.Main): runs the stand-in server on the console.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;

/**
 * {@code java -jar kore-server.jar [--dir <folder>] [--without <StandInName>]... [plugin jars...]}: starts the
 * stand-in server in the folder (default {@code run}) with the stand-in plugins and the given jars (or those in
 * {@code <folder>/plugins/}), then does each line of standard input (echoed as {@code > line}) until {@code stop}
 * or the end of the input, then disables the plugins and exits.
 */
public class Main {
    public static void main(String[] args) throws IOException {
        File dir = new File("run");
        Set<String> without = new LinkedHashSet<>();
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length)
                dir = new File(args[++i]);
            else if (args[i].equals("--without") && i + 1 < args.length)
                without.add(args[++i]);
            else if (args[i].startsWith("--")) {
                System.err.println("Usage: java -jar kore-server.jar [--dir <folder>] [--without <StandInName>]... [plugin jars...]");
                System.exit(2);
            } else
                jars.add(new File(args[i]));
        }
        if (jars.isEmpty()) {
            File[] found = new File(dir, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
            if (found != null) {
                Arrays.sort(found);
                jars.addAll(Arrays.asList(found));
            }
        }
        CraftServer server = CraftServer.start(dir, jars, without);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = console.readLine()) != null; ) {
            System.out.println("> " + line);
            server.perform(line);
            server.takeOutput();
        }
        server.shutdown();
        System.exit(0);
    }
}
