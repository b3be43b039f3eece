package kairos.config;

/** {@code kairos.trading}: the composite executor's kill switch, sizing, risk and short settings. */
public record TradingConfig(boolean enabled, long minReserveSats, int maxOpenPositions, int leverage,
                            int minPositionUsd, int maxPositionUsd, double stopLossPct,
                            double takeProfitPct, double closeThreshold, Boolean shortsEnabled,
                            double shortEntryThreshold, Integer shortMaxPositionUsd,
                            double shortStopLossPct, double shortTakeProfitPct,
                            double regimeMomentumCeiling, double shortFundingGate,
                            double trailingTriggerPct, double trailingDistancePct) {}
