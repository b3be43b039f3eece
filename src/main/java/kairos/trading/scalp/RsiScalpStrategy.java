package kairos.trading.scalp;

import java.math.BigDecimal;
import java.util.List;

import kairos.config.RsiScalpConfig;
import kairos.config.ScalpConfig;
import kairos.trading.execute.Direction;

import org.springframework.stereotype.Component;

/**
 * RSI(period) scalp leg — Wilder smoothing over the recent closes. Entry: RSI below
 * {@code oversold} opens a LONG (the bounce), above {@code overbought} a SHORT (the fade).
 * Exit: RSI has reverted to the {@code exitRsi} level (at or above it for a long, at or below it
 * for a short). The {@code value} reported is the current RSI.
 */
@Component
public class RsiScalpStrategy implements ScalpStrategy {

    @Override public String kind() { return "scalp_rsi"; }
    @Override public boolean enabled(ScalpConfig c) { return Boolean.TRUE.equals(c.rsi().enabled()); }
    /**
     * Period 14 asks for 42 closes, while wilderRsi needs only 15. The rest lets the recursive
     * averages settle.
     */
    @Override public int lookback(ScalpConfig c) { return c.rsi().period() * 3; } // headroom for Wilder smoothing to settle
    @Override
    public ScalpParams params(ScalpConfig c) {
        RsiScalpConfig r = c.rsi();
        return new ScalpParams(r.marginSats(), r.leverage(), r.stopLossPct(), r.takeProfitPct(), r.maxOpenPositions());
    }

    @Override
    public Decision decide(List<BigDecimal> closesOldestFirst, Direction openDir, ScalpConfig c) {
        RsiScalpConfig r = c.rsi();
        Double rsi = wilderRsi(closesOldestFirst, r.period());
        if (rsi == null) {
            // When there are too few closes the leg reports no value, so it never enters and never
            // exits on missing data.
            return new Decision(openDir == null ? Action.NONE : Action.HOLD, null);
        }
        if (openDir == null) {
            // Both thresholds are strict, so RSI exactly at oversold or overbought does not enter.
            // Oversold is tested first.
            if (rsi < r.oversold()) {
                return new Decision(Action.ENTER_LONG, rsi);
            }
            if (rsi > r.overbought()) {
                return new Decision(Action.ENTER_SHORT, rsi);
            }
            return new Decision(Action.NONE, rsi);
        }
        boolean reverted = (openDir == Direction.LONG)
                ? rsi >= r.exitRsi()
                : rsi <= r.exitRsi();
        return new Decision(reverted ? Action.EXIT : Action.HOLD, rsi);
    }

    /**
     * RSI with Wilder smoothing: SMA of gains/losses over the first period, then recursive
     * ({@code (avg*(period-1) + x)/period}). Returns null when there are fewer than period+1 closes.
     */
    static Double wilderRsi(List<BigDecimal> closes, int period) {
        if (closes == null || closes.size() < period + 1) {
            return null;
        }
        double[] c = new double[closes.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = closes.get(i).doubleValue();
        }
        double gain = 0;
        double loss = 0;
        for (int i = 1; i <= period; i++) {
            double d = c[i] - c[i - 1];
            if (d >= 0) {
                gain += d;
            } else {
                loss -= d;
            }
        }
        double avgGain = gain / period;
        double avgLoss = loss / period;
        for (int i = period + 1; i < c.length; i++) {
            double d = c[i] - c[i - 1];
            // Wilder step, for example with period 14: avgGain 1.0 and a new gain of 2 give
            // (1.0*13 + 2)/14 ≈ 1.071.
            avgGain = (avgGain * (period - 1) + (d >= 0 ? d : 0)) / period;
            avgLoss = (avgLoss * (period - 1) + (d < 0 ? -d : 0)) / period;
        }
        // This avoids dividing by zero. Any window with no losses reads 100, including a
        // completely flat one.
        if (avgLoss == 0) {
            return 100.0;
        }
        double rs = avgGain / avgLoss;
        // Example: equal average gain and loss give rs = 1, so RSI = 100 - 100/2 = 50.
        return 100.0 - 100.0 / (1.0 + rs);
    }
}
