/*
 * Runs the pipeline on a fixed schedule. The injected steps are sorted by order() once, and each
 * cycle hands a fresh CycleContext to them in that order. Any step's RuntimeException is logged
 * under that step's category, and the next step still runs.
 */
package kairos.pipeline;

import java.util.Comparator;
import java.util.List;

import kairos.trace.ActivityLogger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Runs every {@link PipelineStep} in {@code order()} once a cycle; a failing step does not stop the cycle. */
@Component
public class PipelineRunner {

    private final List<PipelineStep> steps;
    private final ActivityLogger activityLogger;

    public PipelineRunner(List<PipelineStep> steps, ActivityLogger activityLogger) {
        // The sort is stable, so steps with equal order keep the injected list's order.
        this.steps = steps.stream().sorted(Comparator.comparingInt(PipelineStep::order)).toList();
        this.activityLogger = activityLogger;
    }

    @Scheduled(fixedRateString = "${kairos.schedule.cycle-ms:300000}")
    public void runCycle() {
        CycleContext context = new CycleContext();
        for (PipelineStep step : steps) {
            try {
                step.run(context);
            } catch (RuntimeException e) {
                activityLogger.logFailure(step.category(), "pipeline.step_failed",
                        "Step " + step.name() + " failed", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
}
