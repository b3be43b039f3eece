/*
 * Runs scalp ticks end to end over rows inserted into the database and the venue. The RSI leg
 * opens and signal-closes a trade while the regime is ranging and is vetoed once it is trending.
 * The MACD leg then opens a trade, which the venue closes and the next tick reconciles.
 */
package kairos.trading.scalp;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;

import kairos.VenueTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ScalpTickTest extends VenueTest {

    @Autowired
    ScalpExecutor scalp;

    private void market(String regime, List<BigDecimal> closes) {
        // clock_timestamp() advances within a transaction, unlike now(), so each snapshot gets a
        // later time and the closes keep their order.
        db.update("INSERT INTO btc_intraday_adx (bar_time, regime) VALUES (clock_timestamp(), ?)", regime);
        for (BigDecimal close : closes) {
            db.update("INSERT INTO btc_price_snapshots (price_usd, recorded_at) VALUES (?, clock_timestamp())", close);
        }
    }

    @Test
    void legsEnterAndExitOnTheirIndicatorsWithinTheirRegimeAndVenueClosesAreReconciled() {
        market("ranging", ScalpLegsTest.closes(69, 60_000, -10, -10));
        scalp.tick();
        assertThat(trade(1)).containsEntry("kind", "scalp_rsi").containsEntry("side", "long")
                .containsEntry("quantity_usd", new BigDecimal("30"))
                .containsEntry("stop_loss", new BigDecimal("59700.00")).containsEntry("status", "open");

        // These 42 rising closes match the RSI lookback and push RSI to 100, exiting the long.
        market("ranging", ScalpLegsTest.closes(41, 59_400, 10, 10));
        scalp.tick();
        assertThat(trade(1)).containsEntry("status", "closed").containsEntry("close_reason", "signal");

        // The same fall that opened trade 1 is vetoed here, so no second trade opens.
        market("trending", ScalpLegsTest.closes(69, 60_000, -10, -10));
        scalp.tick();
        assertThat(detail("scalp.veto.regime", "kind")).isEqualTo("scalp_rsi");
        assertThat(trades.count()).isOne();

        market("trending", ScalpLegsTest.closes(69, 60_000, -10, 300));
        scalp.tick();
        assertThat(trade(2)).containsEntry("kind", "scalp_macd").containsEntry("side", "long");

        // The venue itself closes trade 2. The tick copies its exit price in the venue's 59600.0
        // form.
        price(59_600);
        scalp.tick();
        assertThat(trade(2)).containsEntry("status", "closed").containsEntry("close_reason", "venue")
                .containsEntry("exit_price", new BigDecimal("59600.0"));
        assertThat(detail("scalp.reconciled", "kind")).isEqualTo("scalp_macd");
    }
}
