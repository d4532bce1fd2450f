// Stand-in for Paper's Bukkit facade: one in-memory server (worlds, plug-ins, scheduler, console, tick counter, TPS and MSPT).
package org.bukkit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final List<World> WORLDS = new ArrayList<>();
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    private static final ConsoleCommandSender CONSOLE = new ConsoleCommandSender();
    private static final Deque<Long> TICK_NANOS = new ArrayDeque<>();
    private static final double[] TPS = {20.0, 20.0, 20.0};
    private static final int[] TPS_WINDOWS = {1200, 6000, 18000};
    private static int currentTick;
    private static long lastTickStart;

    private Bukkit() {
    }

    /**
     * The version is fixed here, while Paper reports the running server's version.
     */
    public static String getMinecraftVersion() { return "1.21.1"; }
    public static PluginManager getPluginManager() { return PLUGIN_MANAGER; }
    public static BukkitScheduler getScheduler() { return SCHEDULER; }
    public static ConsoleCommandSender getConsoleSender() { return CONSOLE; }
    public static synchronized int getCurrentTick() { return currentTick; }
    public static synchronized double[] getTPS() { return TPS.clone(); }

    /** Mean duration of the last 100 ticks, in milliseconds. */
    public static synchronized double getAverageTickTime() {
        return TICK_NANOS.stream().mapToLong(Long::longValue).average().orElse(0.0) / 1_000_000.0;
    }

    public static synchronized List<World> getWorlds() { return List.copyOf(WORLDS); }

    public static synchronized World getWorld(UUID id) {
        return WORLDS.stream().filter(world -> world.getUID().equals(id)).findFirst().orElse(null);
    }

    public static synchronized World createWorld(String name) {
        World world = new World(name);
        WORLDS.add(world);
        return world;
    }

    /**
     * Only drops the world from the list: save is ignored, and unlike Paper it also unloads the
     * main world or a world with players in it.
     */
    public static synchronized boolean unloadWorld(World world, boolean save) { return WORLDS.remove(world); }

    public static synchronized Collection<? extends Player> getOnlinePlayers() {
        List<Player> players = new ArrayList<>();
        for (World world : WORLDS) for (Entity entity : world.getEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Runs a typed command line, as the console or a player would. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split("\\s+");
        PluginCommand command = PLUGIN_MANAGER.findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** One server tick: the counter, entity ages, the scheduler, then the tick time and TPS figures. */
    public static void tick() {
        long start = System.nanoTime();
        synchronized (Bukkit.class) {
            currentTick++;
            for (World world : WORLDS) for (Entity entity : world.getEntities()) entity.setTicksLived(entity.getTicksLived() + 1);
        }
        SCHEDULER.tick(currentTick);
        long end = System.nanoTime();
        synchronized (Bukkit.class) {
            TICK_NANOS.addLast(end - start);
            if (TICK_NANOS.size() > 100) TICK_NANOS.removeFirst();
            if (lastTickStart != 0) {
                double instant = Math.min(20.0, 1_000_000_000.0 / Math.max(1L, start - lastTickStart));
                for (int i = 0; i < TPS.length; i++) TPS[i] += (instant - TPS[i]) / TPS_WINDOWS[i];
            }
            lastTickStart = start;
        }
    }
}
