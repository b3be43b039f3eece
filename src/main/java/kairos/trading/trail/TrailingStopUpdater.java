/*
 * Checks every open trade tagged "composite" against one price quote fetched per run and decides
 * whether to move its stop. A trade is skipped, with the reason logged, when its profit is at or
 * below the trigger, or when the candidate stop does not improve on the current one. Otherwise the
 * stop is updated on the exchange, then on the trade row, then recorded in the audit table and
 * logged. Direction supplies the side-specific profit, stop and comparison rules.
 */
package kairos.trading.trail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kairos.client.lnmarkets.LnMarketsClient;
import kairos.config.PipelineConfig;
import kairos.config.TradingConfig;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;
import kairos.trading.execute.Direction;
import kairos.trading.execute.Trade;
import kairos.trading.execute.TradeRepository;

import org.springframework.stereotype.Component;

/**
 * Trailing-stop updater. Maintains stops on open "composite" positions (side-aware). A stop is
 * tightened only if it is *more protective* and the position's profit is above the configured
 * trailing trigger; quantity is never changed.
 */
@Component
public class TrailingStopUpdater {

  private final PipelineConfig config;
  private final LnMarketsClient lnMarkets;
  private final TradeRepository tradeRepository;
  private final TrailingStopUpdateRepository trailingRepository;
  private final ActivityLogger activityLogger;

  public TrailingStopUpdater(
      PipelineConfig config,
      LnMarketsClient lnMarkets,
      TradeRepository tradeRepository,
      TrailingStopUpdateRepository trailingRepository,
      ActivityLogger activityLogger) {
    this.config = config;
    this.lnMarkets = lnMarkets;
    this.tradeRepository = tradeRepository;
    this.trailingRepository = trailingRepository;
    this.activityLogger = activityLogger;
  }

  public void updateTrailingStops() {
    final List<Trade> open = tradeRepository.findOpen("composite");
    // Returning early avoids reading the config and requesting a price when nothing is open.
    if (open.isEmpty()) {
      return;
    }
    final TradingConfig cfg = config.trading();
    final BigDecimal price = lnMarkets.price();
    for (Trade t : open) {
      trailOne(t, price, cfg);
    }
  }

  private void trailOne(Trade t, BigDecimal price, TradingConfig cfg) {
    final Direction dir = Direction.fromSide(t.side());
    final double pnlPct = dir.profitPct(t.entryPrice(), price);
    // The comparison is strict, so a profit exactly equal to the trigger is still skipped.
    if (pnlPct <= cfg.trailingTriggerPct()) {
      activityLogger.logSuccess(
          ActivityCategory.TRADE,
          "trailing.skipped",
          "Below trailing trigger (" + round(pnlPct) + ")",
          Map.of("tradeId", t.id(), "pnlPct", round(pnlPct)));
      return;
    }
    final BigDecimal newStop = dir.trailingStop(price, cfg.trailingDistancePct());
    if (!dir.improves(newStop, t.stopLoss())) {
      activityLogger.logSuccess(
          ActivityCategory.TRADE,
          "trailing.skipped",
          "New stop " + newStop + " would not tighten " + t.stopLoss(),
          Map.of("tradeId", t.id(), "currentStop", t.stopLoss(), "candidate", newStop));
      return;
    }
    // The exchange is updated first. If that call throws, the trade row and audit table are left
    // untouched.
    lnMarkets.updateStop(t.lnmOrderId(), newStop);
    tradeRepository.updateStop(t.id(), newStop);
    // t is not reloaded, so t.stopLoss() still gives the stop that was in place before this
    // change, which is recorded as old_stop.
    trailingRepository.insert(t.id(), t.stopLoss(), newStop, price, BigDecimal.valueOf(round(pnlPct)));
    activityLogger.logSuccess(
        ActivityCategory.TRADE,
        "trailing.updated",
        "Tightened stop " + t.stopLoss() + " -> " + newStop + " (" + dir.persisted() + ")",
        Map.of("tradeId", t.id(), "oldStop", t.stopLoss(), "newStop", newStop,
            "price", price, "side", dir.persisted()));
  }

  /** Rounds to four decimal places. */
  private static double round(double x) {
    // Example: 1.23456 becomes 12345.6, rounds to 12346, and divides back to 1.2346.
    return Math.round(x * 10000.0) / 10000.0;
  }
}
