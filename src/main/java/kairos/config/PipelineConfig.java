package kairos.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** The {@code kairos.*} settings the trading cycle, trailing stops and scalp legs read. */
@ConfigurationProperties(prefix = "kairos")
public record PipelineConfig(TradingConfig trading, RsiConfig rsi, MempoolConfig mempool,
                             AdxConfig adx, ScalpConfig scalp) {}
