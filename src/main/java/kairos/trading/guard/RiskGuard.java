package kairos.trading.guard;

import org.springframework.stereotype.Component;

/**
 * Deterministic pre-trade checks. Every check must PASS. The first failing
 * check short-circuits and is named so it can be logged.
 *
 * <p>Checks, in order:
 * <ol>
 *   <li>kill_switch — trading must be enabled</li>
 *   <li>min_reserve — balance must clear the minimum reserve</li>
 *   <li>max_positions — open positions must be below the cap</li>
 *   <li>max_size — intended size must be within the per-position cap</li>
 *   <li>leverage_ceiling — leverage must be at or below the ceiling</li>
 *   <li>stop_loss_present — a stop loss must be present</li>
 * </ol>
 */
@Component
public class RiskGuard {

    /**
     * The order matters because only the first failure is reported. A trade failing both the kill
     * switch and the size cap shows as kill_switch.
     */
    public GuardResult evaluate(GuardInputs in) {
        // 1. kill switch
        if (!in.tradingEnabled()) {
            return GuardResult.fail("kill_switch", "trading is disabled");
        }
        // 2. minimum reserve
        if (in.balanceSats() < in.minReserveSats()) {
            return GuardResult.fail("min_reserve",
                    "balance " + in.balanceSats() + " < reserve " + in.minReserveSats());
        }
        // 3. max concurrent positions
        if (in.openPositions() >= in.maxOpenPositions()) {
            return GuardResult.fail("max_positions",
                    "open " + in.openPositions() + " >= max " + in.maxOpenPositions());
        }
        // 4. max position size
        if (in.intendedSizeUsd() > in.maxPositionUsd()) {
            return GuardResult.fail("max_size",
                    "size " + in.intendedSizeUsd() + " > max " + in.maxPositionUsd());
        }
        // 5. leverage ceiling
        if (in.leverage() > in.leverageCeiling()) {
            return GuardResult.fail("leverage_ceiling",
                    "leverage " + in.leverage() + " > ceiling " + in.leverageCeiling());
        }
        // 6. stop loss present
        if (in.stopLoss() == null) {
            return GuardResult.fail("stop_loss_present", "no stop loss");
        }
        return GuardResult.pass();
    }
}
