/*
 * Checks the scalp legs and sizing helpers as plain functions, with no database or venue. It runs
 * Wilder RSI, SMA-seeded EMA and MACD on small series that can be checked by hand. It then calls
 * each leg's decide() with no position, an open long or an open short. ScalpTickTest reuses
 * closes() to feed the same price shapes through a full tick.
 */
package kairos.trading.scalp;

import static kairos.trading.execute.Direction.LONG;
import static kairos.trading.execute.Direction.SHORT;
import static kairos.trading.scalp.ScalpStrategy.Action.ENTER_LONG;
import static kairos.trading.scalp.ScalpStrategy.Action.ENTER_SHORT;
import static kairos.trading.scalp.ScalpStrategy.Action.EXIT;
import static kairos.trading.scalp.ScalpStrategy.Action.HOLD;
import static kairos.trading.scalp.ScalpStrategy.Action.NONE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kairos.config.MacdScalpConfig;
import kairos.config.RsiScalpConfig;
import kairos.config.ScalpConfig;
import kairos.trading.size.PositionSizer;

import org.junit.jupiter.api.Test;

class ScalpLegsTest {

    static final ScalpConfig CFG = config(false);

    /**
     * Calls differ only in the MACD zero-filter flag, so config(true) isolates that filter's
     * effect on a cross.
     */
    static ScalpConfig config(boolean zeroFilter) {
        return new ScalpConfig(new RsiScalpConfig(true, 14, 30, 70, 50, 10_000, 5, 0.005, 0.01, 1),
                new MacdScalpConfig(true, 12, 26, 9, zeroFilter, 10_000, 5, 0.005, 0.01, 1));
    }

    /** {@code n} closes from {@code start} moving {@code step} each, then one {@code last} move. */
    static List<BigDecimal> closes(int n, double start, double step, double last) {
        List<BigDecimal> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(BigDecimal.valueOf(start + i * step));
        }
        // Returns n + 1 closes. For example, closes(69, 60_000, -10, 300) falls to 59 320 and then
        // jumps to 59 620.
        out.add(BigDecimal.valueOf(start + (n - 1) * step + last));
        return out;
    }

    private static List<BigDecimal> of(double... v) {
        return java.util.Arrays.stream(v).mapToObj(BigDecimal::valueOf).toList();
    }

    @Test
    void wilderRsiSmoothsRecursivelyAndNeedsPeriodPlusOneCloses() {
        // The changes are +2, -1, +2. The seed averages are gain 1 and loss 0.5, and the third
        // change smooths them to 1.5 and 0.25, so RS is 6.
        assertThat(RsiScalpStrategy.wilderRsi(of(10, 12, 11, 13), 2)).isCloseTo(100 - 100 / 7.0, within(1e-9));
        assertThat(RsiScalpStrategy.wilderRsi(of(10, 11, 10), 2)).isCloseTo(50.0, within(1e-9));
        // With no losses the result is exactly 100, even with no gains either.
        assertThat(RsiScalpStrategy.wilderRsi(of(10, 10, 10), 2)).isEqualTo(100.0);
        // Two closes are fewer than period + 1, so the result is null.
        assertThat(RsiScalpStrategy.wilderRsi(of(10, 12), 2)).isNull();
    }

    @Test
    void rsiLegEntersOnExtremesAndExitsOnReversion() {
        RsiScalpStrategy leg = new RsiScalpStrategy();
        List<BigDecimal> falling = closes(42, 60_000, -10, -10);
        List<BigDecimal> rising = closes(42, 60_000, 10, 10);
        // A steady fall has no gains, so RSI is 0, and the decision carries that value; the steady
        // rise gives 100.
        assertThat(leg.decide(falling, null, CFG)).isEqualTo(new ScalpStrategy.Decision(ENTER_LONG, 0.0));
        assertThat(leg.decide(rising, null, CFG).action()).isEqualTo(ENTER_SHORT);
        // A long exits on high RSI and a short on low RSI; a short under high RSI is held.
        assertThat(leg.decide(rising, LONG, CFG).action()).isEqualTo(EXIT);
        assertThat(leg.decide(rising, SHORT, CFG).action()).isEqualTo(HOLD);
        assertThat(leg.decide(falling, SHORT, CFG).action()).isEqualTo(EXIT);
        // Too few closes for an RSI keep the open position, with a null value.
        assertThat(leg.decide(of(1, 2, 3), LONG, CFG)).isEqualTo(new ScalpStrategy.Decision(HOLD, null));
        assertThat(leg.lookback(CFG)).isEqualTo(42);
    }

    @Test
    void emaIsSeededWithTheSmaAndMacdKeepsOnlySeededPoints() {
        // Period 2 gives the multiplier 2/3. Index 1 is the seed (1 + 2) / 2 = 1.5, then 1.5 + 2/3
        // × 1.5 = 2.5 and 2.5 + 2/3 × 1.5 = 3.5.
        double[] ema = MacdScalpStrategy.ema(new double[] {1, 2, 3, 4}, 2);
        assertThat(ema[0]).isNaN();
        assertThat(ema[1]).isEqualTo(1.5);
        assertThat(ema[2]).isCloseTo(2.5, within(1e-12));
        assertThat(ema[3]).isCloseTo(3.5, within(1e-12));
        // With 26 and 9 as the slow and signal periods, the signal first exists at index 25 + 8 =
        // 33. So 36 closes leave three points, and 35 closes give null.
        assertThat(MacdScalpStrategy.macdSeries(closes(35, 100, 1, 1), 12, 26, 9)[0]).hasSize(3);
        assertThat(MacdScalpStrategy.macdSeries(closes(34, 100, 1, 1), 12, 26, 9)).isNull();
    }

    @Test
    void macdLegEntersOnACrossAndExitsOnTheOppositeCross() {
        MacdScalpStrategy leg = new MacdScalpStrategy();
        // The jump on the last close makes the final bar the cross; crossDown mirrors it.
        List<BigDecimal> crossUp = closes(69, 60_000, -10, 300);
        List<BigDecimal> crossDown = closes(69, 60_000, 10, -300);
        ScalpStrategy.Decision up = leg.decide(crossUp, null, CFG);
        assertThat(up.action()).isEqualTo(ENTER_LONG);
        assertThat(up.value()).isPositive();
        assertThat(leg.decide(crossDown, null, CFG).action()).isEqualTo(ENTER_SHORT);
        // After the long fall MACD is still below zero, so the zero filter blocks the same
        // cross-up.
        assertThat(leg.decide(crossUp, null, config(true)).action()).isEqualTo(NONE);
        assertThat(leg.decide(crossUp, SHORT, CFG).action()).isEqualTo(EXIT);
        assertThat(leg.decide(crossUp, LONG, CFG).action()).isEqualTo(HOLD);
        assertThat(leg.decide(closes(69, 60_000, -10, -10), null, CFG).action()).isEqualTo(NONE);
        assertThat(leg.lookback(CFG)).isEqualTo(70);
    }

    @Test
    void sizingClampsConfidenceAndRoundsScalpNotionalsHalfUpToAtLeastOneDollar() {
        PositionSizer sizer = new PositionSizer();
        // Confidence is clamped to 0..1 and then interpolated: 10 + 0.5 × (100 − 10) = 55.
        assertThat(sizer.size(0.5, 10, 100)).isEqualTo(55);
        assertThat(sizer.size(1.5, 100, 500)).isEqualTo(500);
        assertThat(sizer.size(-1, 100, 500)).isEqualTo(100);
        // The results fit first × second / 1e8 × price. 12 500 × 1 gives 7.5, which rounds half up
        // to 8; 1 × 1 gives 0.0006, which is raised to one dollar.
        assertThat(ScalpExecutor.quantityUsd(10_000, 10, new BigDecimal("60000"))).isEqualTo(60);
        assertThat(ScalpExecutor.quantityUsd(12_500, 1, new BigDecimal("60000"))).isEqualTo(8);
        assertThat(ScalpExecutor.quantityUsd(1, 1, new BigDecimal("60000"))).isEqualTo(1);
    }
}
