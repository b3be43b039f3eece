/*
 * Unit checks of Direction's price arithmetic and side mapping, with no Spring context.
 */
package kairos.trading.execute;

import static kairos.trading.execute.Direction.LONG;
import static kairos.trading.execute.Direction.SHORT;
import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class DirectionTest {

    private static BigDecimal p(String v) {
        return new BigDecimal(v);
    }

    @Test
    void stopAndTargetSitOnEachSideOfTheEntryAndSnapToTheHalfDollarTick() {
        // Stop and target are the entry times 1 minus or plus the percentage. At 60000 with 2%
        // that gives 58800 for a long and 61200 for a short, and with 6% the targets are 63600 and
        // 56400.
        assertThat(LONG.stopPrice(p("60000"), 0.02)).isEqualTo(p("58800.00"));
        assertThat(SHORT.stopPrice(p("60000"), 0.02)).isEqualTo(p("61200.00"));
        assertThat(LONG.targetPrice(p("60000"), 0.06)).isEqualTo(p("63600.00"));
        assertThat(SHORT.targetPrice(p("60000"), 0.06)).isEqualTo(p("56400.00"));
        // A zero distance shows the rounding alone: prices snap to the nearest 0.50. The quarter
        // 30123.25 goes up to 30123.50, and 30123.2 goes down to 30123.00.
        assertThat(LONG.trailingStop(p("30123.4"), 0)).isEqualTo(p("30123.50"));
        assertThat(LONG.trailingStop(p("30123.25"), 0)).isEqualTo(p("30123.50"));
        assertThat(LONG.trailingStop(p("30123.2"), 0)).isEqualTo(p("30123.00"));
    }

    @Test
    void hitTestsAreInclusiveAndDirectional() {
        assertThat(LONG.isStopHit(p("58800"), p("58800"))).isTrue();
        assertThat(LONG.isStopHit(p("58801"), p("58800"))).isFalse();
        assertThat(SHORT.isStopHit(p("61200"), p("61200"))).isTrue();
        assertThat(SHORT.isStopHit(p("61199"), p("61200"))).isFalse();
        assertThat(LONG.isTargetHit(p("63600"), p("63600"))).isTrue();
        assertThat(LONG.isTargetHit(p("63599"), p("63600"))).isFalse();
        assertThat(SHORT.isTargetHit(p("56400"), p("56400"))).isTrue();
        assertThat(SHORT.isTargetHit(p("56401"), p("56400"))).isFalse();
        // A null price or level never counts as a hit.
        assertThat(LONG.isStopHit(null, p("1"))).isFalse();
        assertThat(SHORT.isTargetHit(p("1"), null)).isFalse();
    }

    @Test
    void trailingAdvancesOnlyInTheTradesFavour() {
        // A 1% trail sits below the price for a long (61200 × 0.99 = 60588) and above it for a
        // short (58800 × 1.01 = 59388). improves is strict, so an equal stop does not count.
        assertThat(LONG.trailingStop(p("61200"), 0.01)).isEqualTo(p("60588.00"));
        assertThat(SHORT.trailingStop(p("58800"), 0.01)).isEqualTo(p("59388.00"));
        assertThat(LONG.improves(p("60588"), p("58800"))).isTrue();
        assertThat(LONG.improves(p("58800"), p("58800"))).isFalse();
        assertThat(SHORT.improves(p("59388"), p("61200"))).isTrue();
        assertThat(SHORT.improves(p("61300"), p("61200"))).isFalse();
    }

    @Test
    void profitAndSidesFollowTheDirection() {
        // Profit is signed by direction: from 100 to 95 a long loses 5% and a short gains 5%. A
        // null side maps to LONG.
        assertThat(LONG.profitPct(p("100"), p("95"))).isEqualTo(-0.05);
        assertThat(SHORT.profitPct(p("100"), p("95"))).isEqualTo(0.05);
        assertThat(Direction.fromSide("sell")).isEqualTo(SHORT);
        assertThat(Direction.fromSide("short")).isEqualTo(SHORT);
        assertThat(Direction.fromSide("buy")).isEqualTo(LONG);
        assertThat(Direction.fromSide(null)).isEqualTo(LONG);
        assertThat(SHORT.venueSide() + LONG.venueSide()).isEqualTo("sellbuy");
    }
}
