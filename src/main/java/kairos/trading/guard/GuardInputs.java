package kairos.trading.guard;

import java.math.BigDecimal;

/**
 * The snapshot of facts RiskGuard evaluates. Gathering these is the caller's
 * job; RiskGuard stays pure.
 */
public record GuardInputs(
        boolean tradingEnabled,
        long balanceSats,
        long minReserveSats,
        int openPositions,
        int maxOpenPositions,
        int intendedSizeUsd,
        int maxPositionUsd,
        int leverage,
        int leverageCeiling,
        BigDecimal stopLoss) {
}
