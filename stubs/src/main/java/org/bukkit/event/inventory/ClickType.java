// Stand-in of the Bukkit API: which button clicked.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT }
