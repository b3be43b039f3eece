/*
 * Runs with shorts and trading both switched off. A short signal is expected to be suppressed
 * before any guard runs. A long one reaches the risk guard and is rejected by the kill switch,
 * leaving no venue order and no ledger row.
 */
package kairos.trading.execute;

import static org.assertj.core.api.Assertions.assertThat;

import kairos.VenueTest;
import kairos.client.lnmarkets.LnMarketsClient;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"kairos.trading.shorts-enabled=false", "kairos.trading.enabled=false"})
class LongOnlyTest extends VenueTest {

    @Autowired
    TradeExecutor executor;
    @Autowired
    LnMarketsClient venue;

    @Test
    void shortsAreSuppressedAndTheKillSwitchRejectsEntriesBeforeAnyOrder() {
        // The stub keeps trades from earlier test classes, so the check compares against this
        // count rather than zero.
        int before = venue.running().size();
        signal("short", 0.9, -0.9);
        executor.execute();
        signal("long", 0.9, 0.9);
        executor.execute();

        assertThat(events()).containsExactly("trade.short_suppressed", "guard.evaluated", "trade.rejected");
        assertThat(detail("trade.rejected", "failedCheck")).isEqualTo("kill_switch");
        assertThat(venue.running()).hasSize(before);
        assertThat(trades.count()).isZero();
    }
}
