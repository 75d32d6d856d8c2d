// Stand-in of the Bukkit API: the item types the plug-in uses.
package org.bukkit;

public enum Material { AIR, SUNFLOWER, YELLOW_BED, YELLOW_DYE, LIGHT_GRAY_BED, LIGHT_GRAY_DYE }
