// Stand-in of a Minecraft server and of the Bukkit API's Server, PluginManager and scheduler.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final File folder;
    final Map<String, World> worlds = new HashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    /** Each task's next tick and period (0: runs once). */
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private final List<Thread> asyncTasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { System.out.println("[console] " + message); }
        @Override public boolean hasPermission(String node) { return true; }
    };
    private JavaPlugin plugin;
    private long tick;

    private Server(File folder) {
        this.folder = folder;
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        Map<String, Object> description = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        server.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        server.plugin.onEnable();
        System.out.println("[server] enabled " + description.get("name"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); server.awaitAsync()) {
            try { server.act(line.trim()); } catch (Exception e) { System.out.println("[server] cannot " + line.trim() + ": " + (e instanceof InvocationTargetException ? e.getCause() : e.getMessage())); }
        }
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" +");
        String rest = line.substring(words[0].length()).trim();
        // Time passes only on wait lines, one tick per 50 ms, and async threads are joined after
        // each tick and each line. A live server ticks continuously and does not wait for async
        // tasks.
        if (words[0].equals("wait")) for (long i = Math.round(Double.parseDouble(words[1]) * 20); i > 0; i--) { Thread.sleep(50); tick(); awaitAsync(); }
        else if (words[0].equals("join")) players.put(words[1], new Player(words[1], new Location(worlds.get("world"), 0, 64, 0, 0, 0)));
        else if (words[0].equals("op")) online(words[1]).op = true;
        else if (words[0].equals("perm")) online(words[1]).permissions.add(words[2]);
        else if (words[0].equals("console")) command(console, rest);
        else if (!line.isEmpty()) {
            Player p = online(words[0]);
            if (rest.startsWith("/")) command(p, rest);
            else if (words[1].equals("click")) {
                if (p.view == null) throw new IllegalStateException("no open inventory");
                int slot = Integer.parseInt(words[2]);
                ClickType click = words.length > 3 && words[3].equals("right") ? ClickType.RIGHT : ClickType.LEFT;
                callEvent(new InventoryClickEvent(p.view, p, slot, click, slot < p.view.getSize() ? p.view.getItem(slot) : null));
            } else if (words[1].equals("chat")) {
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(p, rest.substring(4).trim());
                // Chat is dispatched synchronously on this thread; a live server usually fires
                // AsyncPlayerChatEvent off the main thread.
                callEvent(chat);
                if (!chat.isCancelled()) for (Player other : players.values()) if (other.online) other.sendMessage("<" + p.getName() + "> " + chat.getMessage());
            } else if (words[1].equals("move")) {
                if (!worlds.containsKey(words[2])) throw new IllegalArgumentException("no such world");
                p.location = new Location(worlds.get(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0);
            } else if (words[1].equals("damage")) callEvent(new EntityDamageEvent(p));
            else if (words[1].equals("quit")) { callEvent(new PlayerQuitEvent(p)); p.online = false; p.view = null; }
            else throw new IllegalArgumentException("unknown action");
        }
    }

    private Player online(String name) {
        Player p = players.get(name);
        if (p == null || !p.online) throw new IllegalArgumentException("no such player online");
        return p;
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.substring(1).split(" +");
        Command cmd = plugin.getCommand(words[0]);
        if (cmd == null) throw new IllegalArgumentException("unknown command");
        cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Returns the server itself; Bukkit gives a separate PluginManager here, and a separate
     * BukkitScheduler from getScheduler.
     */
    public Server getPluginManager() { return this; }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, method));
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
    }

    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Listener, Method> handler : handlers) if (handler.getValue().getParameterTypes()[0].isInstance(event)) handler.getValue().invoke(handler.getKey(), event);
    }

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskTimer(plugin, task, 0, 0); }
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { tasks.put(task, new long[] { tick + Math.max(delay, 1), period }); }
    /**
     * Cancels by the Runnable; Bukkit's scheduler cancels by integer task id, and its run methods
     * return a BukkitTask.
     */
    public void cancelTask(Runnable task) { tasks.remove(task); }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        asyncTasks.add(thread);
        thread.start();
    }

    private void awaitAsync() throws InterruptedException {
        for (Thread thread : asyncTasks) thread.join();
        asyncTasks.clear();
    }

    private void tick() {
        tick++;
        for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
            if (!tasks.containsKey(task.getKey()) || task.getValue()[0] > tick) continue;
            if (task.getValue()[1] > 0) task.getValue()[0] += task.getValue()[1]; else tasks.remove(task.getKey());
            task.getKey().run();
        }
    }
}
