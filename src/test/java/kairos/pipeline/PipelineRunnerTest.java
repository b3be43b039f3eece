/*
 * Checks the runner against the real step beans plus one extra step at order 65 that always
 * throws. Two cycles over one long signal are expected to log the entry, the failure and a
 * trailing skip, then a hold, the failure and a trailing skip again. This shows the steps ordered
 * after the failing one still run.
 */
package kairos.pipeline;

import static org.assertj.core.api.Assertions.assertThat;

import kairos.VenueTest;
import kairos.trace.ActivityCategory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

class PipelineRunnerTest extends VenueTest {

    @TestConfiguration
    static class FailingStep {
        @Bean
        PipelineStep failing() {
            return new PipelineStep() {
                public int order() { return 65; }
                public String name() { return "failing"; }
                public ActivityCategory category() { return ActivityCategory.RISK_GUARD; }
                public void run(CycleContext context) { throw new IllegalStateException("boom"); }
            };
        }
    }

    @Autowired
    PipelineRunner runner;

    @Test
    void eachCycleRunsTheStepsInOrderAndGoesOnPastAFailingStep() {
        signal("long", 0.5, 0.6);
        runner.runCycle();
        runner.runCycle();

        assertThat(events()).containsExactly("guard.evaluated", "trade.opened", "pipeline.step_failed",
                "trailing.skipped", "trade.hold", "pipeline.step_failed", "trailing.skipped");
        // LIMIT 1 picks the first failure row. Its category comes from the failing step, and its
        // error from the exception's simple class name and message.
        assertThat(db.queryForObject("SELECT category || ' ' || error FROM activity_log WHERE NOT success LIMIT 1",
                String.class)).isEqualTo("RISK_GUARD IllegalStateException: boom");
    }
}
