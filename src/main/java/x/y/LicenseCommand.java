/*
 * Handles one command and its tab completion. The first argument, lowercased in the root locale,
 * is matched against fixed subcommand names, and the sender is passed on to static methods of B.
 * Three branches check a permission first and reply with a message instead of calling B when it is
 * missing. The activate branch also needs a second argument.
 */
package x.y;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

final class LicenseCommand implements CommandExecutor, TabCompleter {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments a fixed default subcommand name is used, so the bare command still
        // falls into one of the branches below.
        String sub = args.length == 0 ? H.d("", 302283286) : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals(H.d("", 1891758273)) || sub.equals(H.d("", -907696532))) {
            B.sendStatus(sender);
        } else if (sub.equals(H.d("", -845235575))) {
            if (!sender.hasPermission(H.d("", 519765844))) {
                sender.sendMessage(H.d("", 1702573656));
                return true;
            }
            // args[1] is read only after this length check, which avoids an
            // ArrayIndexOutOfBoundsException when the key is omitted.
            if (args.length < 2) {
                sender.sendMessage("\u00a7e\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435: /" + label + "");
                return true;
            }
            B.activate(sender, args[1]);
        } else if (sub.equals(H.d("", 1966362432)) || sub.equals(H.d("", 1431927372))) {
            if (!sender.hasPermission(H.d("", 854474273))) {
                sender.sendMessage(H.d("", -1255782455));
                return true;
            }
            B.refresh(sender);
        } else if (sub.equals(H.d("", -818655640))) {
            if (!sender.hasPermission(H.d("", 129873519))) {
                sender.sendMessage(H.d("", 552603685));
                return true;
            }
            B.deactivate(sender);
        } else if (sub.equals(H.d("", -505921994)) || sub.equals(H.d("", -1583966416))) {
            sender.sendMessage("\u00a77Server ID: \u00a7f" + B.shortFingerprint());
        } else {
            sender.sendMessage(H.d("", 412339647));
        }
        // Returning true in every branch, including unknown subcommands, means Bukkit never prints
        // the command's usage text. Each branch sends its own reply instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument gets suggestions. Later positions get an empty immutable list.
        if (args.length != 1) {
            return List.of();
        }
        String value = args[0].toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();
        for (String suggestion : List.of(
            H.d("", 594309386),
            H.d("", -405050696),
            H.d("", -888063446),
            H.d("", 911789172),
            H.d("", 1725228468)
        )) {
            // This is a prefix match against the lowercased input. For example, an empty first
            // argument matches all five names, because every string starts with "".
            if (suggestion.startsWith(value)) {
                suggestions.add(suggestion);
            }
        }
        return suggestions;
    }
}
