/*
 * Decides whether an entry direction is blocked by RSI readings, checking the daily, weekly and
 * monthly horizons in that order and reporting the first one that meets its band. Daily readings
 * use their own bands, while weekly and monthly share the longer bands. Band comparisons are
 * inclusive, and a missing reading never causes a veto.
 */
package kairos.trading.guard;

import kairos.config.RsiConfig;
import kairos.trading.execute.Direction;
import kairos.trading.execute.RsiReader;

import org.springframework.stereotype.Component;

/**
 * Vetoes an entry contradicting the RSI state on the daily, weekly or monthly
 * horizon:
 *   - LONG into overbought  daily / weekly|monthly bands
 *   - SHORT into oversold   symmetric bands
 *
 * {@code null} direction / rsi / disabled cfg ⇒ fail-open (clear).
 */
@Component
public class RsiVetoGuard {

    /**
     * horizon, band and rsi are set only on a veto and record which reading tripped which
     * threshold.
     */
    public record VetoResult(boolean vetoed, String horizon, Integer band, Double rsi) {
        public static VetoResult clear() {
            return new VetoResult(false, null, null, null);
        }

        public static VetoResult vetoed(String horizon, int band, Double rsi) {
            return new VetoResult(true, horizon, band, rsi);
        }
    }

    public VetoResult evaluate(Direction dir, RsiReader.Rsi rsi, RsiConfig cfg) {
        if (cfg == null || !Boolean.TRUE.equals(cfg.vetoEnabled()) || rsi == null || dir == null) {
            return VetoResult.clear();
        }
        // For example, a LONG with daily 75, weekly 80 and dailyOverbought 70 returns a veto for
        // daily with band 70 and rsi 75, and weekly is never examined.
        if (dir == Direction.LONG) {
            if (atOrAbove(rsi.daily(),   cfg.dailyOverbought()))
                return VetoResult.vetoed("daily",   cfg.dailyOverbought(),   rsi.daily());
            if (atOrAbove(rsi.weekly(),  cfg.longerOverbought()))
                return VetoResult.vetoed("weekly",  cfg.longerOverbought(),  rsi.weekly());
            if (atOrAbove(rsi.monthly(), cfg.longerOverbought()))
                return VetoResult.vetoed("monthly", cfg.longerOverbought(),  rsi.monthly());
        } else if (dir == Direction.SHORT) {
            // SHORT mirrors the LONG branch, using at-or-below comparisons against the oversold
            // bands.
            if (atOrBelow(rsi.daily(),   cfg.dailyOversold()))
                return VetoResult.vetoed("daily",   cfg.dailyOversold(),   rsi.daily());
            if (atOrBelow(rsi.weekly(),  cfg.longerOversold()))
                return VetoResult.vetoed("weekly",  cfg.longerOversold(),  rsi.weekly());
            if (atOrBelow(rsi.monthly(), cfg.longerOversold()))
                return VetoResult.vetoed("monthly", cfg.longerOversold(),  rsi.monthly());
        }
        // Reached when no reading meets its band, or when the direction is neither LONG nor SHORT.
        return VetoResult.clear();
    }

    /**
     * A null reading is always false, and the bound is inclusive, so a reading of 70.0 against
     * band 70 counts.
     */
    private static boolean atOrAbove(Double v, int band) { return v != null && v >= band; }
    private static boolean atOrBelow(Double v, int band) { return v != null && v <= band; }
}
