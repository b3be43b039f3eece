package kairos.trading.scalp;

import java.math.BigDecimal;
import java.util.List;

import kairos.config.MacdScalpConfig;
import kairos.config.ScalpConfig;
import kairos.trading.execute.Direction;

import org.springframework.stereotype.Component;

/**
 * MACD crossover scalp leg. Entry: a cross of the MACD line through its signal line between the last
 * two points — bullish cross (MACD crosses up) for LONG, bearish cross (crosses down) for SHORT,
 * with same-sign (histogram &gt; 0 / &lt; 0) in the entry direction by construction. With zero-line
 * filter, long crosses must be on the positive side (MACD &gt; 0), short crosses on the negative.
 * Exit: the MACD line crosses back the opposite way. The {@code value} reported is the last
 * point's histogram.
 */
@Component
public class MacdScalpStrategy implements ScalpStrategy {

    @Override public String kind() { return "scalp_macd"; }
    @Override public boolean enabled(ScalpConfig c) { return Boolean.TRUE.equals(c.macd().enabled()); }
    @Override public int lookback(ScalpConfig c) {
        // With slow 26 and signal 9 this asks for 70 closes, while macdSeries needs only slow +
        // signal + 1 = 36, so the EMAs get extra history to settle.
        return (c.macd().slowPeriod() + c.macd().signalPeriod()) * 2; // headroom for the EMA warm-up
    }
    @Override
    public ScalpParams params(ScalpConfig c) {
        MacdScalpConfig m = c.macd();
        return new ScalpParams(m.marginSats(), m.leverage(), m.stopLossPct(), m.takeProfitPct(), m.maxOpenPositions());
    }

    @Override
    public Decision decide(List<BigDecimal> closesOldestFirst, Direction openDir, ScalpConfig c) {
        MacdScalpConfig m = c.macd();
        double[][] ms = macdSeries(closesOldestFirst, m.fastPeriod(), m.slowPeriod(), m.signalPeriod());
        if (ms == null) {
            // When there is too little history the leg reports no value and never signals. A flat
            // leg stays NONE and an open one HOLDs, so a short history cannot close a position.
            return new Decision(openDir == null ? Action.NONE : Action.HOLD, null);
        }
        double[] line = ms[0];
        double[] signal = ms[1];
        int n = line.length;
        // n is at least 2 here, because macdSeries returns null when fewer than two fully seeded
        // points remain.
        double prevDiff = line[n - 2] - signal[n - 2];
        double currDiff = line[n - 1] - signal[n - 1];
        double macd = line[n - 1];
        double histogram = currDiff;
        // The previous difference may be exactly 0, so lines that touched and then parted still
        // count as a cross. The strict current bound keeps the two crosses exclusive, and two
        // equal points fire neither.
        boolean crossUp = prevDiff <= 0 && currDiff > 0;
        boolean crossDown = prevDiff >= 0 && currDiff < 0;
        boolean zeroFilter = Boolean.TRUE.equals(m.zeroFilter());

        if (openDir == null) {
            // The zero filter tests the MACD line itself, not the histogram.
            if (crossUp && (!zeroFilter || macd > 0)) {
                return new Decision(Action.ENTER_LONG, histogram);
            }
            if (crossDown && (!zeroFilter || macd < 0)) {
                return new Decision(Action.ENTER_SHORT, histogram);
            }
            return new Decision(Action.NONE, histogram);
        }
        // Open position: exit on an opposite MACD crossover, otherwise hold.
        boolean opposite = (openDir == Direction.LONG) ? crossDown : crossUp;
        // The exit ignores the zero filter, so any opposite cross closes the position.
        return new Decision(opposite ? Action.EXIT : Action.HOLD, histogram);
    }

    /**
     * MACD: fast/slow EMAs over the whole series, the MACD line from index (slow-1) on, and its
     * signal EMA (seeded with an SMA) on the MACD from signal-1 on — truncated to the indices where
     * the signal is fully seeded. Returns {@code {macdLine, signal}} at the same indices, or
     * {@code null} when there are too few closes or fewer than two such indices.
     */
    static double[][] macdSeries(List<BigDecimal> closes, int fast, int slow, int signalPeriod) {
        // At exactly slow + signal + 1 closes the result has 3 points. For example, 36 closes with
        // slow 26 and signal 9 give 11 MACD values, and trimming 8 unseeded ones leaves 3.
        if (closes == null || closes.size() < slow + signalPeriod + 1) {
            return null;
        }
        double[] c = new double[closes.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = closes.get(i).doubleValue();
        }
        // Both EMAs are finite from index slow-1 on only when fast is no larger than slow.
        // Otherwise early MACD values are NaN.
        double[] emaFast = ema(c, fast);
        double[] emaSlow = ema(c, slow);

        // MACD line where the slow EMA is seeded: i >= slow - 1.
        int start = slow - 1;
        double[] macdLine = new double[c.length - start];
        for (int i = start; i < c.length; i++) {
            macdLine[i - start] = emaFast[i] - emaSlow[i];
        }
        // Signal EMA over the MACD line (seeded with an SMA, its first valid value at signal-1).
        double[] signalLine = ema(macdLine, signalPeriod);

        int from = signalPeriod - 1;
        int len = macdLine.length - from;
        if (len < 2) {
            return null;
        }
        double[] line = new double[len];
        double[] sig = new double[len];
        for (int i = 0; i < len; i++) {
            line[i] = macdLine[from + i];
            sig[i] = signalLine[from + i];
        }
        return new double[][] {line, sig};
    }

    /**
     * EMA seeded with the SMA of the first {@code period} values (positions before period-1 are
     * NaN).
     */
    static double[] ema(double[] v, int period) {
        double[] out = new double[v.length];
        // Smoothing factor: period 9 gives 2/10 = 0.2 weight on the newest value.
        double alpha = 2.0 / (period + 1);
        double sma = 0;
        for (int i = 0; i < period && i < v.length; i++) {
            sma += v[i];
        }
        // When v is shorter than period, no index reaches period-1, so every output is NaN and
        // this average is never used.
        sma /= period;
        for (int i = 0; i < v.length; i++) {
            if (i < period - 1) {
                out[i] = Double.NaN;
            } else if (i == period - 1) {
                out[i] = sma;
            } else {
                out[i] = alpha * v[i] + (1 - alpha) * out[i - 1];
            }
        }
        return out;
    }
}
