/*
 * Drives TradeExecutor.execute() against the stub venue and the database. It checks that signals
 * open, flip and close trades, and that trades the venue closed are reconciled, both on the venue
 * and in the trades table. Each test seeds signals and market rows, calls execute(), and reads the
 * resulting rows and activity events, with prices starting at 60,000.
 */
package kairos.trading.execute;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import kairos.VenueTest;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.client.lnmarkets.RunningTrade;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TradeCycleTest extends VenueTest {

    @Autowired
    TradeExecutor executor;
    @Autowired
    LnMarketsClient venue;

    private boolean running(long tradeId) {
        // Matches the ledger row to the venue by its stored lnm_order_id, so a trade the venue
        // closed no longer appears.
        Object orderId = trade(tradeId).get("lnm_order_id");
        return venue.running().stream().map(RunningTrade::id).anyMatch(orderId::equals);
    }

    private void downtrend(double fundingRate) {
        // A momentum score of -0.3 with the 30-day average at 65000, above the 60,000 price, is
        // the downtrend the short cases rely on; the funding rate is the caller's.
        db.update("INSERT INTO btc_technical_sentiment (date, ma_30d, momentum_score) VALUES (current_date, 65000, -0.3)");
        db.update("INSERT INTO btc_funding_rates (rate) VALUES (?)", fundingRate);
    }

    @Test
    void aLongSignalOpensALongOnTheVenueAndInTheLedger() {
        long signal = signal("long", 0.5, 0.6);
        executor.execute();

        // The long's stop and target sit 2% below and 6% above 60,000: 58800.00 and 63600.00.
        assertThat(trade(1)).containsEntry("kind", "composite").containsEntry("side", "long")
                .containsEntry("status", "open").containsEntry("signal_id", signal)
                .containsEntry("quantity_usd", new BigDecimal("55"))
                .containsEntry("stop_loss", new BigDecimal("58800.00"))
                .containsEntry("take_profit", new BigDecimal("63600.00"));
        assertThat(running(1)).isTrue();
        assertThat(db.queryForObject("SELECT acted_on FROM trade_signals WHERE id = ?", Boolean.class, signal)).isTrue();
        assertThat(events()).containsExactly("guard.evaluated", "trade.opened");
    }

    @Test
    void aShortSignalOpensOnlyWithConvictionADowntrendAndFavourableFunding() {
        signal("short", 0.5, -0.3);
        executor.execute();
        assertThat(detail("trade.short_declined", "reason")).isEqualTo("conviction");

        // No new signal is inserted before the later calls, so this -0.8 short is evaluated again
        // each time. It fails first on regime, then on the negative funding rate.
        signal("short", 0.5, -0.8);
        executor.execute();
        assertThat(detail("trade.short_declined", "reason")).isEqualTo("regime");

        downtrend(-0.001);
        executor.execute();
        assertThat(detail("trade.short_declined", "reason")).isEqualTo("funding");
        assertThat(trades.count()).isZero();

        // The future timestamp makes this the newest funding row, ahead of the -0.001 one. The
        // short then opens with its stop 2% above and its target 4% below 60,000.
        db.update("INSERT INTO btc_funding_rates (rate, recorded_at) VALUES (0.0001, now() + interval '1 second')");
        executor.execute();
        assertThat(trade(1)).containsEntry("side", "short").containsEntry("quantity_usd", new BigDecimal("30"))
                .containsEntry("stop_loss", new BigDecimal("61200.00"))
                .containsEntry("take_profit", new BigDecimal("57600.00"));
        assertThat(running(1)).isTrue();
    }

    @Test
    void vetoedEntriesPlaceNoOrder() {
        int before = venue.running().size();
        signal("long", 0.5, 0.6);
        // An RSI of 80 on today's row is expected to trip the daily band. The row is deleted
        // before the mempool case so that only the mempool gate fires.
        db.update("INSERT INTO btc_technical_sentiment (date, rsi_14d) VALUES (current_date, 80)");
        executor.execute();
        db.update("DELETE FROM btc_technical_sentiment");
        db.update("INSERT INTO btc_mempool_snapshots (context_label, size_vmb, fee_next_block) VALUES ('demand_surge', 150, 40)");
        executor.execute();

        assertThat(events()).containsExactly("trade.veto.rsi", "trade.veto.mempool");
        assertThat(detail("trade.veto.rsi", "horizon")).isEqualTo("daily");
        assertThat(venue.running()).hasSize(before);
        assertThat(trades.count()).isZero();
    }

    @Test
    void anOppositeSignalFlipsAndAFadingSignalCloses() {
        signal("long", 0.5, 0.6);
        executor.execute();
        // Positive funding and the downtrend let the opposite short signal close the open long
        // with reason flip and open a short in its place.
        downtrend(0.0001);
        signal("short", 0.5, -0.8);
        executor.execute();

        assertThat(trade(1)).containsEntry("status", "closed").containsEntry("close_reason", "flip");
        assertThat(trade(2)).containsEntry("side", "short").containsEntry("status", "open");
        assertThat(running(1)).isFalse();
        assertThat(detail("trade.opened", "flip")).isEqualTo("true");

        // A weak short of -0.1 is expected to close the short with reason signal rather than flip
        // it.
        signal("short", 0.5, -0.1);
        executor.execute();
        assertThat(trade(2)).containsEntry("status", "closed").containsEntry("close_reason", "signal");
        assertThat(running(2)).isFalse();
    }

    @Test
    void tradesTheVenueClosedAtTheirStopOrTargetAreReconciled() {
        signal("long", 0.5, 0.6);
        executor.execute();
        // 58,700 is below the long's 58800 stop, so the stub closes it, and the next execute()
        // records stop_loss with that exit price.
        price(58_700);
        executor.execute();
        assertThat(trade(1)).containsEntry("status", "closed").containsEntry("close_reason", "stop_loss")
                .containsEntry("exit_price", new BigDecimal("58700.0"));

        // the same signal opened a new long at 58700 with its target at 62222.00
        price(62_300);
        executor.execute();
        assertThat(trade(2)).containsEntry("status", "closed").containsEntry("close_reason", "take_profit");
        assertThat((Long) trade(2).get("pnl_sats")).isPositive();
    }
}
