package kairos.trading.execute;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kairos.client.lnmarkets.Account;
import kairos.client.lnmarkets.ClosedTrade;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.client.lnmarkets.OpenOrder;
import kairos.client.lnmarkets.RunningTrade;
import kairos.config.PipelineConfig;
import kairos.config.TradingConfig;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;
import kairos.trading.guard.GuardInputs;
import kairos.trading.guard.GuardResult;
import kairos.trading.guard.MempoolGate;
import kairos.trading.guard.RiskGuard;
import kairos.trading.guard.RsiVetoGuard;
import kairos.trading.size.PositionSizer;

import org.springframework.stereotype.Component;

/**
 * The trade-execute cycle.
 * <p>
 * Goes LONG on a strong BUY, or SHORT on a strong SELL when short
 * entries are enabled. Per cycle it:
 * <ol>
 *   <li>reads the latest signal;</li>
 *   <li>reconciles composite positions against the live venue;</li>
 *   <li>flips (close-then-open) when the signal calls for the opposite
 *       side of the held position;</li>
 *   <li>opens a fresh position when flat and the guards pass;</li>
 *   <li>or closes the open position when the signal no longer supports it.</li>
 * </ol>
 * Every outcome is written to the activity log.
 * <p>
 * A new entry is first checked against the RSI veto and the mempool gate.
 * A short additionally requires a confirmed downtrend and a funding rate
 * at or above the configured gate.
 * <p>
 * Stop-loss and take-profit are set on the order at entry, so the venue
 * handles those exits; this cycle only closes on the composite signal.
 */
@Component
public class TradeExecutor {

    private final PipelineConfig config;
    private final LnMarketsClient lnMarkets;
    private final RiskGuard riskGuard;
    private final PositionSizer positionSizer;
    private final TradeRepository tradeRepository;
    private final TradeSignalReader signalReader;
    private final RegimeReader regimeReader;
    private final FundingReader fundingReader;
    private final RsiReader rsiReader;
    private final RsiVetoGuard rsiVetoGuard;
    private final MempoolReader mempoolReader;
    private final MempoolGate mempoolGate;
    private final ActivityLogger activityLogger;

    public TradeExecutor(PipelineConfig config, LnMarketsClient lnMarkets, RiskGuard riskGuard,
                         PositionSizer positionSizer, TradeRepository tradeRepository,
                         TradeSignalReader signalReader,
                         RegimeReader regimeReader,
                         FundingReader fundingReader,
                         RsiReader rsiReader,
                         RsiVetoGuard rsiVetoGuard,
                         MempoolReader mempoolReader,
                         MempoolGate mempoolGate,
                         ActivityLogger activityLogger) {
        this.config = config;
        this.lnMarkets = lnMarkets;
        this.riskGuard = riskGuard;
        this.positionSizer = positionSizer;
        this.tradeRepository = tradeRepository;
        this.signalReader = signalReader;
        this.regimeReader = regimeReader;
        this.fundingReader = fundingReader;
        this.rsiReader = rsiReader;
        this.rsiVetoGuard = rsiVetoGuard;
        this.mempoolReader = mempoolReader;
        this.mempoolGate = mempoolGate;
        this.activityLogger = activityLogger;
    }

    /**
     * Order matters here. Reconciliation runs before any decision, so stop, target and liquidation
     * closes are recorded in the ledger before the cycle opens or closes anything. With no signal,
     * the cycle returns before reconciling.
     */
    public void execute() {
        Optional<TradeSignalView> maybeSignal = signalReader.latest();
        if (maybeSignal.isEmpty()) {
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.hold",
                    "No signal to act on", Map.of());
            return;
        }
        TradeSignalView signal = maybeSignal.get();
        TradingConfig cfg = config.trading();

        // Only venue positions recorded as composite trades count as this executor's.
        Set<String> compositeIds = tradeRepository.openOrderIdsByKind("composite");
        List<RunningTrade> open = lnMarkets.running().stream()
                .filter(t -> compositeIds.contains(t.id())).toList();
        // Reconciliation gets the composite-filtered list, so a ledger row counts as vanished only
        // against composite positions.
        reconcile(open);                       // detect externally-closed positions

        Direction desired = desiredDirection(signal, cfg);

        if (open.isEmpty()) {
            // flat → enter the desired side, or log why nothing was opened
            if (desired == Direction.LONG) {
                tryOpen(Direction.LONG, signal, cfg, List.of());
            } else if (desired == Direction.SHORT) {
                tryOpen(Direction.SHORT, signal, cfg, List.of());
            } else if (signal.isShort()) {
                declineOrSuppressShort(signal, cfg);
            } else {
                activityLogger.logSuccess(ActivityCategory.TRADE, "trade.hold",
                        "Holding (" + signal.signal() + ", no open position)",
                        Map.of("signal", signal.signal()));
            }
        } else {
            // The held side is taken from the first position, and every open composite position is
            // treated as being on that side.
            Direction held = Direction.fromSide(open.get(0).side());
            boolean flipped = false;
            // When desired is null, no flip is tried and only the close check runs.
            if (desired != null && desired != held) {
                // opposite signal → close-then-open, only if the new leg clears
                // the entry checks and guards
                flipped = tryOpen(desired, signal, cfg, open);
            }
            // no flip attempted or it was declined → the held position is still
            // open, so check whether it should be closed
            if (!flipped) {
                maybeClose(signal, cfg, open);
            }
        }
    }

    /**
     * The entry direction a signal calls for, or {@code null} when no entry
     * fires. A strong BUY calls a LONG outright. A strong SELL calls a SHORT
     * only when shorts are enabled AND the composite is at or below
     * {@code short-entry-threshold}.
     */
    private Direction desiredDirection(TradeSignalView signal, TradingConfig cfg) {
        if (signal.isLong()) return Direction.LONG;
        // Boolean.TRUE.equals treats a null setting as disabled.
        if (signal.isShort() && Boolean.TRUE.equals(cfg.shortsEnabled())
                && signal.composite() <= cfg.shortEntryThreshold()) {
            return Direction.SHORT;
        }
        return null;
    }

    /** A SELL that did not open a short: with shorts enabled it missed the
     *  conviction threshold, otherwise shorts are suppressed (long-only). */
    private void declineOrSuppressShort(TradeSignalView signal, TradingConfig cfg) {
        // This mirrors desiredDirection: it is reached only when the signal is short but no SHORT
        // was chosen. If shorts are enabled, the only remaining cause is the threshold.
        if (Boolean.TRUE.equals(cfg.shortsEnabled())) {
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.short_declined",
                    "Short below conviction threshold (composite " + signal.composite()
                            + " > " + cfg.shortEntryThreshold() + ")",
                    Map.of("reason", "conviction", "composite", signal.composite(),
                            "threshold", cfg.shortEntryThreshold()));
        } else {
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.short_suppressed",
                    "Short signal recorded but not executed (long-only)",
                    Map.of("composite", signal.composite()));
        }
    }

    /**
     * Size, check and place an order for {@code dir}, first closing the
     * positions in {@code toClose} (a flip) once every check has passed.
     * Returns {@code false} when a veto, gate or guard declines the entry
     * (nothing is closed then). Returns {@code true} when the order opened,
     * or when a flip closed the old side but the new order was rejected;
     * a rejected fresh open rethrows.
     */
    private boolean tryOpen(Direction dir, TradeSignalView signal, TradingConfig cfg,
                            List<RunningTrade> toClose) {
        // The RSI and mempool vetoes run before any venue call, so a vetoed entry costs no price,
        // account or order request.
        if (rsiVetoed(dir)) return false;
        if (mempoolVetoed(dir)) return false;
        boolean shortDir = dir == Direction.SHORT;
        // a short uses its own size cap and stop/target percentages
        int maxSize = shortDir ? cfg.shortMaxPositionUsd().intValue() : cfg.maxPositionUsd();
        double stopPct = shortDir ? cfg.shortStopLossPct() : cfg.stopLossPct();
        double targetPct = shortDir ? cfg.shortTakeProfitPct() : cfg.takeProfitPct();

        int size = positionSizer.size(signal.confidence(), cfg.minPositionUsd(), maxSize);
        // This single quote drives the stop, target and regime check, and it is stored as the
        // trade's entry price.
        BigDecimal entry = lnMarkets.price();
        BigDecimal stop = dir.stopPrice(entry, stopPct);
        BigDecimal target = dir.targetPrice(entry, targetPct);

        // a short additionally requires a confirmed downtrend and a
        // favourable funding rate; longs skip these checks
        if (shortDir) {
            // Regime is checked before funding. A regime decline skips the funding read and logs
            // only the regime reason.
            if (!regimeConfirmed(entry, cfg)) return false;
            if (!fundingFavourable(cfg)) return false;
        }

        Account account = lnMarkets.account();
        GuardInputs inputs = new GuardInputs(
                cfg.enabled(), account.balanceSats(), cfg.minReserveSats(),
                0,
                cfg.maxOpenPositions(), size, maxSize, cfg.leverage(),
                5, stop);

        GuardResult guard = riskGuard.evaluate(inputs);
        // A HashMap accepts null values, which Map.of would reject, so failedCheck and detail can
        // be logged as they come.
        Map<String, Object> guardDetail = new HashMap<>();
        guardDetail.put("passed", guard.passed());
        guardDetail.put("failedCheck", guard.failedCheck());
        guardDetail.put("detail", guard.detail());
        guardDetail.put("side", dir.persisted());
        activityLogger.logSuccess(ActivityCategory.RISK_GUARD, "guard.evaluated",
                guard.passed() ? "All guards passed" : "Guard failed: " + guard.failedCheck(),
                guardDetail);

        if (!guard.passed()) {
            if (shortDir) {
                activityLogger.logSuccess(ActivityCategory.TRADE, "trade.short_declined",
                        "No short placed — guard " + guard.failedCheck(),
                        Map.of("reason", "guard:" + guard.failedCheck(), "detail", guard.detail()));
            } else {
                activityLogger.logSuccess(ActivityCategory.TRADE, "trade.rejected",
                        "No order placed — guard " + guard.failedCheck(),
                        Map.of("failedCheck", guard.failedCheck(), "detail", guard.detail()));
            }
            return false;
        }

        // A non-empty toClose makes this a close-then-open flip.
        boolean isFlip = !toClose.isEmpty();
        // Close the opposite side only after every check has passed.
        for (RunningTrade t : toClose) {
            // Every check has passed by this point. Closing before opening means both sides are
            // never held at once. If a close throws, earlier closes stand and nothing opens.
            closeForFlip(t);
        }

        RunningTrade opened;
        try {
            opened = lnMarkets.open(new OpenOrder(
                    dir.venueSide(), size, cfg.leverage(), stop, target));
        } catch (RuntimeException e) {
            // A fresh open propagates the failure. In a flip the opposite side is
            // already closed, so log that the account is left flat instead.
            if (!isFlip) throw e;
            activityLogger.logFailure(ActivityCategory.TRADE, "trade.flip_open_failed",
                    "Flip left flat: opposite closed but new " + dir.persisted()
                            + " was rejected", e.toString());
            // Returning true tells the caller not to run the close check, because the positions it
            // was given are already closed.
            return true;
        }

        // The ledger row is written only after the venue accepted the order, and it carries the
        // quoted entry, stop and target.
        long tradeId = tradeRepository.insertOpen(signal.id(), opened.id(),
                dir.persisted(), size, cfg.leverage(), opened.marginSats(),
                entry, stop, target, opened.openingFeeSats(),
                opened.liquidationPrice(), "composite");
        // The signal is marked as acted on only after the trade row exists.
        signalReader.markActedOn(signal.id());

        String verb = shortDir ? "short" : "long";
        activityLogger.logSuccess(ActivityCategory.TRADE, "trade.opened",
                "Opened " + verb + " " + size + " USD @ " + entry + " (stop " + stop + ")",
                Map.of("tradeId", tradeId, "side", dir.persisted(), "sizeUsd", size,
                        "entry", entry, "stop", stop, "takeProfit", target,
                        "leverage", cfg.leverage(), "flip", isFlip));
        return true;
    }

    /**
     * Refuse the entry when the most recent RSI values veto it (rule in
     * {@link RsiVetoGuard}). Each cycle re-reads the newest values.
     */
    private boolean rsiVetoed(Direction dir) {
        // When the table is empty, null is passed to the guard, so the empty case is decided
        // there.
        RsiReader.Rsi rsi = rsiReader.latest().orElse(null);
        RsiVetoGuard.VetoResult veto = rsiVetoGuard.evaluate(dir, rsi, config.rsi());
        if (!veto.vetoed()) return false;
        activityLogger.logSuccess(ActivityCategory.TRADE, "trade.veto.rsi",
                "No " + dir.persisted() + " — RSI veto (" + veto.horizon()
                        + " RSI " + veto.rsi() + " vs band " + veto.band() + ")",
                Map.of("reason", "rsi_veto", "side", dir.persisted(),
                        "horizon", veto.horizon(),
                        "band", veto.band(), "rsi", veto.rsi(),
                        "rsiDaily", rsi.daily() == null ? "n/a" : rsi.daily(),
                        "rsiWeekly", rsi.weekly() == null ? "n/a" : rsi.weekly(),
                        "rsiMonthly", rsi.monthly() == null ? "n/a" : rsi.monthly()));
        return true;
    }

    /**
     * Refuse the entry when the mempool gate vetoes it (rule in
     * {@link MempoolGate}). Each cycle re-reads the newest snapshot.
     */
    private boolean mempoolVetoed(Direction dir) {
        // When the table is empty, null is passed to the gate, so the empty case is decided there.
        MempoolReader.Mempool mempool = mempoolReader.latest().orElse(null);
        MempoolGate.VetoResult veto = mempoolGate.evaluate(dir, mempool, config.mempool());
        if (!veto.vetoed()) return false;
        activityLogger.logSuccess(ActivityCategory.TRADE, "trade.veto.mempool",
                "No " + dir.persisted() + " — mempool gate (" + veto.context()
                        + ", " + veto.sizeVmb() + " vMB, fee " + veto.feeNextBlock() + ")",
                Map.of("reason", "mempool_gate", "side", dir.persisted(),
                        "context", veto.context() == null ? "n/a" : veto.context(),
                        "sizeVmb", veto.sizeVmb() == null ? "n/a" : veto.sizeVmb(),
                        "feeNextBlock", veto.feeNextBlock() == null ? "n/a" : veto.feeNextBlock()));
        return true;
    }

    /**
     * A short entry requires a confirmed downtrend (rule in
     * {@link RegimeReader.Regime#downtrendConfirmed}). Declines log
     * {@code trade.short_declined} (reason=regime).
     */
    private boolean regimeConfirmed(BigDecimal price, TradingConfig cfg) {
        Optional<RegimeReader.Regime> regime = regimeReader.latest();
        // A missing regime row declines the short.
        boolean confirmed = regime.isPresent()
                && regime.get().downtrendConfirmed(price, cfg.regimeMomentumCeiling());
        if (!confirmed) {
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.short_declined",
                    "No short — technical regime is not a confirmed downtrend",
                    Map.of("reason", "regime", "price", price,
                            "ma30", regime.<Object>map(RegimeReader.Regime::ma30).orElse("none"),
                            "momentum", regime.<Object>map(RegimeReader.Regime::momentum).orElse("none")));
        }
        return confirmed;
    }

    /**
     * A short entry requires a funding rate at or above
     * {@code shortFundingGate}. No observation reads as not favourable.
     * Declines log {@code trade.short_declined} (reason=funding).
     */
    private boolean fundingFavourable(TradingConfig cfg) {
        Optional<BigDecimal> rate = fundingReader.latestRate();
        boolean ok = rate.isPresent()
                && rate.get().doubleValue() >= cfg.shortFundingGate();
        if (!ok) {
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.short_declined",
                    "No short — funding is unfavourable to shorts",
                    Map.of("reason", "funding", "rate", rate.<Object>map(r -> r).orElse("none"),
                            "gate", cfg.shortFundingGate()));
        }
        return ok;
    }

    /** Close the open positions when the signal no longer supports them: a long
     *  needs composite ≥ close-threshold, a short ≤ −close-threshold. */
    private void maybeClose(TradeSignalView signal, TradingConfig cfg, List<RunningTrade> open) {
        Direction held = Direction.fromSide(open.get(0).side());
        double composite = signal.composite();
        double threshold = cfg.closeThreshold();
        // The band is symmetric. With a threshold of 0.2, a long is held while composite ≥ 0.2 and
        // a short while composite ≤ -0.2, and a composite of 0 closes either side.
        boolean stillSupported = held == Direction.LONG
                ? composite >= threshold : composite <= -threshold;
        if (stillSupported) {
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.hold",
                    "Holding open " + held.persisted() + " position (composite " + composite + ")",
                    Map.of("composite", composite, "side", held.persisted(),
                            "openPositions", open.size()));
            return;
        }
        // Each position is closed on the venue and then in the ledger. An exception stops the
        // loop, and positions not yet reached stay open.
        for (RunningTrade rt : open) {
            ClosedTrade closed = lnMarkets.close(rt.id());
            tradeRepository.closeByOrderId(rt.id(), closed.exitPrice(),
                    closed.pnlSats(), "signal", closed.closingFeeSats());
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.closed",
                    "Closed " + rt.id() + " on signal @ " + closed.exitPrice(),
                    Map.of("orderId", rt.id(), "reason", "signal",
                            "exit", closed.exitPrice(), "pnlSats", closed.pnlSats()));
        }
    }

    /** Close an opposite-side position so a fresh one can open on the new side.
     *  The distinct reason ("flip") keeps it apart from a signal close in the
     *  ledger. */
    private void closeForFlip(RunningTrade t) {
        ClosedTrade closed = lnMarkets.close(t.id());
        tradeRepository.closeByOrderId(t.id(), closed.exitPrice(),
                closed.pnlSats(), "flip", closed.closingFeeSats());
        activityLogger.logSuccess(ActivityCategory.TRADE, "trade.flip",
                "Flip: closed " + t.id() + " @ " + closed.exitPrice(),
                Map.of("orderId", t.id(), "reason", "flip",
                        "exit", closed.exitPrice(), "pnlSats", closed.pnlSats()));
    }

    /**
     * Bring the trades ledger into agreement with the venue. A trade that is
     * open in the ledger but no longer in the venue's running set has been
     * closed by LN Markets (its stop-loss or take-profit hit) or liquidated —
     * mark it closed so it never shows as a false "open" position.
     */
    private void reconcile(List<RunningTrade> open) {
        List<Trade> dbOpen = tradeRepository.findOpen("composite");
        // These early returns skip the venue's closed-history call when nothing has vanished.
        if (dbOpen.isEmpty()) return;

        Set<String> runningIds = new HashSet<>();
        for (RunningTrade rt : open) runningIds.add(rt.id());
        List<Trade> vanished = dbOpen.stream()
                .filter(t -> t.lnmOrderId() != null && !runningIds.contains(t.lnmOrderId()))
                .toList();
        if (vanished.isEmpty()) return;

        // Recent closed trades, keyed by order id, supply exit price + P&L.
        Map<String, ClosedTrade> byId = new HashMap<>();
        // Only the batch returned by closed(20) is searched. If it contains a repeated id, the
        // later entry replaces the earlier one.
        for (ClosedTrade c : lnMarkets.closed(20)) byId.put(c.id(), c);

        for (Trade t : vanished) {
            ClosedTrade c = byId.get(t.lnmOrderId());
            if (c == null) continue; // not in recent closed history yet — retry next cycle
            String reason = classifyClose(Direction.fromSide(t.side()),
                    c.exitPrice(), t.stopLoss(), t.takeProfit());
            // This closes by ledger id, unlike the signal and flip paths, which close by venue
            // order id.
            tradeRepository.close(t.id(), c.exitPrice(), c.pnlSats(), reason,
                    c.closingFeeSats());
            activityLogger.logSuccess(ActivityCategory.TRADE, "trade.reconciled",
                    "Reconciled " + t.lnmOrderId() + " as " + reason + " @ " + c.exitPrice(),
                    Map.of("tradeId", t.id(), "side", t.side(), "reason", reason,
                            "exit", c.exitPrice() == null ? "n/a" : c.exitPrice()));
        }
    }

    /** Classify an off-ledger close as a stop hit, take-profit hit, or liquidation
     *  by comparing its exit price to the stored stop/target in the correct
     *  directional sense (a short's stop sits above entry, its target below). */
    private String classifyClose(Direction dir, BigDecimal exit, BigDecimal stop, BigDecimal target) {
        // Stop is tested before target, and an exit matching neither is labelled liquidated. For
        // example, a long with stop 58800 and target 63600 gives stop_loss at exit 58700,
        // take_profit at 63700 and liquidated at 61000.
        if (exit == null) return "liquidated";
        if (dir.isStopHit(exit, stop)) return "stop_loss";
        if (dir.isTargetHit(exit, target)) return "take_profit";
        return "liquidated";
    }

}
