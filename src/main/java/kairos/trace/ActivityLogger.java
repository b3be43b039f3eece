/*
 * Persists activity events: logSuccess and logFailure both funnel into write(), which serialises
 * the optional detail map to JSON and inserts a single activity_log row. Success rows carry detail
 * and no error; failure rows carry an error string and no detail.
 */
package kairos.trace;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/** Writes one {@code activity_log} row per outcome: category, event, success or failure, message, detail, error. */
@Component
public class ActivityLogger {

    private final NamedParameterJdbcTemplate jdbc;
    private final ObjectMapper json;

    public ActivityLogger(NamedParameterJdbcTemplate jdbc, ObjectMapper json) {
        this.jdbc = jdbc;
        this.json = json;
    }

    public void logSuccess(ActivityCategory category, String event, String message, Map<String, ?> detail) {
        write(category, event, true, message, detail, null);
    }

    public void logFailure(ActivityCategory category, String event, String message, String error) {
        write(category, event, false, message, null, error);
    }

    private void write(ActivityCategory category, String event, boolean success, String message,
                       Map<String, ?> detail, String error) {
        String detailJson;
        try {
            // A null detail stays SQL NULL. A map Jackson cannot serialise aborts before the
            // insert, so no partial row is written.
            detailJson = detail == null ? null : json.writeValueAsString(detail);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Activity detail is not serialisable", e);
        }
        // The JSON text is cast to jsonb in SQL, which lets readers pull fields out with ->>. The
        // category is stored as the enum constant's name, so renaming a constant changes the
        // stored value.
        jdbc.update("""
                INSERT INTO activity_log (category, event, success, message, detail, error)
                VALUES (:category, :event, :success, :message, CAST(:detail AS jsonb), :error)
                """, new MapSqlParameterSource()
                .addValue("category", category.name())
                .addValue("event", event)
                .addValue("success", success)
                .addValue("message", message)
                .addValue("detail", detailJson)
                .addValue("error", error));
    }
}
