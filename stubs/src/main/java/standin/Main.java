// Stand-in for the Paper server's start: loads the plug-in jar named on the command line, enables it, ticks 20 times a second,
// hands console lines to the commands, and ends on "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-stand-in-server.jar PLUGIN.jar");
            System.exit(2);
        }
        // Lines print as "[LEVEL] message", without the time Paper shows.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        World world = Bukkit.createWorld("world");
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) world.getChunkAt(x, z);
        // Loads just the one jar named, where Paper loads every jar in the plugins folder.
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Main.class.getClassLoader());
        JavaPlugin plugin = JavaPlugin.load(loader, new File("plugins"));
        System.out.println("Enabling " + plugin.getName());
        Bukkit.getPluginManager().enablePlugin(plugin);
        System.out.println("Done. Type a command, or \"stop\" to end.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
                // the console closed: the server goes on until "stop"
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            Bukkit.tick();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.isBlank()) continue;
                if (line.strip().equals("stop")) {
                    System.out.println("Stopping the server");
                    Bukkit.getPluginManager().clearPlugins();
                    System.exit(0);
                }
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
