/*
 * Handles the plugin's chat command and its tab completion, giving staff a text interface to
 * chunk-load monitoring. onCommand lowercases the first argument and routes it to one handler.
 * Each handler reads from or acts on shared services: the chunk analyzer for ranked snapshots and
 * scans, the incident tracker for open incidents and their resolution, ChunkGuard for applying
 * actions, and AlertPresenter for clickable action buttons. Handlers that change state first pass
 * a permission check through require and look up the incident through requireIncident, replying in
 * red and stopping when either fails. Every reply is built as an Adventure text component coloured
 * by severity or outcome.
 */
package x.y;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so one instance can be registered for both roles and
 * both share the same incident tracker.
 */
public final class AetherCommand implements CommandExecutor, TabCompleter {
    /**
     * Holds eleven names used only for first-argument tab completion. The dispatch chain in
     * onCommand does not read this list, so a new branch there must also be added here to be
     * suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of(H.d("", -1222638599), H.d("", -266522909), H.d("", 579888082), H.d("", 657306720), H.d("", -693355841), H.d("", 1414773222), H.d("", -588571495), H.d("", 1646387727), H.d("", -1769315077), H.d("", -104764662), H.d("", -1545451634));
    /**
     * Supplies server metrics, the under-load flag, settings reload and resolution broadcasts. The
     * other four fields are the collaborating services the handlers call into. The constructor
     * only stores them.
     */
    private final f plugin;
    private final ChunkAnalyzer analyzer;
    private final IncidentTracker incidentManager;
    private final ChunkGuard mitigationService;
    private final AlertPresenter alertService;

    public AetherCommand(f plugin, ChunkAnalyzer analyzer, IncidentTracker incidentManager, ChunkGuard mitigationService,
                         AlertPresenter alertService) {
        this.plugin = plugin; this.analyzer = analyzer; this.incidentManager = incidentManager;
        this.mitigationService = mitigationService; this.alertService = alertService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A false result from B.allowCommand ends handling here. The method still returns true, so
        // this class sends no usage or error text.
        if (!B.allowCommand(sender, args)) return true;
        // With no arguments a default subcommand name stands in. Locale.ROOT keeps the lowercasing
        // independent of the server locale, such as a Turkish dotless i.
        String sub = args.length == 0 ? H.d("", 1333328729) : args[0].toLowerCase(Locale.ROOT);
        // Most branches accept two spellings. Reload accepts one, and scan checks its permission
        // inline before starting analyzer.requestScan. Anything unmatched gets a red error line.
        if (sub.equals(H.d("", 1155128485)) || sub.equals(H.d("", 1697101494))) sendStatus(sender);
        else if (sub.equals(H.d("", -1461548176)) || sub.equals(H.d("", -910796644))) sendTop(sender, args);
        else if (sub.equals(H.d("", 1819293406)) || sub.equals(H.d("", -2078888995))) sendIncidents(sender);
        else if (sub.equals(H.d("", -1477663247)) || sub.equals(H.d("", 1817691901))) inspect(sender, args);
        else if (sub.equals(H.d("", 571655401)) || sub.equals(H.d("", 827570969))) teleport(sender, args);
        else if (sub.equals(H.d("", -874930052)) || sub.equals(H.d("", -1965741828))) approve(sender, args);
        else if (sub.equals(H.d("", -146080005)) || sub.equals(H.d("", 1176018837))) deny(sender, args);
        else if (sub.equals(H.d("", -123442554)) || sub.equals(H.d("", -311269819))) ignore(sender, args);
        else if (sub.equals(H.d("", -1163457322)) || sub.equals(H.d("", -2029548739))) { if (require(sender, H.d("", -1783742305))) analyzer.requestScan(sender); }
        else if (sub.equals(H.d("", -154716299))) reload(sender);
        else if (sub.equals(H.d("", -37560495)) || sub.equals(H.d("", 1229951478))) sendHelp(sender);
        else sender.sendMessage(Component.text(H.d("", 310104555), NamedTextColor.RED));
        // Returning true on every path stops Bukkit from printing the command's usage text.
        return true;
    }

    /**
     * Reports TPS over three windows and MSPT through one format string, then the load state,
     * consecutive overload seconds, open incident and quarantine counts, and analyzer progress.
     */
    private void sendStatus(CommandSender sender) {
        ServerMetrics metrics = plugin.metrics();
        NamedTextColor load = plugin.isUnderLoad() ? NamedTextColor.RED : NamedTextColor.GREEN;
        sender.sendMessage(Component.text(H.d("", -1840807725), NamedTextColor.DARK_RED, TextDecoration.BOLD).append(Component.text(H.d("", -1766047796), NamedTextColor.GRAY)));
        sender.sendMessage(Component.text(String.format(Locale.ROOT, H.d("", 1868220735), metrics.tps1m(), metrics.tps5m(), metrics.tps15m(), metrics.mspt()), NamedTextColor.WHITE));
        sender.sendMessage(Component.text(H.d("", 1833602116), NamedTextColor.GRAY).append(Component.text(plugin.isUnderLoad() ? H.d("", 1917935551) : H.d("", -61280398), load, TextDecoration.BOLD)));
        sender.sendMessage(Component.text("Нагрузка подряд: " + metrics.overloadSeconds() + " сек. | Инцидентов: " + incidentManager.openCount() + " | Карантинов: " + mitigationService.activeQuarantines(), NamedTextColor.GRAY));
        // While a scan is running the remaining chunk count is appended. Otherwise a fixed suffix
        // is used.
        sender.sendMessage(Component.text("Снимков чанков: " + analyzer.snapshotCount() + (analyzer.isScanning() ? " | сканируется, осталось: " + analyzer.remainingChunks() : H.d("", -794600507)), NamedTextColor.GRAY));
    }

    private void sendTop(CommandSender sender, String[] args) {
        // An optional second argument sets the count, defaulting to 10 and clamped to 1..25. For
        // example, "50" gives 25, "0" gives 1 and "abc" gives 10.
        int limit = args.length >= 2 ? parseInt(args[1], 10, 1, 25) : 10;
        List<ChunkSnapshot> top = analyzer.top(limit);
        if (top.isEmpty()) { sender.sendMessage(Component.text(H.d("", -1565375971), NamedTextColor.YELLOW)); return; }
        sender.sendMessage(Component.text(H.d("", -1890921132), NamedTextColor.GOLD, TextDecoration.BOLD));
        int index = 1;
        for (ChunkSnapshot snapshot : top) {
            World world = Bukkit.getWorld(snapshot.key().worldId());
            // Snapshots whose world is not loaded are skipped without advancing index. Numbering
            // stays gapless, but fewer than limit lines may appear.
            if (world == null) continue;
            sender.sendMessage(Component.text((index++) + ". score " + snapshot.score() + " | " + snapshot.severity().russian() + " | " + snapshot.key().coordinates(world) + " | entities=" + snapshot.totalEntities() + " redstone=" + snapshot.activity().redstone() + " hoppers=" + snapshot.activity().hopperTransfers(), severityColor(snapshot.severity())));
        }
    }

    private void sendIncidents(CommandSender sender) {
        List<Incident> open = incidentManager.openIncidents();
        if (open.isEmpty()) { sender.sendMessage(Component.text(H.d("", 1904039905), NamedTextColor.GREEN)); return; }
        sender.sendMessage(Component.text(H.d("", -1561797212), NamedTextColor.RED, TextDecoration.BOLD));
        for (Incident incident : open) {
            ChunkSnapshot snapshot = incident.snapshot();
            World world = Bukkit.getWorld(snapshot.key().worldId());
            // Incidents in unloaded worlds are left out of the list silently. inspect reports that
            // case as an error instead.
            if (world == null) continue;
            sender.sendMessage(Component.text(incident.id() + " | score " + snapshot.score() + " | " + snapshot.key().coordinates(world), severityColor(snapshot.severity())));
        }
    }

    /**
     * Prints every counter of the incident's snapshot and its recent activity window. While the
     * incident is open it ends with one clickable button per proposed action. No permission check
     * is made here beyond B.allowCommand.
     */
    private void inspect(CommandSender sender, String[] args) {
        Incident incident = requireIncident(sender, args, 1);
        if (incident == null) return;
        ChunkSnapshot s = incident.snapshot();
        World world = Bukkit.getWorld(s.key().worldId());
        if (world == null) { sender.sendMessage(Component.text(H.d("", 1131158186), NamedTextColor.RED)); return; }
        NamedTextColor color = severityColor(s.severity());
        sender.sendMessage(Component.text("Инцидент " + incident.id(), color, TextDecoration.BOLD).append(Component.text("" + incident.status(), NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("" + s.key().coordinates(world), NamedTextColor.WHITE));
        sender.sendMessage(Component.text("Score: " + s.score() + "" + s.severity().russian(), color));
        sender.sendMessage(Component.text("Entities=" + s.totalEntities() + " living=" + s.livingEntities() + " monsters=" + s.monsters() + " animals=" + s.animals() + " villagers=" + s.villagers() + " armor_stands=" + s.armorStands(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Items=" + s.droppedItems() + "" + s.experienceOrbs() + " minecarts=" + s.minecarts() + " projectiles=" + s.projectiles() + " old_projectiles=" + s.oldProjectiles() + "" + s.primedTnt(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("BlockEntities=" + s.blockEntities() + " hoppers=" + s.hoppers() + " spawners=" + s.spawners() + " falling_blocks=" + s.fallingBlocks(), NamedTextColor.GRAY));
        ActivityTracker.ActivitySnapshot a = s.activity();
        sender.sendMessage(Component.text("Окно активности: redstone=" + a.redstone() + " pistons=" + a.pistons() + " hopper_moves=" + a.hopperTransfers() + " dispensers=" + a.dispensers() + " spawns=" + a.entitySpawns() + " explosions=" + a.explosions(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Причины: " + String.join(H.d("", -50378322), s.reasons()), NamedTextColor.YELLOW));
        // A closed incident shows its recorded resolution and returns before any buttons are
        // built, so stale actions are never offered.
        if (!incident.isOpen()) { sender.sendMessage(Component.text("Результат: " + incident.resolution(), NamedTextColor.GRAY)); return; }
        sender.sendMessage(Component.text(H.d("", 1066596592), NamedTextColor.AQUA));
        TextComponent.Builder row = Component.text();
        // Each button comes from alertService.actionButton for this incident and action, followed
        // by a space so the buttons render apart on one line.
        for (ChunkSnapshot.ActionType action : s.proposedActions()) row.append(alertService.actionButton(incident, action)).append(Component.space());
        sender.sendMessage(row.build());
    }

    private void teleport(CommandSender sender, String[] args) {
        // The pattern binding gives the Player needed for teleporting. Console and other senders
        // are rejected before the permission check.
        if (!(sender instanceof Player player)) { sender.sendMessage(Component.text(H.d("", -256697090), NamedTextColor.RED)); return; }
        if (!require(sender, H.d("", -1282890361))) return;
        Incident incident = requireIncident(sender, args, 1);
        if (incident == null) return;
        World world = Bukkit.getWorld(incident.snapshot().key().worldId());
        if (world == null) { sender.sendMessage(Component.text(H.d("", 1479962594), NamedTextColor.RED)); return; }
        ChunkKey key = incident.snapshot().key();
        // Requesting the chunk makes sure it is loaded before findSafeLocation reads its blocks.
        world.getChunkAt(key.x(), key.z());
        // The player's current Y is the starting height, so the search begins near the level they
        // are already at.
        Location target = findSafeLocation(world, key, player.getLocation().getY());
        if (player.teleport(target)) player.sendMessage(Component.text("Телепорт к " + incident.id() + ". Осмотри механизм перед решением.", NamedTextColor.GREEN));
        else player.sendMessage(Component.text(H.d("", 870443922), NamedTextColor.RED));
    }

    // Searches up and down from the reference height at the chunk centre for two passable blocks above solid ground.
    private Location findSafeLocation(World world, ChunkKey key, double referenceY) {
        // Chunk coordinates are scaled by 16 and offset by 8 to reach the centre column. For
        // example, chunk x = -3 gives -48 + 8 = -40.
        int baseX = key.x() * 16 + 8;
        int baseZ = key.z() * 16 + 8;
        // The start height is clamped inside the world. With a min height of -64, max of 320 and
        // reference 400, it is min(317, 400) = 317, then max(-62, 317) = 317.
        int startY = Math.max(world.getMinHeight() + 2, Math.min(world.getMaxHeight() - 3, (int) referenceY));
        for (int offset = 0; offset <= 64; offset++) {
            // Offset 0 tests startY alone, then each step tests above before below. That makes up
            // to 129 heights, with the nearest match winning.
            int[] options = offset == 0 ? new int[]{startY} : new int[]{startY + offset, startY - offset};
            for (int y : options) {
                // Excluding the bottom and top edge keeps y - 1 and y + 1 inside the world for the
                // ground and head checks.
                if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) continue;
                Block feet = world.getBlockAt(baseX, y, baseZ);
                Block head = world.getBlockAt(baseX, y + 1, baseZ);
                Block ground = world.getBlockAt(baseX, y - 1, baseZ);
                // Adding 0.5 centres the player on the block so they do not clip into neighbouring
                // walls.
                if (feet.isPassable() && head.isPassable() && ground.getType().isSolid()) return new Location(world, baseX + 0.5, y, baseZ + 0.5);
            }
        }
        // When no spot is found within 64 blocks, the player lands one above the highest block,
        // capped at two below the max height.
        int fallbackY = world.getHighestBlockYAt(baseX, baseZ) + 1;
        return new Location(world, baseX + 0.5, Math.min(fallbackY, world.getMaxHeight() - 2), baseZ + 0.5);
    }

    private void approve(CommandSender sender, String[] args) {
        if (!require(sender, H.d("", 857084069))) return;
        // Needs both an incident id and an action name. The id goes straight to find, so a missing
        // id and a closed incident share one error.
        if (args.length < 3) { sender.sendMessage(Component.text(H.d("", -1358909622), NamedTextColor.RED)); return; }
        Incident incident = incidentManager.find(args[1]);
        if (incident == null || !incident.isOpen()) { sender.sendMessage(Component.text(H.d("", 2122985905), NamedTextColor.RED)); return; }
        ChunkSnapshot.ActionType action = ChunkSnapshot.ActionType.parse(args[2]);
        if (action == null) { sender.sendMessage(Component.text(H.d("", -136577195), NamedTextColor.RED)); return; }
        // Actions marked emergency need a second permission on top of the approve permission
        // checked earlier.
        if (action.emergency() && !require(sender, H.d("", 1040016068))) return;
        ChunkGuard.Result result = mitigationService.apply(incident, action, sender.getName());
        NamedTextColor color = result.success() ? NamedTextColor.GREEN : NamedTextColor.RED;
        sender.sendMessage(Component.text("[" + incident.id() + "] " + result.message(), color));
        // The incident is resolved and broadcast only after a successful apply. A failed action
        // leaves it open, so it can be retried or handled another way.
        if (result.success()) {
            // The stored resolution joins the action's command name and the result message.
            incidentManager.resolve(incident, sender.getName(), action.command() + ": " + result.message());
            plugin.broadcastResolution(incident, sender.getName(), result.message());
        }
    }

    private void deny(CommandSender sender, String[] args) {
        if (!require(sender, H.d("", 873034297))) return;
        Incident incident = requireIncident(sender, args, 1);
        if (incident == null) return;
        // The reply is sent only when the tracker accepts the denial. A false result produces no
        // message from this method.
        if (incidentManager.deny(incident, sender.getName())) sender.sendMessage(Component.text("Инцидент " + incident.id() + " отклонён.", NamedTextColor.YELLOW));
    }

    private void ignore(CommandSender sender, String[] args) {
        if (!require(sender, H.d("", 481277811))) return;
        Incident incident = requireIncident(sender, args, 1);
        if (incident == null) return;
        // An optional third argument sets minutes, defaulting to 10 and clamped to 1..1440. For
        // example, "5000" becomes 1440.
        int minutes = args.length >= 3 ? parseInt(args[2], 10, 1, 1440) : 10;
        if (incidentManager.ignore(incident, sender.getName(), minutes)) sender.sendMessage(Component.text("Чанк инцидента " + incident.id() + " игнорируется " + minutes + "", NamedTextColor.YELLOW));
    }

    /**
     * Reloads settings through the plugin object, then confirms to the sender.
     */
    private void reload(CommandSender sender) {
        if (!require(sender, H.d("", -658704039))) return;
        plugin.reloadPluginSettings();
        sender.sendMessage(Component.text(H.d("", 1448527330), NamedTextColor.GREEN));
    }

    /**
     * Prints a bold header followed by nine command and description pairs, each built by line.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text(H.d("", 1376824), NamedTextColor.DARK_RED, TextDecoration.BOLD));
        sender.sendMessage(line(H.d("", -270539602), H.d("", -1603419748)));
        sender.sendMessage(line(H.d("", 1384510990), H.d("", 376391029)));
        sender.sendMessage(line(H.d("", -1593011538), H.d("", 654805509)));
        sender.sendMessage(line(H.d("", -1743998387), H.d("", -1855559370)));
        sender.sendMessage(line(H.d("", -1459411951), H.d("", 1138831775)));
        sender.sendMessage(line(H.d("", -257162425), H.d("", 242754552)));
        sender.sendMessage(line(H.d("", -498607955), H.d("", 474531379)));
        sender.sendMessage(line(H.d("", -1704043923), H.d("", -727957568)));
        sender.sendMessage(line(H.d("", -1328976169), H.d("", 607073643)));
    }

    /**
     * Renders the command text in gold and its description in grey within one component.
     */
    private Component line(String command, String description) { return Component.text(command, NamedTextColor.GOLD).append(Component.text("" + description, NamedTextColor.GRAY)); }

    /**
     * Returns null after telling the sender whether the id was missing or unknown. Callers
     * therefore only need to return on null.
     */
    private Incident requireIncident(CommandSender sender, String[] args, int index) {
        if (args.length <= index) { sender.sendMessage(Component.text(H.d("", 1506693834), NamedTextColor.RED)); return null; }
        Incident incident = incidentManager.find(args[index]);
        if (incident == null) sender.sendMessage(Component.text("Инцидент " + args[index] + " не найден.", NamedTextColor.RED));
        return incident;
    }

    /**
     * The denial message names the missing permission node, so staff can see which one to grant.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(Component.text("Нет права: " + permission, NamedTextColor.RED));
        return false;
    }

    /**
     * Out-of-range numbers are clamped rather than rejected, while non-numeric text falls back to
     * the default.
     */
    private int parseInt(String text, int fallback, int min, int max) { try { return Math.max(min, Math.min(max, Integer.parseInt(text))); } catch (NumberFormatException ignored) { return fallback; } }

    /**
     * The switch expression has no default, so adding a Severity constant stops this from
     * compiling until the new constant is given a colour.
     */
    private NamedTextColor severityColor(ChunkSnapshot.Severity severity) { return switch (severity) { case CRITICAL -> NamedTextColor.RED; case HIGH -> NamedTextColor.GOLD; case MEDIUM -> NamedTextColor.YELLOW; case LOW -> NamedTextColor.GREEN; }; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The first argument completes from the fixed subcommand list.
        if (args.length == 1) return filter(SUBCOMMANDS, args[0]);
        // The second argument completes from the ids of currently open incidents, but only after
        // one of five subcommands that take an incident id.
        if (args.length == 2 && List.of(H.d("", -1663401330), H.d("", 1230348014), H.d("", 97995304), H.d("", 388246288), H.d("", 239463548)).contains(args[0].toLowerCase(Locale.ROOT))) return filter(incidentManager.openIncidents().stream().map(Incident::id).toList(), args[1]);
        // The third argument completes from five fixed names after one subcommand, matched
        // case-insensitively.
        if (args.length == 3 && args[0].equalsIgnoreCase(H.d("", 1732532329))) return filter(List.of(H.d("", 1839689573), H.d("", 1488682019), H.d("", -1756198992), H.d("", 2112313332), H.d("", 252474407)), args[2]);
        return Collections.emptyList();
    }

    /**
     * Prefix matching ignores case but returns values in their original case and order. An empty
     * argument matches every value.
     */
    private List<String> filter(List<String> values, String argument) { String needle = argument.toLowerCase(Locale.ROOT); List<String> result = new ArrayList<>(); for (String value : values) if (value.toLowerCase(Locale.ROOT).startsWith(needle)) result.add(value); return result; }
}
