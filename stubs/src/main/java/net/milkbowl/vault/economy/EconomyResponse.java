// Stand-in for the economy plug-in's API: the answer to a deposit or a withdrawal.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    private final boolean success;

    public EconomyResponse(boolean success) {
        this.success = success;
    }

    /**
     * True when the money moved.
     */
    public boolean transactionSuccess() {
        return success;
    }
}
