package kairos.config;

/** {@code kairos.scalp}: one block per scalp leg. */
public record ScalpConfig(RsiScalpConfig rsi, MacdScalpConfig macd) {}
