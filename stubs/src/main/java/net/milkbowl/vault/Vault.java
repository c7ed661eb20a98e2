// Stand-in for the Vault plugin with an economy provider: it keeps each player's balance in memory.
package net.milkbowl.vault;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.craftbukkit.v1_7_R4.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds balances itself, unlike Vault, which only hands deposits to a separate economy plugin.
 */
public class Vault extends JavaPlugin implements Economy {
    private final Map<String, Double> balances = new ConcurrentHashMap<String, Double>();

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balances.merge(player.getName(), amount, Double::sum);
        ((CraftServer) getServer()).print("[economy] " + player.getName() + " +" + amount + ", balance " + balance);
        return new EconomyResponse(amount, balance);
    }
}
