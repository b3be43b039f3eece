/*
 * Returns the regime label of the newest btc_intraday_adx row whose bar_time lies within the
 * configured number of hours before now.
 */
package kairos.trading.guard;

import java.util.List;
import java.util.Optional;

import kairos.config.PipelineConfig;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/** Reads the most recent fresh intraday ADX regime label. Empty if none within
 *  the configured staleness window. */
@Component
public class AdxRegimeReader {

    private final JdbcTemplate jdbc;
    private final PipelineConfig config;

    public AdxRegimeReader(JdbcTemplate jdbc, PipelineConfig config) {
        this.jdbc = jdbc;
        this.config = config;
    }

    public Optional<String> currentRegime() {
        int staleAfterHours = config.adx().intradayStaleAfterHours();
        // make_interval(hours => ?) builds the staleness window; for example, 6 hours at 12:00
        // accepts bars from 06:00 onward. No matching row yields an empty Optional.
        List<String> rows = jdbc.query("""
                SELECT regime FROM btc_intraday_adx
                WHERE bar_time >= now() - make_interval(hours => ?)
                ORDER BY bar_time DESC LIMIT 1
                """, (rs, n) -> rs.getString("regime"), staleAfterHours);
        return rows.stream().findFirst();
    }
}
