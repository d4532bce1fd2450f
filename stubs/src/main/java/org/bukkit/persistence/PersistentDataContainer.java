// Stand-in for Paper's PersistentDataContainer: only its keys.
package org.bukkit.persistence;

import java.util.HashSet;
import java.util.Set;

public final class PersistentDataContainer {
    private final Set<String> keys = new HashSet<>();

    public Set<String> getKeys() { return keys; }
}
