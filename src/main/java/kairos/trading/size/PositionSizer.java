package kairos.trading.size;

import org.springframework.stereotype.Component;

/**
 * Maps a decision confidence to a position size between the given minimum and maximum USD,
 * clamped to that range and rounded to whole dollars.
 */
@Component
public class PositionSizer {

  public int size(double confidence, int minPositionUsd, int maxPositionUsd) {
    // Confidence is not range-checked before this, so a value outside 0..1 can land outside the
    // bounds.
    final double raw = minPositionUsd + confidence * (maxPositionUsd - minPositionUsd);
    // For example, confidence 1.5 with bounds 100..500 gives 700, which is clamped to 500.
    final double clamped = Math.max(minPositionUsd, Math.min(maxPositionUsd, raw));
    return (int) Math.round(clamped);
  }
}
