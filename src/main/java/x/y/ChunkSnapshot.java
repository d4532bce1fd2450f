/*
 * Holds one chunk's scan result: its entity and block-entity counts, the activity sums for the
 * window, the score, the severity, the reason texts and the proposed actions. Severity and
 * ActionType carry Russian labels for messages. An action's command word is its lower-case name.
 * parse matches that word ignoring case and returns null for unknown words, so "UNLOAD" and
 * "unload" both give UNLOAD. Only TNT is an emergency action.
 */
package x.y;

import java.util.List;
import java.util.Locale;

public record ChunkSnapshot(
        ChunkKey key,
        long scannedAtMillis,
        boolean entitiesLoaded,
        int totalEntities,
        int livingEntities,
        int monsters,
        int animals,
        int villagers,
        int armorStands,
        int droppedItems,
        int experienceOrbs,
        int minecarts,
        int projectiles,
        int oldProjectiles,
        int primedTnt,
        int fallingBlocks,
        int blockEntities,
        int hoppers,
        int spawners,
        ActivityTracker.ActivitySnapshot activity,
        int score,
        Severity severity,
        List<String> reasons,
        List<ActionType> proposedActions
) {
    public enum Severity {
        LOW("низкая"), MEDIUM("средняя"), HIGH("высокая"), CRITICAL("критическая");

        private final String russian;

        Severity(String russian) {
            this.russian = russian;
        }

        public String russian() { return russian; }
    }

    public enum ActionType {
        MERGE("объединить"), QUARANTINE("карантин"), PROJECTILES("снаряды"), TNT("убрать TNT"), UNLOAD("выгрузить");

        private final String russian;

        ActionType(String russian) {
            this.russian = russian;
        }

        public String command() { return name().toLowerCase(Locale.ROOT); }
        public String russian() { return russian; }
        public boolean emergency() { return this == TNT; }

        public static ActionType parse(String word) {
            for (ActionType type : values()) if (type.command().equalsIgnoreCase(word)) return type;
            return null;
        }
    }
}
