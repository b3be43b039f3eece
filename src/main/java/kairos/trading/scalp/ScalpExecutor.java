/*
 * On each scheduled tick this runs every enabled scalping strategy against the venue, one at a
 * time. For each one it loads the ledger's open order ids tagged with the strategy's kind and the
 * venue's running trades, then closes ledger rows whose trades the venue no longer lists. It works
 * out the open side from the matching running trades and asks the strategy for a decision on
 * recent closes. An ADX regime gate may then skip the tick. Otherwise an entry goes through
 * sizing, stop and target prices, the risk guard, the venue open and a ledger insert; an exit
 * closes every tagged position; a hold is only logged.
 */
package kairos.trading.scalp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kairos.client.lnmarkets.Account;
import kairos.client.lnmarkets.ClosedTrade;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.client.lnmarkets.OpenOrder;
import kairos.client.lnmarkets.RunningTrade;
import kairos.config.PipelineConfig;
import kairos.config.ScalpConfig;
import kairos.config.TradingConfig;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;
import kairos.trading.execute.Direction;
import kairos.trading.execute.TradeRepository;
import kairos.trading.guard.AdxRegimeGate;
import kairos.trading.guard.AdxRegimeReader;
import kairos.trading.guard.GuardInputs;
import kairos.trading.guard.GuardResult;
import kairos.trading.guard.RiskGuard;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the scalping legs ({@link ScalpStrategy}) against LN Markets.
 *
 * <p>Each enabled strategy keeps its own open-position set through the {@code kind} tag
 * ({@code scalp_rsi} / {@code scalp_macd}), so the legs cap, guard and close-all independently.
 * Trade events are logged under {@link ActivityCategory#TRADE}.
 */
@Component
public class ScalpExecutor {

    /**
     * Converts margin in sats to BTC in quantityUsd.
     */
    private static final BigDecimal SATS_PER_BTC = BigDecimal.valueOf(100_000_000L);

    private final PipelineConfig config;
    private final LnMarketsClient lnMarkets;
    private final RiskGuard riskGuard;
    private final List<ScalpStrategy> strategies;
    private final SnapshotReader snapshots;
    private final TradeRepository trades;
    private final ActivityLogger activityLogger;
    private final AdxRegimeGate adxRegimeGate;
    private final AdxRegimeReader adxRegimeReader;

    public ScalpExecutor(PipelineConfig config, LnMarketsClient lnMarkets, RiskGuard riskGuard,
                         List<ScalpStrategy> strategies, SnapshotReader snapshots, TradeRepository trades,
                         ActivityLogger activityLogger, AdxRegimeGate adxRegimeGate, AdxRegimeReader adxRegimeReader) {
        this.config = config;
        this.lnMarkets = lnMarkets;
        this.riskGuard = riskGuard;
        this.strategies = strategies;
        this.snapshots = snapshots;
        this.trades = trades;
        this.activityLogger = activityLogger;
        this.adxRegimeGate = adxRegimeGate;
        this.adxRegimeReader = adxRegimeReader;
    }

    /** Scheduled tick; swallows failures so the schedule survives. */
    @Scheduled(fixedRateString = "${kairos.schedule.scalp-eval-ms:60000}")
    public void tick() {
        try {
            evaluate();
        } catch (RuntimeException e) {
            // The catch wraps the whole pass, so an exception in one strategy also skips the
            // strategies after it until the next tick.
            activityLogger.logFailure(ActivityCategory.TRADE, "scalp.failed",
                    "Scalp evaluation failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** One evaluation pass — every enabled strategy, in its own open-position bucket. */
    public void evaluate() {
        ScalpConfig cfg = config.scalp();
        // Strategies run in the order of the injected list, and each one makes its own venue
        // calls.
        for (ScalpStrategy strat : strategies) {
            if (strat.enabled(cfg)) {
                evaluateStrategy(strat, cfg);
            }
        }
    }

    /** One strategy's open-or-close decision from recent closes. */
    private void evaluateStrategy(ScalpStrategy strat, ScalpConfig cfg) {
        String kind = strat.kind();
        Set<String> ids = trades.openOrderIdsByKind(kind);
        List<RunningTrade> running = lnMarkets.running();
        // Reconciling here closes ledger rows for ids missing from the venue list, so the next
        // tick's id set no longer holds them. The filter on the next line already leaves those ids
        // out because it only keeps venue-listed trades.
        reconcileVanished(kind, ids, running);
        List<RunningTrade> open = running.stream().filter(t -> ids.contains(t.id())).toList();
        // Only the first matching trade's side sets openDir; closeAll still acts on every matching
        // trade.
        Direction openDir = open.isEmpty() ? null : Direction.fromSide(open.get(0).side());

        // With too few closes for the indicator, both strategies return a null value with NONE
        // when flat or HOLD when open.
        ScalpStrategy.Decision decision = strat.decide(snapshots.recentCloses(strat.lookback(cfg)), openDir, cfg);
        ScalpStrategy.ScalpParams p = strat.params(cfg);

        // ADX trend-regime gate: a vetoed decision is logged and skipped.
        String regime = adxRegimeReader.currentRegime().orElse(null);
        // regime is null when the reader has no current value, and the gate receives that null as
        // it is.
        AdxRegimeGate.VetoResult vetoResult = adxRegimeGate.evaluate(kind, decision.action(), regime, config.adx());
        // A veto skips the entry for this tick only. The gate never vetoes an exit or a hold.
        if (vetoResult.vetoed()) {
            // Map.of rejects null values, so regime is turned into a string here.
            activityLogger.logSuccess(ActivityCategory.TRADE, "scalp.veto.regime",
                    "No " + kind + " entry — ADX regime " + regime,
                    Map.of("kind", kind, "regime", String.valueOf(regime),
                            "action", decision.action().name()));
            return;
        }

        switch (decision.action()) {
            case ENTER_LONG -> tryOpen(kind, Direction.LONG, p, open.size(), decision.value());
            case ENTER_SHORT -> tryOpen(kind, Direction.SHORT, p, open.size(), decision.value());
            case EXIT -> closeAll(kind, open, decision.value());
            // A null decision value is logged as "n/a" because Map.of would throw on null.
            case HOLD, NONE -> activityLogger.logSuccess(ActivityCategory.TRADE, "scalp.hold",
                    "Scalp hold (" + kind + " value " + decision.value() + ")",
                    Map.of("kind", kind, "value", decision.value() == null ? "n/a" : decision.value(), "open", open.size()));
            // All five Action constants have a case above, so this branch is only reached if the
            // enum gains a constant.
            default -> { }
        }
    }

    /** Open a {@link Direction} at the strategy's parameters, SL/TP off the live price, after a guard check. */
    private void tryOpen(String kind, Direction dir, ScalpStrategy.ScalpParams p, int openCount, Double value) {
        // This single price read sets the size, the stop and target, and the entry price written
        // to the ledger.
        BigDecimal price = lnMarkets.price();
        int quantityUsd = quantityUsd(p.marginSats(), p.leverage(), price);
        BigDecimal stop = dir.stopPrice(price, p.stopLossPct());
        BigDecimal target = dir.targetPrice(price, p.takeProfitPct());

        TradingConfig td = config.trading();
        Account account = lnMarkets.account();
        // Scalp legs pass a fixed leverage ceiling of 5.
        GuardInputs inputs = new GuardInputs(
                td.enabled(),
                account.balanceSats(), td.minReserveSats(),
                openCount, p.maxOpenPositions(),
                quantityUsd, quantityUsd, p.leverage(),
                5,
                stop);
        // A failed check logs the failing check and returns without calling the venue.
        GuardResult guard = riskGuard.evaluate(inputs);
        if (!guard.passed()) {
            activityLogger.logSuccess(ActivityCategory.TRADE, "scalp.rejected",
                    "No scalp — guard " + guard.failedCheck(),
                    Map.of("kind", kind, "failedCheck", guard.failedCheck(), "detail", guard.detail(), "side", dir.persisted()));
            return;
        }
        // The ledger row stores the venue's trade id together with kind, so later ticks pick this
        // position up through openOrderIdsByKind.
        RunningTrade opened = lnMarkets.open(new OpenOrder(dir.venueSide(), quantityUsd, p.leverage(), stop, target));
        long id = trades.insertOpen(null, opened.id(), dir.persisted(), quantityUsd, p.leverage(), opened.marginSats(),
                price, stop, target, opened.openingFeeSats(), opened.liquidationPrice(), kind);
        activityLogger.logSuccess(ActivityCategory.TRADE, "scalp.opened",
                "Opened " + kind + " " + dir.persisted() + " " + quantityUsd + " USD @ " + price + " (value " + value + ")",
                Map.of("tradeId", id, "kind", kind, "side", dir.persisted(), "sizeUsd", quantityUsd, "entry", price,
                        "stop", stop, "takeProfit", target, "marginSats", opened.marginSats(),
                        "value", value == null ? "n/a" : value));
    }

    /** Close every open position of {@code kind} at market — the strategy's exit fired. */
    private void closeAll(String kind, List<RunningTrade> open, Double value) {
        for (RunningTrade rt : open) {
            // Each position is closed on the venue and then in the ledger with reason "signal". If
            // an exception stops the loop partway, the remaining positions stay open until a later
            // tick decides to exit again.
            ClosedTrade closed = lnMarkets.close(rt.id());
            trades.closeByOrderId(rt.id(), closed.exitPrice(), closed.pnlSats(), "signal", closed.closingFeeSats());
            activityLogger.logSuccess(ActivityCategory.TRADE, "scalp.closed",
                    "Closed " + kind + " " + rt.id() + " @ " + closed.exitPrice() + " (value " + value + ")",
                    Map.of("orderId", rt.id(), "kind", kind, "reason", "signal",
                            "exit", closed.exitPrice(), "pnlSats", closed.pnlSats(),
                            "value", value == null ? "n/a" : value));
        }
    }

    /**
     * Close the ledger rows for tagged positions the venue no longer lists, using the venue's
     * recent closed trades.
     */
    private void reconcileVanished(String kind, Set<String> ids, List<RunningTrade> running) {
        Set<String> runningIds = new HashSet<>();
        for (RunningTrade rt : running) {
            runningIds.add(rt.id());
        }
        // These are tagged ids that the ledger holds as open but the venue no longer lists as
        // running.
        List<String> vanished = ids.stream().filter(id -> !runningIds.contains(id)).toList();
        if (vanished.isEmpty()) {
            return;
        }
        Map<String, ClosedTrade> byId = new HashMap<>();
        // Only the venue's 20 most recent closed trades are searched. An id that closed earlier is
        // never matched here and is skipped on every tick.
        for (ClosedTrade c : lnMarkets.closed(20)) {
            byId.put(c.id(), c);
        }
        for (String id : vanished) {
            ClosedTrade c = byId.get(id);
            if (c == null) {
                continue; // not in recent history — retry next tick
            }
            // The reason "venue" marks closes found by reconciliation, as opposed to the
            // strategy's own "signal" exits.
            trades.closeByOrderId(id, c.exitPrice(), c.pnlSats(), "venue", c.closingFeeSats());
            activityLogger.logSuccess(ActivityCategory.TRADE, "scalp.reconciled",
                    "Reconciled " + kind + " " + id + " @ " + c.exitPrice(),
                    Map.of("orderId", id, "kind", kind, "exit", c.exitPrice(), "pnlSats", c.pnlSats()));
        }
    }

    /** Contract size USD ≈ margin sats × leverage × price ÷ 1e8 (rounded), floored at 1. */
    static int quantityUsd(long marginSats, int leverage, BigDecimal price) {
        // For example, 10,000 sats at leverage 5 and a price of 60,000 gives 10,000 × 5 × 60,000 ÷
        // 100,000,000 = 30 USD, rounded half-up to whole dollars.
        var qty = BigDecimal.valueOf(marginSats)
                .multiply(BigDecimal.valueOf(leverage))
                .multiply(price)
                .divide(SATS_PER_BTC, 0, RoundingMode.HALF_UP);
        // Very small margins round to 0, and the floor turns that into a 1 USD contract.
        return Math.max(1, qty.intValue());
    }
}
