// Stand-in for Paper's PluginCommand: a command from a plug-in's plugin.yml, run by its executor while the plug-in is enabled.
package org.bukkit.command;

import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.tabCompleter = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Where Paper throws a CommandException, for a disabled plug-in or for an executor's
        // error, this stub sends a message and returns false.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": plug-in " + plugin.getName() + " is disabled.");
            return false;
        }
        try {
            return executor != null && executor.onCommand(sender, this, label, args);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error while running /" + label, error);
            sender.sendMessage("An internal error occurred while running /" + label + ".");
            return false;
        }
    }
}
