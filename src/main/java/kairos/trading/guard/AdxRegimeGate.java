package kairos.trading.guard;

import kairos.config.AdxConfig;
import kairos.trading.scalp.ScalpStrategy;

import org.springframework.stereotype.Component;

/**
 * Vetoes scalp entries on the wrong ADX regime: scalp_macd only enters on a
 * trending regime, scalp_rsi only on a ranging one.
 *
 * <p>Pure — no database access. The regime is read by {@link AdxRegimeReader}.
 *
 * <p><b>Fail-open:</b> a disabled filter or a {@code null} regime clears
 * everything — nothing vetoed. Also fails open for other kinds and
 * non-entry actions.
 */
@Component
public class AdxRegimeGate {

    /**
     * scalpKind and regime are filled only on a veto. A clear result has both null.
     */
    public record VetoResult(boolean vetoed, String scalpKind, String regime) {
        public static VetoResult clear() { return new VetoResult(false, null, null); }
        public static VetoResult vetoed(String scalpKind, String regime) {
            return new VetoResult(true, scalpKind, regime);
        }
    }

    public VetoResult evaluate(String scalpKind, ScalpStrategy.Action action,
                               String regime, AdxConfig cfg) {
        // Boolean.TRUE.equals treats a null flag as disabled.
        if (cfg == null || !Boolean.TRUE.equals(cfg.scalpFilterEnabled())) return VetoResult.clear();
        if (regime == null) return VetoResult.clear(); // fail-open: no fresh regime read
        // Only entries are gated. Every other action passes.
        boolean entry = action == ScalpStrategy.Action.ENTER_LONG
                || action == ScalpStrategy.Action.ENTER_SHORT;
        if (!entry) return VetoResult.clear();
        // Any regime other than exactly "trending" vetoes, including an unrecognised label.
        if ("scalp_macd".equals(scalpKind) && !"trending".equals(regime)) {
            return VetoResult.vetoed(scalpKind, regime);
        }
        // Kinds other than these two fall through to clear.
        if ("scalp_rsi".equals(scalpKind) && !"ranging".equals(regime)) {
            return VetoResult.vetoed(scalpKind, regime);
        }
        return VetoResult.clear();
    }
}
