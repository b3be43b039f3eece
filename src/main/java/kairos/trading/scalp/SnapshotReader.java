package kairos.trading.scalp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Recent BTC closes for the scalp indicators, read from {@code btc_price_snapshots}.
 */
@Repository
public class SnapshotReader {

    private final NamedParameterJdbcTemplate jdbc;

    public SnapshotReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Up to {@code limit} most recent closes, ordered OLDEST-first — the indicators want
     * chronological order. Empty when the table has no rows.
     */
    public List<BigDecimal> recentCloses(int limit) {
        // id DESC breaks recorded_at ties — the newest insert wins.
        List<BigDecimal> descending = jdbc.query(
                "SELECT price_usd FROM btc_price_snapshots ORDER BY recorded_at DESC, id DESC LIMIT :limit",
                new MapSqlParameterSource("limit", limit),
                (rs, n) -> rs.getBigDecimal("price_usd"));
        // The newest-first page is reversed into oldest-first order. With fewer rows than limit
        // the list is just shorter, and the strategies treat that as too little history.
        var chronological = new ArrayList<>(descending);
        Collections.reverse(chronological);
        return chronological;
    }
}
