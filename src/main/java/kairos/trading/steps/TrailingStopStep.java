/*
 * Pipeline step that runs the trailing-stop updater, reported under TRADE like the trade step. Its
 * order value of 70 is ten above that step's 60, which fixes how the two are placed relative to
 * each other.
 */
package kairos.trading.steps;

import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.trace.ActivityCategory;
import kairos.trading.trail.TrailingStopUpdater;

import org.springframework.stereotype.Component;

/** 70 — run the trailing-stop updater. */
@Component
public class TrailingStopStep implements PipelineStep {

  private final TrailingStopUpdater trailingStopUpdater;

  public TrailingStopStep(TrailingStopUpdater trailingStopUpdater) {
    this.trailingStopUpdater = trailingStopUpdater;
  }

  @Override
  public int order() {
    return 70;
  }

  @Override
  public String name() {
    return "trailing";
  }

  @Override
  public ActivityCategory category() {
    return ActivityCategory.TRADE;
  }

  @Override
  public void run(CycleContext context) {
    // The context is unused here; the updater loads the open composite trades and the current
    // price itself.
    trailingStopUpdater.updateTrailingStops();
  }
}
