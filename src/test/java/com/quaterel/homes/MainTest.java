package com.quaterel.homes;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * JUnit gives each test a new empty folder, so every session starts without config.yml or
     * homes.yml.
     */
    @TempDir Path dir;

    /**
     * Unlike Runnable, this lets an edit lambda throw the IOException that the file helpers raise.
     */
    interface Edit { void run() throws IOException; }

    private String run(String session) throws Exception { return run(session, () -> {}, ""); }

    /** The edit runs once the server has carried out the first part, before it reads the rest. */
    private String run(String first, Edit edit, String rest) throws Exception {
        // Restored in finally so that output reaches the console again even when Server.main
        // throws.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new SequenceInputStream(new ByteArrayInputStream(first.getBytes(UTF_8)), new InputStream() {
            InputStream in;
            @Override public int read() throws IOException {
                // SequenceInputStream reaches this stream only once the first part is used up, so
                // the edit runs on its first read.
                if (in == null) { edit.run(); in = new ByteArrayInputStream(rest.getBytes(UTF_8)); }
                return in.read();
            }
        }));
        System.setOut(new PrintStream(out, true, UTF_8));
        try { Server.main(new String[] { dir.toString() }); } finally { System.setOut(console); }
        return out.toString(UTF_8);
    }

    /**
     * Must match the folder that JavaPlugin derives from the name in plugin.yml.
     */
    private Path file(String name) { return dir.resolve("plugins/QuaterelFruitHomes/" + name); }

    /** Replaces text in a file of the data folder; config.yml starts as the plug-in's default. */
    private void replace(String name, String from, String to) throws IOException {
        // A file the plug-in has not written yet is first copied from the class path, so
        // config.yml can be edited before the server starts; saveDefaultConfig then keeps the
        // edited copy.
        if (!Files.exists(file(name))) { Files.createDirectories(file(name).getParent()); Files.copy(Main.class.getResourceAsStream("/" + name), file(name)); }
        Files.writeString(file(name), Files.readString(file(name)).replace(from, to));
    }

    /**
     * Each part is searched from the end of the previous match: in "ab ab", the parts "ab", "ab"
     * pass (found at 0, then at 3), but a third "ab" fails.
     */
    private static void assertInOrder(String out, String... parts) {
        int at = 0;
        for (String part : parts) { at = out.indexOf(part, at); assertTrue(at >= 0, "not in order: " + part + "\n" + out); at += part.length(); }
    }

    /**
     * part is a regex; limit -1 keeps trailing empty pieces, so "a,b," split on "," gives three
     * pieces, hence 2.
     */
    private static int count(String out, String part) { return out.split(part, -1).length - 1; }

    @Test void enable() throws Exception {
        String out = run("console /QuaterelFruitHomes\njoin Steve\nSteve /sethome\nSteve /home\nSteve /adminhome Alex\n");
        assertEquals(new String(Main.class.getResourceAsStream("/config.yml").readAllBytes(), UTF_8), Files.readString(file("config.yml")));
        assertInOrder(out, "[console] §e§lHOMES §8┃ §aConfiguration", "slot 1.", "opens", "You do not have permission.");
        // A scripted line that throws prints "[server] cannot", so this shows that none did.
        assertFalse(out.contains("[server] cannot"));
    }

    @Test void sethomeUsesTheLowestFreeSlotUpToTheLimit() throws Exception {
        // Without the VIP permission the third /sethome is refused at 2. Click 21 frees slot 2 and
        // the next /sethome refills it. With the permission, slots 3 to 5 fill before the next
        // /sethome is refused.
        String out = run("join Steve\nSteve move world_nether 1.5 70 -3\nSteve /sethome my base\nSteve /sethome\nSteve /sethome\nSteve /home\nSteve click 21\n"
                + "Steve /sethome\nperm Steve bananaafruit.vip\nSteve /sethome\nSteve /sethome\nSteve /sethome\nSteve /sethome\n");
        assertInOrder(out, "§aHome set in slot 1.", "sound ENTITY_PLAYER_LEVELUP", "slot 2.", "§cYou only have 2 slots! Buy VIP for 5 slots.",
                "slot 2.", "slot 5.", "§cAll your home slots are full.");
        // Coordinates are saved as doubles (70 becomes 70.0), and a home set without a name takes
        // "Home 2" from its slot.
        assertInOrder(Files.readString(file("homes.yml")), "player_name: Steve", "name: my base", "world: world_nether", "x: 1.5", "y: 70.0", "z: -3.0", "name: Home 2");
    }

    @Test void homeCountsDownThenTeleports() throws Exception {
        String out = run("join Steve\nSteve move world 10 64 5\nSteve /sethome\nSteve move world 0 64 0\nSteve /home 1\nwait 0.5\nSteve move world 0.4 64 0\n"
                + "Steve chat counting\nwait 4.7\nSteve /home 1\n");
        // Moving 0.4 blocks and chatting keep the countdown going; 0.5 s plus 4.7 s is 104 ticks,
        // past the 100 ticks of a 5-second delay.
        assertInOrder(out, "§eTeleporting in 5...", "sound BLOCK_NOTE_BLOCK_PLING", "<Steve> counting", "Teleporting in 1...", "teleported to world 10.0 64.0 5.0",
                "§aYou arrived home.", "sound ENTITY_ENDERMAN_TELEPORT", "§cWait ");
    }

    @Test void homeFindsANameBeforeASlot() throws Exception {
        // Even a zero delay waits one tick on this server, hence wait 0.1 (2 ticks) after each
        // /home.
        replace("config.yml", "delay: 5", "delay: 0");
        String out = run("join Steve\nop Steve\nSteve move world 1 64 0\nSteve /sethome 2\nSteve move world 2 64 0\nSteve /sethome My Base\n"
                + "Steve /home 2\nwait 0.1\nSteve /home my BASE\nwait 0.1\nSteve /home 3\nSteve /home nowhere\n");
        // A home named "2" wins over slot 2, and names match regardless of case.
        assertInOrder(out, "world 1.0", "world 2.0", "§cHome not found.", "§cHome not found.");
    }

    @Test void countdownIsCancelledByMovingAndRunsOnce() throws Exception {
        String out = run("join Steve\nSteve /sethome\nSteve /home 1\nSteve /home 1\nwait 0.5\nSteve move world 0.6 64 0\nwait 1\n"
                + "Steve /home 1\nwait 0.5\nSteve move world_nether 0.6 64 0\nwait 1\n");
        assertInOrder(out, "Teleporting", "§cTeleport cancelled: you moved.", "sound ENTITY_VILLAGER_NO", "Teleporting", "you moved.");
        // Each attempt starts one countdown: the repeated /home adds none, and no further step
        // follows either cancel.
        assertEquals(2, count(out, "Teleporting"));
        assertFalse(out.contains("teleported") || out.contains("Wait "));
    }

    @Test void menu() throws Exception {
        String out = run("join Steve\nSteve /sethome base\nSteve /home\n");
        assertInOrder(out, "[Steve] opens \"§8HOMES\"", "  11 YELLOW_BED \"§e§lBASE\" §7Left-Click: §fTeleport | §7Right-Click: §fRename",
                "  12 LIGHT_GRAY_BED \"§7§lEMPTY SLOT\"", "  20 YELLOW_DYE", "  21 LIGHT_GRAY_DYE", "  35 SUNFLOWER");
        // Each non-empty slot prints as a line indented by two spaces, so this counts the menu's
        // items.
        assertEquals(11, count(out, "\n  "));
    }

    @Test void menuClicks() throws Exception {
        String out = run("join Steve\nSteve /sethome\nSteve move world 3 64 0\nSteve /sethome\nSteve /home\nSteve click 21\nSteve click 35\nSteve click 14\n"
                + "Steve /home\nSteve click 12\nwait 5.1\nSteve /home\nSteve click 11\n");
        // Click 21 empties home 2 and reopens the menu. Later clicks set home 2 again at x=3,
        // which bed 12 then reaches, and home 1 straight after meets the cooldown.
        assertInOrder(out, "opens", "opens", "  12 LIGHT_GRAY_BED", "sound BLOCK_NOTE_BLOCK_BASS", "closes the menu", "slot 2.",
                "closes the menu", "Teleporting", "world 3.0", "§cWait ");
    }

    @Test void renameByChat() throws Exception {
        String out = run("join Steve\njoin Alex\nSteve /sethome\nSteve /home\nSteve click 11 right\nSteve chat Secret Base\nwait 0.05\n"
                + "Steve click 11 right\nSteve chat CaNcEl\nwait 0.05\nSteve chat hello\n");
        // The typed name is consumed rather than broadcast, and wait 0.05 (1 tick) lets the rename
        // finish; "cancel", in any letter case, abandons the second prompt.
        assertInOrder(out, "closes the menu", "§eType the new name", "§aHome renamed to Secret Base.", "sound ENTITY_PLAYER_LEVELUP",
                "11 YELLOW_BED \"§e§lSECRET BASE\"", "closes the menu", "11 YELLOW_BED \"§e§lSECRET BASE\"", "[Alex] <Steve> hello");
        assertEquals(1, count(out, "renamed"));
        assertFalse(out.contains("<Steve> Secret") || out.contains("<Steve> CaNcEl"));
    }

    @Test void adminhome() throws Exception {
        String out = run("join Steve\nSteve move world 5 64 5\nSteve /sethome\nSteve /sethome\nSteve quit\njoin Alex\nop Alex\n"
                + "Alex /adminhome Steve\nAlex click 21\nAlex click 11\nwait 5.1\n");
        assertInOrder(out, "[Alex] opens \"§8Admin: Steve\"", "12 YELLOW_BED", "opens", "12 LIGHT_GRAY_BED", "sound BLOCK_NOTE_BLOCK_BASS", "[Alex] teleported to world 5.0");
    }

    @Test void adminRules() throws Exception {
        String out = run("join Steve\nSteve /sethome\nSteve /adminhome Steve\nSteve /QuaterelFruitHomes\nSteve /home reload\njoin Alex\nop Alex\nAlex /adminhome\n"
                + "Alex /adminhome Steve\nAlex click 12\nAlex click 11 right\nwait 5.1\nAlex /adminhome Steve\nAlex click 11\nwait 0.1\n");
        assertEquals(3, count(out, "§cYou do not have permission."));
        assertInOrder(out, "[Alex] §e§lHOMES §8┃ §cUsage: /adminhome <player>", "[Alex] teleported", "[Alex] §e§lHOMES §8┃ §eTeleporting");
        // In an admin menu an empty bed sets nothing, a right-click teleports instead of renaming,
        // and no cooldown applies.
        assertFalse(out.contains("Type the new name") || out.contains("Wait ") || out.contains("slot 2."));
    }

    @Test void reload() throws Exception {
        String out = run("join Steve\nop Steve\nSteve /sethome base\n",
                () -> { replace("homes.yml", "name: base", "name: camp"); replace("config.yml", "&e&lHOMES &8┃ ", "&b[H] "); },
                "console /QuaterelFruitHomes\nSteve /home reload\nSteve /home\n");
        assertInOrder(out, "[console] §b[H] §aConfiguration reloaded.", "[Steve] §b[H] §aConfiguration reloaded.", "11 YELLOW_BED \"§e§lCAMP\"");
    }

    @Test void quitAndDamage() throws Exception {
        String out = run("join Steve\njoin Alex\nSteve /sethome\nSteve /home 1\nSteve damage\nwait 5.1\nSteve /home 1\nSteve quit\nwait 1.2\n"
                + "join Steve\nSteve /home\nSteve click 11 right\nSteve quit\njoin Steve\nSteve chat hi\nSteve /home 1\nwait 5.1\n");
        // Damage and quitting each stop a countdown, and a rename pending at quit is dropped. So
        // only the final /home 1 teleports, and "hi" is plain chat.
        assertInOrder(out, "[Alex] <Steve> hi", "[Steve] teleported");
        assertEquals(1, count(out, "teleported"));
        assertFalse(out.contains("you moved"));
    }

    @Test void homesPersistAcrossARestart() throws Exception {
        // Each run builds a new server on the same folder, so the second run finds the home only
        // through homes.yml.
        run("join Steve\nSteve move world 7 64 7\nSteve /sethome base\n");
        assertTrue(run("join Steve\nSteve /home base\nwait 5.1\n").contains("[Steve] teleported to world 7.0 64.0 7.0"));
    }
}
