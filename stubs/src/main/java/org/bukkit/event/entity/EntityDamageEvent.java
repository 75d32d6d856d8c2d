// Stand-in of the Bukkit API: a player takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class EntityDamageEvent {
    private final Player entity;

    public EntityDamageEvent(Player entity) { this.entity = entity; }
    public Player getEntity() { return entity; }
}
