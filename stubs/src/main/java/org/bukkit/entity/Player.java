// Stand-in for Paper's Player: online while in a world; keeps what it is sent, shown and played, for the tests to read.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final List<Component> messages = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private boolean op;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    public void setOp(boolean op) { this.op = op; }
    public Set<String> permissions() { return permissions; }

    @Override
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    @Override
    public void sendMessage(String message) { messages.add(Component.text(message)); }

    @Override
    public void sendMessage(Component message) { messages.add(message); }

    @Override
    public void showTitle(Title title) { titles.add(title); }

    /**
     * Only the sound is recorded: location, volume and pitch are ignored, and nothing is played.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { sounds.add(sound); }

    public List<Component> messages() { return messages; }
    public List<Title> titles() { return titles; }
    public List<Sound> sounds() { return sounds; }

    /** What the player has been sent, as plain text, one message a line. */
    public String chat() {
        StringBuilder text = new StringBuilder();
        for (Component message : messages) text.append(PlainTextComponentSerializer.plainText().serialize(message)).append('\n');
        return text.toString();
    }
}
