package kairos.trading.execute;

import java.math.BigDecimal;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the most recent technical regime from
 * {@code btc_technical_sentiment}.
 * <p>
 * Used by the executor to confirm a downtrend before a short entry.
 * Empty means the table is empty, and the downtrend is then not
 * confirmed.
 */
@Repository
public class RegimeReader {

    /** The regime columns the check reads: the 30-day moving average and
     *  the momentum score. */
    public record Regime(BigDecimal ma30, Double momentum) {
        /**
         * Price below the 30-day average with momentum below the ceiling.
         * A missing average or momentum refuses to confirm rather than
         * assuming a downtrend.
         */
        public boolean downtrendConfirmed(BigDecimal price, double momentumCeiling) {
            // Both comparisons are strict, so a price equal to ma30 or a momentum equal to the
            // ceiling does not confirm. Price must be non-null. For example, price 58000, ma30
            // 60000, momentum -0.3 and ceiling 0 confirm a downtrend.
            return ma30 != null && momentum != null
                    && price.compareTo(ma30) < 0
                    && momentum < momentumCeiling;
        }
    }

    private final NamedParameterJdbcTemplate jdbc;

    public RegimeReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The newest regime observation, or empty if none is on hand. */
    public Optional<Regime> latest() {
        return jdbc.getJdbcTemplate().query("""
                SELECT ma_30d, momentum_score FROM btc_technical_sentiment
                ORDER BY date DESC LIMIT 1
                """,
                (rs, n) -> {
                    // Momentum is read as a BigDecimal so that a NULL stays null instead of
                    // becoming 0.0. A null momentum is never treated as a confirmed downtrend.
                    BigDecimal momentum = rs.getBigDecimal("momentum_score");
                    return new Regime(
                            rs.getBigDecimal("ma_30d"),
                            momentum == null ? null : momentum.doubleValue());
                }
        ).stream().findFirst();
    }
}
