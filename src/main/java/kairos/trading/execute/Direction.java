package kairos.trading.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The trade direction lens — side-agnostic position management.
 * <p>
 * Every piece of directional position logic (which way to trade,
 * where the stop sits, when a target is reached, how a trail
 * advances, and which way the price must move for a trade to
 * profit) lives here once, so callers hold a {@code Direction}
 * instead of branching on a side string.
 */
public enum Direction {

    LONG,
    SHORT;

    /** Decimal places of a venue price. */
    private static final int PRICE_SCALE = 2;
    /** Venue price tick: half a USD. */
    private static final BigDecimal PRICE_TICK = BigDecimal.valueOf(0.5);

    /** The side string LN Markets expects on an order: buy / sell. */
    public String venueSide() {
        return this == LONG ? "buy" : "sell";
    }

    /** The persisted {@code trades.side} value: long / short. */
    public String persisted() {
        return this == LONG ? "long" : "short";
    }

    /**
     * Map a persisted trades.side value to its direction. Any SHORT alias
     * ("short", "sell", "s") is SHORT; anything else, including null,
     * reads as LONG.
     */
    public static Direction fromSide(String side) {
        if (side == null) return LONG;
        // Matching is exact and case-sensitive, so "SHORT" or "Sell" read as LONG.
        return switch (side) {
            case "short", "sell", "s" -> SHORT;
            default -> LONG;
        };
    }

    /** The direction a live composite signal calls for. */
    public static Direction fromSignal(TradeSignalView signal) {
        return signal.isShort() ? SHORT : LONG;
    }

    /** Stop-loss price {@code pct} (0.02 = 2%) against the entry. */
    public BigDecimal stopPrice(BigDecimal entry, double pct) {
        // A long's stop sits below entry and a short's above it. For example, entry 60000 with pct
        // 0.02 gives 58800.00 for a long and 61200.00 for a short.
        double factor = this == LONG ? 1.0 - pct : 1.0 + pct;
        return scaled(entry, factor);
    }

    /** Take-profit price {@code rewardPct} (0.06 = 6%) past the entry. */
    public BigDecimal targetPrice(BigDecimal entry, double rewardPct) {
        double factor = this == LONG ? 1.0 + rewardPct : 1.0 - rewardPct;
        return scaled(entry, factor);
    }

    /**
     * Whether {@code exit} reached the stop: at or through it
     * (long: at or below; short: at or above).
     */
    public boolean isStopHit(BigDecimal exit, BigDecimal stopPrice) {
        // A missing price or stop never counts as hit.
        if (exit == null || stopPrice == null) return false;
        return this == LONG
                ? exit.compareTo(stopPrice) <= 0
                : exit.compareTo(stopPrice) >= 0;
    }

    /**
     * Whether {@code exit} reached the take-profit: at or past it
     * (long: at or above; short: at or below).
     */
    public boolean isTargetHit(BigDecimal exit, BigDecimal takeProfit) {
        if (exit == null || takeProfit == null) return false;
        return this == LONG
                ? exit.compareTo(takeProfit) >= 0
                : exit.compareTo(takeProfit) <= 0;
    }

    /** Candidate trailing stop {@code trailPct} (0.01 = 1%) behind the mark. */
    public BigDecimal trailingStop(BigDecimal mark, double trailPct) {
        double factor = this == LONG ? 1.0 - trailPct : 1.0 + trailPct;
        return scaled(mark, factor);
    }

    /** Whether {@code candidate} advances the stop in the trade's favour. */
    public boolean improves(BigDecimal candidate, BigDecimal current) {
        // The comparison is strict, so a candidate equal to the current stop is not an
        // improvement. Both arguments must be non-null because compareTo throws on null.
        return this == LONG
                ? candidate.compareTo(current) > 0
                : candidate.compareTo(current) < 0;
    }

    /**
     * Directional return as a fraction of entry: a long profits when
     * price rises, a short profits when price falls.
     */
    public double profitPct(BigDecimal entry, BigDecimal price) {
        // Entry must be non-zero. With entry 100 and price 95, raw is -0.05, so a long returns
        // -0.05 and a short returns 0.05.
        double raw = price.subtract(entry).doubleValue() / entry.doubleValue();
        return this == LONG ? raw : -raw;
    }

    /** Snap {@code price × factor} to the venue tick. */
    private static BigDecimal scaled(BigDecimal price, double factor) {
        // BigDecimal.valueOf(double) goes through the double's decimal string, so a factor of 0.98
        // multiplies as exactly 0.98.
        BigDecimal scaled = price.multiply(BigDecimal.valueOf(factor));
        // This rounds to the nearest half-dollar tick, with ties going up. For example, 30123.4 /
        // 0.5 = 60246.8, which rounds to 60247, and 60247 × 0.5 gives 30123.50.
        return scaled.divide(PRICE_TICK, 0, RoundingMode.HALF_UP)
                .multiply(PRICE_TICK)
                .setScale(PRICE_SCALE, RoundingMode.HALF_UP);
    }
}
