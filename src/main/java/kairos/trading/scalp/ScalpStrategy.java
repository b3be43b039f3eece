package kairos.trading.scalp;

import java.math.BigDecimal;
import java.util.List;

import kairos.config.ScalpConfig;
import kairos.trading.execute.Direction;

/**
 * A scalping leg: indicator math over recent closes mapped to an {@link Action} for a flat or
 * open position. {@code ENTER_LONG}/{@code ENTER_SHORT} open and {@code EXIT} closes.
 *
 * <p>Legs register as Spring beans, take their own {@code scalp.*} config block and ledger
 * tag, and the {@link ScalpExecutor} runs every enabled one.
 */
public interface ScalpStrategy {

    /**
     * NONE means flat with no entry, and HOLD means open with no exit. The executor only logs
     * both.
     */
    enum Action { NONE, ENTER_LONG, ENTER_SHORT, EXIT, HOLD }

    /** The decision plus the reported value (RSI, or the MACD histogram of the last point). */
    record Decision(Action action, Double value) {}

    /** The leg's slice of the {@code scalp.*} block, normalised for the shared {@code tryOpen}. */
    record ScalpParams(long marginSats, int leverage, double stopLossPct, double takeProfitPct,
                      int maxOpenPositions) {}

    /** Stable leg id — also the ledger tag for its trades. */
    String kind();

    /**
     * When this returns false the executor skips the leg entirely, including exits for its open
     * positions. The shown legs treat a null flag as disabled.
     */
    boolean enabled(ScalpConfig config);

    /** Closes this leg needs — sized to its indicator's warm-up. */
    int lookback(ScalpConfig config);

    /**
     * Read on every evaluation, so config changes apply from the next tick.
     */
    ScalpParams params(ScalpConfig config);

    /**
     * Map closes (oldest-first) to an intent.
     *
     * @param openDir this leg's open position, or {@code null} when flat
     * @return the intent; {@code value} is the reported indicator reading
     */
    Decision decide(List<BigDecimal> closesOldestFirst, Direction openDir, ScalpConfig config);
}
