// Stand-in for the Bukkit server API: an online player; what it receives goes to the server's output.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player extends HumanEntity {
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Consumer<String> output;
    private final Inventory inventory = new Inventory(null, InventoryType.PLAYER, 36, "Inventory");
    private final InventoryView defaultView;
    private InventoryView openView;
    private ItemStack cursor;
    private World world;
    private boolean online = true;
    private boolean sleeping;

    public Player(String name, boolean op, World world, Consumer<String> output) {
        this.name = name;
        // Como un servidor sin conexión: el mismo nombre da siempre el mismo UUID.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.world = world;
        this.output = output;
        this.defaultView = new InventoryView(new Inventory(null, InventoryType.CRAFTING, 5, "Crafting"), inventory, this);
        this.openView = defaultView;
    }

    /** Prints what the player receives on a channel (null for chat). */
    public void receive(String channel, String text) {
        output.accept("[" + name + (channel == null ? "" : " " + channel) + "] " + text);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Grants every permission to an op and none to anyone else, ignoring the name; Bukkit checks
     * the named permission and its defaults.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        receive(null, message);
    }

    /**
     * Fade-in, stay and fade-out times are ignored; the title and subtitle are only printed.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title", title + " | " + subtitle);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Opening over another view closes that one first, with its close event. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this.inventory, this);
        return openView;
    }

    public void closeInventory() {
        if (openView != defaultView) {
            InventoryView closing = openView;
            openView = defaultView;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    /**
     * Null until set here, whereas Bukkit gives an empty air stack rather than null.
     */
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    public void updateInventory() {
        // Nada que enviar: el stand-in no tiene cliente.
    }

    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            receive(position == ChatMessageType.ACTION_BAR ? "actionbar" : null, BaseComponent.toLegacyText(components));
        }
    }
}
