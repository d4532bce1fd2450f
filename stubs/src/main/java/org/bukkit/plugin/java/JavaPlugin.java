// Stand-in for Paper's JavaPlugin: loaded from the plugin.yml its class loader holds, with a data folder, a logger, config.yml and its commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Reads plugin.yml from the loader, makes its main class and hands it to the plugin manager, as the server does at start. */
    public static JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<?, ?> description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) throw new IllegalArgumentException("plugin.yml not found");
            description = new Yaml().load(stream);
        }
        // No field of plugin.yml is checked here: a missing main or name becomes the string
        // "null", where Paper rejects a description without a name, version or main.
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        String name = String.valueOf(description.get("name"));
        plugin.name = name;
        plugin.dataFolder = new File(pluginsFolder, name);
        plugin.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        plugin.logger.setParent(Logger.getLogger(""));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) plugin.commands.put(String.valueOf(command), new PluginCommand(String.valueOf(command), plugin));
        }
        Bukkit.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    @Override
    public String getName() { return name; }
    @Override
    public boolean isEnabled() { return enabled; }
    @Override
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public PluginCommand getCommand(String command) { return commands.get(command.toLowerCase()); }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (stream == null) throw new IllegalArgumentException("config.yml not found in " + name);
            Files.createDirectories(dataFolder.toPath());
            Files.copy(stream, file.toPath());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Loads only the file in the data folder, where Paper's reloadConfig also sets the jar's own
     * config.yml as defaults, so here a key missing from the file has no default value.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
}
