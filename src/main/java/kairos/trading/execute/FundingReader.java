package kairos.trading.execute;

import java.math.BigDecimal;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the most recent known BTC funding rate from
 * {@code btc_funding_rates}.
 * <p>
 * Used by the executor's funding check for short entries. No HTTP —
 * it reads the locally-collected row.
 */
@Repository
public class FundingReader {

    private final NamedParameterJdbcTemplate jdbc;

    public FundingReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The newest non-null funding rate, or empty if none is on hand. */
    public Optional<BigDecimal> latestRate() {
        // id DESC breaks ties between rows with the same recorded_at, so repeated reads pick the
        // same row. If no row has a rate, the result is an empty Optional.
        return jdbc.getJdbcTemplate().query("""
                SELECT rate FROM btc_funding_rates
                WHERE rate IS NOT NULL ORDER BY recorded_at DESC, id DESC LIMIT 1
                """,
                (rs, n) -> rs.getBigDecimal("rate")
        ).stream().findFirst();
    }
}
