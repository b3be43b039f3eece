/*
 * Reads the newest trade_signals row and flags a signal as acted on, so a caller can take the
 * latest signal and then mark its id.
 */
package kairos.trading.execute;

import java.util.Optional;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TradeSignalReader {

    private final NamedParameterJdbcTemplate jdbc;

    public TradeSignalReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Most recent signal (any state — caller decides what to do), if any. */
    public Optional<TradeSignalView> latest() {
        // ORDER BY id DESC LIMIT 1 picks the highest id. An empty table gives an empty list and so
        // an empty Optional, and getDouble turns a SQL NULL score into 0.0.
        return jdbc.getJdbcTemplate().query("""
                SELECT id, signal, confidence, composite_score
                FROM trade_signals ORDER BY id DESC LIMIT 1
                """, (rs, n) -> new TradeSignalView(
                rs.getLong("id"),
                rs.getString("signal"),
                rs.getDouble("confidence"),
                rs.getDouble("composite_score"))).stream().findFirst();
    }

    /**
     * Matches by id only, so an unknown id updates no row and raises no error.
     */
    public void markActedOn(long id) {
        jdbc.update("UPDATE trade_signals SET acted_on = true WHERE id = :id",
                new MapSqlParameterSource("id", id));
    }
}
