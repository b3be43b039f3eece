package kairos.trading.guard;

import kairos.config.MempoolConfig;
import kairos.trading.execute.Direction;
import kairos.trading.execute.MempoolReader;

import org.springframework.stereotype.Component;

/**
 * Vetoes a LONG while the mempool context is {@code demand_surge}. Other
 * contexts and SHORTs are never vetoed.
 *
 * <p>{@code null} direction / mempool / disabled cfg ⇒ fail-open (clear).
 */
@Component
public class MempoolGate {

    /**
     * On a veto, sizeVmb and feeNextBlock are copied from the mempool reading for logging and may
     * be null.
     */
    public record VetoResult(boolean vetoed, String context, Double sizeVmb, Integer feeNextBlock) {
        public static VetoResult clear() {
            return new VetoResult(false, null, null, null);
        }

        public static VetoResult vetoed(String context, Double sizeVmb, Integer feeNextBlock) {
            return new VetoResult(true, context, sizeVmb, feeNextBlock);
        }
    }

    public VetoResult evaluate(Direction dir, MempoolReader.Mempool mem, MempoolConfig cfg) {
        // A null gateEnabled flag counts as disabled.
        if (cfg == null || !Boolean.TRUE.equals(cfg.gateEnabled()) || mem == null || dir == null) {
            return VetoResult.clear();
        }
        // Only the exact label "demand_surge" vetoes, and only for LONG.
        if (dir == Direction.LONG && "demand_surge".equals(mem.context())) {
            return VetoResult.vetoed(mem.context(), mem.sizeVmb(), mem.feeNextBlock());
        }
        return VetoResult.clear();
    }
}
