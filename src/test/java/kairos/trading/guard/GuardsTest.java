/*
 * Unit checks of four gates with no Spring context: RiskGuard's ordered checks, the RSI veto
 * bands, the mempool gate and the ADX regime gate. Each case builds the inputs directly. It then
 * asserts either the exact result record or just its vetoed flag or one field.
 */
package kairos.trading.guard;

import static kairos.trading.execute.Direction.LONG;
import static kairos.trading.execute.Direction.SHORT;
import static kairos.trading.scalp.ScalpStrategy.Action.ENTER_LONG;
import static kairos.trading.scalp.ScalpStrategy.Action.ENTER_SHORT;
import static kairos.trading.scalp.ScalpStrategy.Action.EXIT;
import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import kairos.config.AdxConfig;
import kairos.config.MempoolConfig;
import kairos.config.RsiConfig;
import kairos.trading.execute.MempoolReader.Mempool;
import kairos.trading.execute.RsiReader.Rsi;

import org.junit.jupiter.api.Test;

class GuardsTest {

    /**
     * Holds the other GuardInputs arguments fixed, so each call varies only enabled, balance, open
     * count, size, leverage and stop.
     */
    private static String failed(boolean enabled, long balance, int open, int size, int leverage,
                                 BigDecimal stop) {
        return new RiskGuard().evaluate(new GuardInputs(enabled, balance, 10_000, open, 2, size, 100,
                leverage, 5, stop)).failedCheck();
    }

    @Test
    void riskGuardNamesTheFirstFailingCheckInOrder() {
        BigDecimal stop = BigDecimal.ONE;
        assertThat(new RiskGuard().evaluate(new GuardInputs(true, 10_000, 10_000, 1, 2, 100, 100, 5, 5, stop)))
                .isEqualTo(new GuardResult(true, null, "all guards passed"));
        // Each line repairs only the check the previous line failed, which shows the order: kill
        // switch, reserve, positions, size, leverage, stop. A balance of 10,000, a size of 100 and
        // a leverage of 5 pass, but an open count of 2 already fails.
        assertThat(failed(false, 0, 2, 101, 6, null)).isEqualTo("kill_switch");
        assertThat(failed(true, 9_999, 2, 101, 6, null)).isEqualTo("min_reserve");
        assertThat(failed(true, 10_000, 2, 101, 6, null)).isEqualTo("max_positions");
        assertThat(failed(true, 10_000, 1, 101, 6, null)).isEqualTo("max_size");
        assertThat(failed(true, 10_000, 1, 100, 6, null)).isEqualTo("leverage_ceiling");
        assertThat(failed(true, 10_000, 1, 100, 5, null)).isEqualTo("stop_loss_present");
    }

    @Test
    void rsiVetoBlocksEntriesIntoTheInclusiveBandsDailyFirst() {
        RsiVetoGuard guard = new RsiVetoGuard();
        // Bands here are 75 / 25 for the daily reading and 80 / 20 for the weekly and monthly
        // ones.
        RsiConfig on = new RsiConfig(true, 75, 25, 80, 20);
        // A long at exactly 75 daily is vetoed on the daily horizon even though the weekly 90 also
        // breaches, so the daily reading is checked first.
        assertThat(guard.evaluate(LONG, new Rsi(75.0, 90.0, null), on))
                .isEqualTo(RsiVetoGuard.VetoResult.vetoed("daily", 75, 75.0));
        assertThat(guard.evaluate(LONG, new Rsi(74.9, 80.0, null), on).horizon()).isEqualTo("weekly");
        assertThat(guard.evaluate(LONG, new Rsi(null, null, 85.0), on).horizon()).isEqualTo("monthly");
        assertThat(guard.evaluate(SHORT, new Rsi(25.0, null, null), on).band()).isEqualTo(25);
        assertThat(guard.evaluate(SHORT, new Rsi(30.0, 20.0, null), on).horizon()).isEqualTo("weekly");
        // Longs are blocked only by overbought readings and shorts only by oversold ones. A null
        // vetoEnabled counts as off, and a missing reading never vetoes.
        assertThat(guard.evaluate(SHORT, new Rsi(90.0, 90.0, 90.0), on).vetoed()).isFalse();
        assertThat(guard.evaluate(LONG, new Rsi(20.0, 10.0, 10.0), on).vetoed()).isFalse();
        assertThat(guard.evaluate(LONG, new Rsi(99.0, 99.0, 99.0), new RsiConfig(null, 75, 25, 80, 20)))
                .isEqualTo(RsiVetoGuard.VetoResult.clear());
        assertThat(guard.evaluate(LONG, null, on).vetoed()).isFalse();
    }

    @Test
    void mempoolGateVetoesOnlyLongsIntoADemandSurge() {
        MempoolGate gate = new MempoolGate();
        MempoolConfig on = new MempoolConfig(true);
        Mempool surge = new Mempool("demand_surge", "high", 180.5, 60);
        // Only a long in a demand_surge snapshot is vetoed; the result carries the label, size and
        // fee from that snapshot.
        assertThat(gate.evaluate(LONG, surge, on))
                .isEqualTo(MempoolGate.VetoResult.vetoed("demand_surge", 180.5, 60));
        assertThat(gate.evaluate(SHORT, surge, on).vetoed()).isFalse();
        assertThat(gate.evaluate(LONG, new Mempool("quiet", "low", 2.0, 1), on).vetoed()).isFalse();
        assertThat(gate.evaluate(LONG, surge, new MempoolConfig(false)).vetoed()).isFalse();
        assertThat(gate.evaluate(LONG, null, on).vetoed()).isFalse();
    }

    @Test
    void adxGateKeepsMacdToTrendsAndRsiToRangesOnEntriesOnly() {
        AdxRegimeGate gate = new AdxRegimeGate();
        AdxConfig on = new AdxConfig(true, 6);
        // MACD entries are vetoed in a ranging market and RSI entries in a trending one. Exits, an
        // unknown regime, a disabled gate and other strategy names all pass.
        assertThat(gate.evaluate("scalp_macd", ENTER_LONG, "ranging", on))
                .isEqualTo(AdxRegimeGate.VetoResult.vetoed("scalp_macd", "ranging"));
        assertThat(gate.evaluate("scalp_macd", ENTER_SHORT, "trending", on).vetoed()).isFalse();
        assertThat(gate.evaluate("scalp_rsi", ENTER_SHORT, "trending", on).vetoed()).isTrue();
        assertThat(gate.evaluate("scalp_rsi", ENTER_LONG, "ranging", on).vetoed()).isFalse();
        assertThat(gate.evaluate("scalp_rsi", EXIT, "trending", on).vetoed()).isFalse();
        assertThat(gate.evaluate("scalp_rsi", ENTER_LONG, null, on).vetoed()).isFalse();
        assertThat(gate.evaluate("scalp_rsi", ENTER_LONG, "trending", new AdxConfig(false, 6)).vetoed()).isFalse();
        assertThat(gate.evaluate("other", ENTER_LONG, "trending", on).vetoed()).isFalse();
    }
}
