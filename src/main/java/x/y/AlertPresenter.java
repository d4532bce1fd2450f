/*
 * Turns an incident into alerts for staff. broadcast resolves the world from the incident's
 * snapshot, picks a colour from its severity, and builds the title, subtitle and clickable chat
 * message once. It then delivers them to every online player holding the configured alert
 * permission, with the title and sound each switched on or off in settings. Finally it echoes the
 * chat message to the console and marks the incident alerted.
 */
package x.y;

import java.time.Duration;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class AlertPresenter {
    private final f plugin;

    public AlertPresenter(f plugin) {
        this.plugin = plugin;
    }

    public void broadcast(Incident incident, boolean repeat) {
        ChunkSnapshot snapshot = incident.snapshot();
        World world = Bukkit.getWorld(snapshot.key().worldId());
        // If the world cannot be resolved, nothing is sent and markAlerted is skipped.
        if (world == null) return;
        NamedTextColor color = severityColor(snapshot.severity());
        Component title = Component.text(repeat ? H.d("", -1794308592) : H.d("", 1563228910), color, TextDecoration.BOLD);
        Component subtitle = Component.text(incident.id() + " • score " + snapshot.score() + "" + snapshot.key().coordinates(world), NamedTextColor.WHITE);
        // The chat component is built once, outside the loop, and the same instance goes to every
        // recipient and the console.
        Component chat = buildChat(incident, world, color, repeat);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission(plugin.settings().alertPermission())) continue;
            if (plugin.settings().titleEnabled()) {
                // The title fades in over 150 ms, stays for 2600 ms and fades out over 450 ms,
                // about 3.2 s in all.
                player.showTitle(Title.title(title, subtitle, Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(2600), Duration.ofMillis(450))));
            }
            if (plugin.settings().soundEnabled()) playAlertSound(player);
            // A blank line is sent first so the alert stands apart from earlier chat.
            player.sendMessage(Component.empty());
            player.sendMessage(chat);
        }
        // The console gets the chat text whatever the permissions, but never the title or sound.
        Bukkit.getConsoleSender().sendMessage(chat);
        // This runs even when no online player had the permission.
        incident.markAlerted();
    }

    /**
     * Builds a header with the incident id, then lines for severity and score out of 100,
     * coordinates and the joined reasons, and a final row of three buttons. Inspect and tp run as
     * soon as they are clicked. Ignore only pre-fills the chat box with a default of 10, so the
     * player can edit it before sending.
     */
    private Component buildChat(Incident incident, World world, NamedTextColor color, boolean repeat) {
        ChunkSnapshot snapshot = incident.snapshot();
        TextComponent.Builder builder = Component.text();
        builder.append(Component.text(H.d("", -1719181352), NamedTextColor.DARK_RED, TextDecoration.BOLD));
        builder.append(Component.text((repeat ? H.d("", -417299047) : H.d("", 986735690)) + incident.id(), color, TextDecoration.BOLD));
        builder.append(Component.newline());
        builder.append(Component.text(H.d("", 115265447), NamedTextColor.GRAY));
        builder.append(Component.text(snapshot.severity().russian() + " • score " + snapshot.score() + "/100", color));
        builder.append(Component.newline());
        builder.append(Component.text(H.d("", -988689797), NamedTextColor.GRAY));
        builder.append(Component.text(snapshot.key().coordinates(world), NamedTextColor.WHITE));
        builder.append(Component.newline());
        builder.append(Component.text(H.d("", 2103485183), NamedTextColor.GRAY));
        builder.append(Component.text(String.join(H.d("", 728113093), snapshot.reasons()), NamedTextColor.YELLOW));
        builder.append(Component.newline());
        builder.append(button(H.d("", -1982125969), NamedTextColor.AQUA, ClickEvent.runCommand("/lagguard inspect " + incident.id()), H.d("", -269465206)));
        builder.append(Component.space());
        builder.append(button(H.d("", -822649581), NamedTextColor.GREEN, ClickEvent.runCommand("/lagguard tp " + incident.id()), H.d("", 1529807702)));
        builder.append(Component.space());
        builder.append(button(H.d("", 1998234722), NamedTextColor.GRAY, ClickEvent.suggestCommand("/lagguard ignore " + incident.id() + " 10"), H.d("", -402007540)));
        return builder.build();
    }

    /**
     * Emergency action types are shown in red and all others in gold. The approve command is
     * suggested rather than run, so the player must send it to confirm.
     */
    public Component actionButton(Incident incident, ChunkSnapshot.ActionType type) {
        NamedTextColor color = type.emergency() ? NamedTextColor.RED : NamedTextColor.GOLD;
        String command = "/lagguard approve " + incident.id() + " " + type.command();
        // Locale.ROOT keeps upper-casing free of locale-specific rules, such as the Turkish dotted
        // and dotless i.
        return button("[" + type.russian().toUpperCase(Locale.ROOT) + "]", color, ClickEvent.suggestCommand(command), H.d("", 1133719643));
    }

    private Component button(String text, NamedTextColor color, ClickEvent event, String hover) {
        return Component.text(text, color, TextDecoration.BOLD)
                .clickEvent(event)
                .hoverEvent(HoverEvent.showText(Component.text(hover, NamedTextColor.GRAY)));
    }

    /**
     * The sound name from settings is upper-cased before lookup. An unknown name falls back to
     * ENTITY_WITHER_SPAWN instead of throwing, and the sound plays at the player's own location.
     */
    private void playAlertSound(Player player) {
        Sound sound;
        try {
            sound = Sound.valueOf(plugin.settings().alertSound().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            sound = Sound.ENTITY_WITHER_SPAWN;
        }
        player.playSound(player.getLocation(), sound, plugin.settings().soundVolume(), plugin.settings().soundPitch());
    }

    private NamedTextColor severityColor(ChunkSnapshot.Severity severity) {
        // The switch expression must cover every Severity constant, running from green for LOW to
        // red for CRITICAL.
        return switch (severity) {
            case LOW -> NamedTextColor.GREEN;
            case MEDIUM -> NamedTextColor.YELLOW;
            case HIGH -> NamedTextColor.GOLD;
            case CRITICAL -> NamedTextColor.RED;
        };
    }
}
