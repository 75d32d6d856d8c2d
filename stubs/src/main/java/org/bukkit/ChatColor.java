// Stand-in of the Bukkit API: colour codes.
package org.bukkit;

public final class ChatColor {
    /**
     * Unlike Bukkit, the letter after § keeps its case.
     */
    public static String translateAlternateColorCodes(char code, String text) { return text.replaceAll("\\Q" + code + "\\E(?=[0-9a-fk-orA-FK-OR])", "§"); }
}
