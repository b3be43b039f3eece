/*
 * Pipeline step that runs the trade executor on each cycle under the TRADE category. Its order
 * value of 60 is ten below the trailing-stop step's 70.
 */
package kairos.trading.steps;

import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.trace.ActivityCategory;
import kairos.trading.execute.TradeExecutor;

import org.springframework.stereotype.Component;

/** 60 — run the trade executor. */
@Component
public class TradeExecutionStep implements PipelineStep {

  private final TradeExecutor tradeExecutor;

  public TradeExecutionStep(TradeExecutor tradeExecutor) {
    this.tradeExecutor = tradeExecutor;
  }

  @Override
  public int order() {
    return 60;
  }

  @Override
  public String name() {
    return "trade";
  }

  @Override
  public ActivityCategory category() {
    return ActivityCategory.TRADE;
  }

  @Override
  public void run(CycleContext context) {
    // The cycle context is not passed on, so the executor gets no per-cycle data from this step.
    tradeExecutor.execute();
  }
}
