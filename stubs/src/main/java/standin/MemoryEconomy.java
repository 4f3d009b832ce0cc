// Stand-in for an economy plug-in: one balance per player, kept in memory.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Balances per player id start at 0; deposits always succeed, and withdrawing more than the
 * balance fails, changing nothing.
 */
public class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        setBalance(player, getBalance(player) + amount);
        return new EconomyResponse(true);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (!has(player, amount)) {
            return new EconomyResponse(false);
        }
        setBalance(player, getBalance(player) - amount);
        return new EconomyResponse(true);
    }
}
