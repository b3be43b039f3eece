/*
 * Writes one audit row for each stop tightening into trailing_stop_updates and counts those rows
 * through named-parameter JDBC. The updater calls insert only after the new stop has been sent to
 * the exchange and saved on the trade row.
 */
package kairos.trading.trail;

import java.math.BigDecimal;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Persistence for trailing_stop_updates. */
@Repository
public class TrailingStopUpdateRepository {

  private final NamedParameterJdbcTemplate jdbc;

  public TrailingStopUpdateRepository(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  public void insert(
      long tradeId,
      BigDecimal oldStop,
      BigDecimal newStop,
      BigDecimal priceAtUpdate,
      BigDecimal unrealizedPnlPct) {
    // Keys must match the :placeholders in the SQL below; "price" and "pnl" are short names that
    // feed the price_at_update and unrealized_pnl_pct columns.
    final MapSqlParameterSource params =
        new MapSqlParameterSource()
            .addValue("tradeId", tradeId)
            .addValue("oldStop", oldStop)
            .addValue("newStop", newStop)
            .addValue("price", priceAtUpdate)
            .addValue("pnl", unrealizedPnlPct);
    jdbc.update(
        """
        INSERT INTO trailing_stop_updates
          (trade_id, old_stop, new_stop, price_at_update, unrealized_pnl_pct)
        VALUES (:tradeId, :oldStop, :newStop, :price, :pnl)
        """,
        params);
  }

  /** Number of stop updates recorded. */
  public long count() {
    // queryForObject is declared as possibly returning null, so the next line maps a null result
    // to zero instead of unboxing it.
    final Long n =
        jdbc.getJdbcTemplate()
            .queryForObject("SELECT count(*) FROM trailing_stop_updates", Long.class);
    return n == null ? 0L : n;
  }
}
