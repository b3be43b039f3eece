package kairos.trading.execute;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the most recent RSI values (daily, weekly, monthly) from
 * {@code btc_technical_sentiment} — the read side of the RSI veto.
 * <p>
 * Pure reads, no HTTP. Empty means the table is empty.
 */
@Repository
public class RsiReader {

    /** The RSI columns the veto activity reads. */
    public record Rsi(Double daily, Double weekly, Double monthly) {}

    private final NamedParameterJdbcTemplate jdbc;

    public RsiReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The newest RSI observation, or empty if none is on hand. */
    public Optional<Rsi> latest() {
        // This reader and RegimeReader each run their own query on btc_technical_sentiment, so the
        // RSI and regime values are not guaranteed to come from the same row.
        return jdbc.getJdbcTemplate().query("""
                SELECT rsi_14d, rsi_weekly, rsi_monthly FROM btc_technical_sentiment
                ORDER BY date DESC LIMIT 1
                """,
                (rs, n) -> new Rsi(
                        dbl(rs, "rsi_14d"),
                        dbl(rs, "rsi_weekly"),
                        dbl(rs, "rsi_monthly"))
        ).stream().findFirst();
    }

    private static Double dbl(ResultSet rs, String column)
            throws SQLException {
        // getBigDecimal keeps SQL NULL as null, where getDouble would return 0.0, so a missing RSI
        // stays distinct from a real zero.
        BigDecimal v = rs.getBigDecimal(column);
        return v == null ? null : v.doubleValue();
    }
}
