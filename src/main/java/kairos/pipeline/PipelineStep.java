package kairos.pipeline;

import kairos.trace.ActivityCategory;

/** One step of the pipeline cycle; the runner runs every step bean in {@link #order()}. */
public interface PipelineStep {

    int order();

    String name();

    /** The activity-log category a failure of this step is written under. */
    ActivityCategory category();

    void run(CycleContext context);
}
