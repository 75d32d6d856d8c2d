/*
 * Runs a Bukkit plugin that lets each player save up to two home locations, or five with the VIP
 * permission, and return to them after a still-standing countdown. Commands and clicks in a
 * 36-slot chest GUI feed one in-memory YAML tree keyed by player UUID, and each change is written
 * to homes.yml on a background thread. Per-player maps carry state between events: a pending
 * rename waits for the next chat line, a running countdown stays until it ends or is cancelled,
 * and the last teleport time drives the cooldown. Events that arrive off the main thread hand
 * their work back to it through the scheduler.
 */
package com.quaterel.homes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Player UUID to the 0-based home slot whose new name is expected as that player's next chat
     * message.
     */
    private final Map<UUID, Integer> renamingPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitRunnable> activeTeleports = new ConcurrentHashMap<>();
    /**
     * Player UUID to the System.currentTimeMillis() value of that player's last finished teleport.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Inventory> openGuis = new ConcurrentHashMap<>();
    /**
     * Viewer UUID to the UUID whose homes that viewer's open GUI shows; onClick reads it to
     * resolve an admin view.
     */
    private final Map<UUID, UUID> guiTargets = new ConcurrentHashMap<>();
    private File homesFile;
    /**
     * Layout is "<uuid>.home_<0..4>" with name, world, x, y, z, yaw and pitch keys, plus
     * "<uuid>.player_name".
     */
    private FileConfiguration homesConfig;
    /**
     * Volatile so the async writer reads the latest snapshot taken on the main thread.
     */
    private volatile String homesText;
    private String prefix;
    private int teleportDelay, cooldownTime;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        homesFile = new File(getDataFolder(), "homes.yml");
        if (!homesFile.exists()) {
            getDataFolder().mkdirs();
            // An empty file loads as an empty configuration, so the plugin starts with no homes.
            try { homesFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        loadSettings();
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("home").setExecutor(this);
        getCommand("sethome").setExecutor(this);
        getCommand("adminhome").setExecutor(this);
        getCommand("QuaterelFruitHomes").setExecutor(this);
    }

    private void loadSettings() {
        reloadConfig();
        // Swapped under the same lock that the background writer holds, so a reload never lands in
        // the middle of a file write.
        synchronized (this) { homesConfig = YamlConfiguration.loadConfiguration(homesFile); }
        prefix = color(getConfig().getString("prefix", "&e&lHOMES &8┃ "));
        teleportDelay = getConfig().getInt("teleport-delay", 5);
        cooldownTime = getConfig().getInt("cooldown-seconds", 10);
    }

    /**
     * Turns '&' colour codes from config.yml into Minecraft section-sign codes.
     */
    private String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Because this check runs first, "/home reload" always means a reload and is never looked
        // up as a home name.
        if (cmd.getName().equalsIgnoreCase("QuaterelFruitHomes") || (cmd.getName().equalsIgnoreCase("home") && args.length > 0 && args[0].equalsIgnoreCase("reload"))) {
            if (!sender.hasPermission("bananaafruit.admin")) {
                sender.sendMessage(prefix + color(getConfig().getString("messages.no-permission")));
                return true;
            }
            loadSettings();
            sender.sendMessage(prefix + color(getConfig().getString("messages.reload-success")));
            return true;
        }
        // Console senders get no output for player-only commands.
        if (!(sender instanceof Player)) return true;
        Player p = (Player) sender;

        if (cmd.getName().equalsIgnoreCase("adminhome")) {
            if (!p.hasPermission("bananaafruit.admin")) { p.sendMessage(prefix + color(getConfig().getString("messages.no-permission"))); return true; }
            if (args.length == 0) { p.sendMessage(prefix + "§cUsage: /adminhome <player>"); return true; }
            // Looked up by name, so a player who is offline, or has never joined, still gets a GUI
            // whose rows show what homes.yml holds for that UUID.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            openGui(p, target, true);
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("sethome")) {
            // Several arguments become one name with spaces; no argument lets processSetHome pick
            // "Home N".
            processSetHome(p, args.length > 0 ? String.join(" ", args) : null);
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("home")) {
            if (args.length == 0) { openGui(p, p, false); return true; }
            if (!checkCooldown(p)) return true;

            // Match by home name first, then fall back to a slot number
            String input = String.join(" ", args);
            int slot = -1;
            for (int i = 0; i < 5; i++) {
                String hName = homesConfig.getString(p.getUniqueId() + ".home_" + i + ".name");
                if (hName != null && hName.equalsIgnoreCase(input)) { slot = i; break; }
            }
            // Only used when no name matched, so "/home 3" picks slot 2 unless some home is
            // actually named "3".
            if (slot == -1 && input.matches("[1-5]")) slot = Integer.parseInt(input) - 1;

            if (slot != -1 && homesConfig.contains(p.getUniqueId() + ".home_" + slot)) {
                startTeleport(p, p, slot);
                return true;
            }
            p.sendMessage(prefix + "§cHome not found.");
        }
        return true;
    }

    private void processSetHome(Player p, String customName) {
        // The limit counts existing homes, not slot positions: a non-VIP with homes in slots 0 and
        // 3 is refused, even though slots 1, 2 and 4 are empty.
        int max = p.hasPermission("bananaafruit.vip") ? 5 : 2;
        int count = 0;
        for (int i = 0; i < 5; i++) if (homesConfig.contains(p.getUniqueId() + ".home_" + i)) count++;

        if (count >= max) {
            p.sendMessage(prefix + (max == 2 ? "§cYou only have 2 slots! Buy VIP for 5 slots." : color(getConfig().getString("messages.slots-full"))));
            return;
        }

        int slot = -1;
        // Reaching this line means count is below max, and max is at most 5, so at least one of
        // the five slots is free and the first free one is filled.
        for (int i = 0; i < 5; i++) if (!homesConfig.contains(p.getUniqueId() + ".home_" + i)) { slot = i; break; }
        if (slot != -1) saveHomeAsync(p, slot, customName != null ? customName : "Home " + (slot + 1));
    }

    public void openGui(Player viewer, OfflinePlayer target, boolean isAdmin) {
        // The title must contain "HOMES" or "Admin:" because onClick filters on those words; an
        // unknown name falls back to the first 8 characters of the UUID.
        String guiTitle = isAdmin ? "§8Admin: " + (target.getName() != null ? target.getName() : target.getUniqueId().toString().substring(0, 8)) : "§8HOMES";
        Inventory gui = Bukkit.createInventory(null, 36, guiTitle);
        gui.setItem(35, createItem(Material.SUNFLOWER, "§6§lBy Home_crafter", "§7Custom Home System"));

        // Home i is drawn as a bed at slot 11+i and a dye at slot 20+i, which is the mapping
        // onClick reverses.
        for (int i = 0; i < 5; i++) {
            String path = target.getUniqueId() + ".home_" + i;
            if (homesConfig.contains(path)) {
                String name = homesConfig.getString(path + ".name");
                gui.setItem(11 + i, createItem(Material.YELLOW_BED, "§e§l" + name.toUpperCase(), "§7Left-Click: §fTeleport", "§7Right-Click: §fRename"));
                gui.setItem(20 + i, createItem(Material.YELLOW_DYE, "§e§l" + name.toUpperCase(), "§7Click to delete"));
            } else {
                gui.setItem(11 + i, createItem(Material.LIGHT_GRAY_BED, "§7§lEMPTY SLOT", "§7Click to set home"));
                gui.setItem(20 + i, createItem(Material.LIGHT_GRAY_DYE, "§7§lEMPTY SLOT", "§7Click to set home"));
            }
        }
        viewer.openInventory(gui);
        // Overwrites any earlier entry, so only the most recently opened GUI for a viewer counts
        // as live.
        openGuis.put(viewer.getUniqueId(), gui);
        guiTargets.put(viewer.getUniqueId(), target.getUniqueId());
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        String title = e.getView().getTitle();
        if (!title.contains("HOMES") && !title.contains("Admin:")) return;
        Inventory openGui = openGuis.get(e.getWhoClicked().getUniqueId());
        // Comparing the exact Inventory object stops another plugin's inventory with a matching
        // title from being treated as this GUI.
        if (openGui == null || openGui != e.getView().getTopInventory()) return;
        // Cancelled before any other check, so items can't be taken from the GUI even when the
        // click does nothing.
        e.setCancelled(true);
        if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;

        Player p = (Player) e.getWhoClicked();
        int slot = -1;
        // Raw slots 11..15 and 20..24 map to homes 0..4; clicks on the sunflower or in the
        // player's own inventory give -1 and are ignored.
        if (e.getRawSlot() >= 11 && e.getRawSlot() <= 15) slot = e.getRawSlot() - 11;
        else if (e.getRawSlot() >= 20 && e.getRawSlot() <= 24) slot = e.getRawSlot() - 20;
        if (slot == -1) return;

        // The admin view shows the homes of the player it was opened for
        boolean isAdminView = title.contains("Admin:");
        if (isAdminView && !p.hasPermission("bananaafruit.admin")) return;
        UUID targetId = guiTargets.get(p.getUniqueId());
        if (isAdminView && targetId == null) return;
        OfflinePlayer target = isAdminView ? Bukkit.getOfflinePlayer(targetId) : p;
        String path = target.getUniqueId() + ".home_" + slot;

        if (homesConfig.contains(path)) {
            // The bed row teleports or renames; the dye row, raw slot 20 or higher, deletes.
            if (e.getRawSlot() <= 15) {
                // Renaming is offered only for one's own homes; a right-click in an admin view
                // falls through to teleport.
                if (e.getClick() == ClickType.RIGHT && target.getUniqueId().equals(p.getUniqueId())) {
                    renamingPlayers.put(p.getUniqueId(), slot);
                    p.closeInventory();
                    p.sendMessage(prefix + color(getConfig().getString("messages.rename-prompt")));
                } else if (checkCooldown(p)) {
                    p.closeInventory();
                    startTeleport(p, target, slot);
                }
            } else {
                // Setting the path to null removes the whole home section, and the GUI is rebuilt
                // so the slot shows as empty.
                homesConfig.set(path, null);
                saveFileAsync();
                openGui(p, target, isAdminView);
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);
            }
        } else if (target.getUniqueId().equals(p.getUniqueId())) {
            p.closeInventory();
            processSetHome(p, null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent e) {
        // HIGHEST priority makes this handler run after most others, and cancelling keeps the name
        // out of public chat.
        if (!renamingPlayers.containsKey(e.getPlayer().getUniqueId())) return;
        e.setCancelled(true);
        Player p = e.getPlayer();
        // The entry is removed before anything else, so exactly one chat line is taken as the
        // name; typing "cancel" in any case keeps the old name.
        int slot = renamingPlayers.remove(p.getUniqueId());
        if (!e.getMessage().equalsIgnoreCase("cancel")) {
            Bukkit.getScheduler().runTask(this, () -> { homesConfig.set(p.getUniqueId() + ".home_" + slot + ".name", e.getMessage()); saveFileAsync(); });
            p.sendMessage(prefix + color(getConfig().getString("messages.rename-done")).replace("%name%", e.getMessage()));
            p.playSound(p.getLocation(), Sound.valueOf(getConfig().getString("sounds.rename-success")), 1, 1);
        }
        // The chat event fires off the main thread, so the new name and reopening the GUI are
        // scheduled back onto the main server thread.
        Bukkit.getScheduler().runTask(this, () -> openGui(p, p, false));
    }

    /**
     * Only one countdown per player can run; a second request while one is active is dropped
     * silently.
     */
    private void startTeleport(Player p, OfflinePlayer target, int slot) {
        if (activeTeleports.containsKey(p.getUniqueId())) return;
        BukkitRunnable task = new BukkitRunnable() {
            int timer = teleportDelay;
            // A snapshot of where the countdown began, used to detect movement.
            final Location loc = p.getLocation().clone();
            @Override public void run() {
                // Leaving the world, moving more than 0.5 blocks from the start, or going offline
                // cancels the countdown.
                if (!p.isOnline() || !p.getLocation().getWorld().equals(loc.getWorld()) || p.getLocation().distance(loc) > 0.5) {
                    p.sendMessage(prefix + color(getConfig().getString("messages.moved-error"))); 
                    p.playSound(p.getLocation(), Sound.valueOf(getConfig().getString("sounds.teleport-cancel")), 1, 0.5f);
                    stopTask(p.getUniqueId()); return;
                }
                // With teleportDelay 5, runs at 0 to 4 seconds show 5 down to 1 and the sixth run,
                // at 5 seconds, teleports; a delay of 0 teleports on the first run.
                if (timer <= 0) {
                    performTeleport(p, target, slot);
                    // The cooldown is recorded even when performTeleport found no world and
                    // skipped the move.
                    if (!p.hasPermission("bananaafruit.admin")) cooldowns.put(p.getUniqueId(), System.currentTimeMillis());
                    stopTask(p.getUniqueId()); return;
                }
                p.sendMessage(prefix + color(getConfig().getString("messages.teleporting")).replace("%time%", String.valueOf(timer)));
                p.playSound(p.getLocation(), Sound.valueOf(getConfig().getString("sounds.teleport-start")), 1, 1.2f);
                timer--;
            }
        };
        activeTeleports.put(p.getUniqueId(), task);
        // First run with no delay, then every 20 ticks, one second at normal tick rate.
        task.runTaskTimer(this, 0L, 20L);
    }

    private void performTeleport(Player p, OfflinePlayer target, int slot) {
        String path = target.getUniqueId() + ".home_" + slot;
        // A missing world key defaults to "world"; if that world is not loaded, or the home was
        // deleted during the countdown, the teleport is skipped with no message.
        World w = !homesConfig.contains(path) ? null : Bukkit.getWorld(homesConfig.getString(path + ".world", "world"));
        if (w != null) {
            // Yaw and pitch are stored as doubles in YAML and cast back to float for Location.
            Location tLoc = new Location(w, homesConfig.getDouble(path + ".x"), homesConfig.getDouble(path + ".y"), homesConfig.getDouble(path + ".z"), (float)homesConfig.getDouble(path + ".yaw"), (float)homesConfig.getDouble(path + ".pitch"));
            p.teleport(tLoc);
            p.sendMessage(prefix + color(getConfig().getString("messages.arrived")));
            p.playSound(p.getLocation(), Sound.valueOf(getConfig().getString("sounds.teleport-success")), 1, 1);
        }
    }

    private void saveHomeAsync(Player p, int slot, String name) {
        String path = p.getUniqueId() + ".home_" + slot;
        // The last known name is kept beside the homes so that homes.yml shows whose UUID each
        // section is.
        homesConfig.set(p.getUniqueId() + ".player_name", p.getName());
        homesConfig.set(path + ".name", name);
        homesConfig.set(path + ".world", p.getWorld().getName());
        // The map is changed at once on the calling thread; only writing the file is deferred.
        homesConfig.set(path + ".x", p.getLocation().getX());
        homesConfig.set(path + ".y", p.getLocation().getY());
        homesConfig.set(path + ".z", p.getLocation().getZ());
        homesConfig.set(path + ".yaw", p.getLocation().getYaw());
        homesConfig.set(path + ".pitch", p.getLocation().getPitch());
        saveFileAsync();
        // Slots are 0-based inside but shown 1-based, so slot 0 is reported as home 1.
        p.sendMessage(prefix + color(getConfig().getString("messages.set-success")).replace("%slot%", String.valueOf(slot + 1)));
        p.playSound(p.getLocation(), Sound.valueOf(getConfig().getString("sounds.home-set")), 1, 1);
    }

    private boolean checkCooldown(Player p) {
        // Admins skip the cooldown here, and startTeleport never records one for them.
        if (p.hasPermission("bananaafruit.admin")) return true;
        if (cooldowns.containsKey(p.getUniqueId())) {
            // Both times are cut to whole seconds before subtracting: stored 100500 ms, cooldown
            // 10 and now 105900 ms give 100 + 10 - 105 = 5 seconds left.
            long left = (cooldowns.get(p.getUniqueId()) / 1000) + cooldownTime - (System.currentTimeMillis() / 1000);
            if (left > 0) { p.sendMessage(prefix + color(getConfig().getString("messages.cooldown")).replace("%time%", String.valueOf(left))); return false; }
        }
        return true;
    }

    private void saveFileAsync() {
        // The text is taken on the main thread; background writes run one at a time and each
        // writes the newest text, so an older save never replaces a newer one.
        homesText = homesConfig.saveToString();
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> { synchronized (this) { try { Files.writeString(homesFile.toPath(), homesText); } catch (IOException e) { e.printStackTrace(); } } });
    }

    /**
     * Cancels the repeating task and forgets it, so a new countdown may begin; an id with no task
     * is a no-op.
     */
    private void stopTask(UUID id) { if (activeTeleports.containsKey(id)) { activeTeleports.get(id).cancel(); activeTeleports.remove(id); } }
    /**
     * Clears every per-player entry so a rejoining player starts with no pending rename, countdown
     * or GUI target.
     */
    @EventHandler public void onQuit(PlayerQuitEvent e) { stopTask(e.getPlayer().getUniqueId()); renamingPlayers.remove(e.getPlayer().getUniqueId()); openGuis.remove(e.getPlayer().getUniqueId()); guiTargets.remove(e.getPlayer().getUniqueId()); }
    /**
     * Damage of any kind to a player ends their countdown with no message.
     */
    @EventHandler public void onDamage(EntityDamageEvent e) { if (e.getEntity() instanceof Player) stopTask(e.getEntity().getUniqueId()); }

    private ItemStack createItem(Material m, String name, String... lore) {
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        // When the item has no meta, it comes back plain with no name or lore.
        if (meta != null) { meta.setDisplayName(name); meta.setLore(Arrays.asList(lore)); item.setItemMeta(meta); }
        return item;
    }
}
