/*
 * Drives one long trade through the trailing-stop updater. A small rise leaves the stop and writes
 * no update row. A larger rise tightens it in the ledger and in trailing_stop_updates. A later
 * fall shows the venue enforces the tightened stop.
 */
package kairos.trading.trail;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import kairos.VenueTest;
import kairos.trading.execute.TradeExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TrailingStopTest extends VenueTest {

    @Autowired
    TradeExecutor executor;
    @Autowired
    TrailingStopUpdater updater;
    @Autowired
    TrailingStopUpdateRepository updates;

    @Test
    void aProfitableTradesStopIsTightenedOnTheVenueAndInTheLedgerAndOneBelowTheTriggerIsLeftAlone() {
        signal("long", 0.5, 0.6);
        executor.execute();
        // At 60 300 the updater only logs trailing.skipped.
        price(60_300);
        updater.updateTrailingStops();
        assertThat(trade(1)).containsEntry("stop_loss", new BigDecimal("58800.00"));
        assertThat(updates.count()).isZero();

        price(61_200);
        updater.updateTrailingStops();
        // 60 588 is 1% below 61 200.
        assertThat(trade(1)).containsEntry("stop_loss", new BigDecimal("60588.00"));
        assertThat(db.queryForMap("SELECT trade_id, old_stop, new_stop FROM trailing_stop_updates"))
                .containsEntry("trade_id", 1L).containsEntry("old_stop", new BigDecimal("58800.00"))
                .containsEntry("new_stop", new BigDecimal("60588.00"));
        assertThat(events()).endsWith("trailing.skipped", "trailing.updated");

        // above the old stop, below the new one: the venue closes it only if it holds the new stop
        price(60_500);
        executor.execute();
        assertThat(trade(1)).containsEntry("close_reason", "stop_loss");
    }
}
