CREATE TABLE IF NOT EXISTS trade_signals (
    id              BIGSERIAL PRIMARY KEY,
    signal          TEXT NOT NULL,
    confidence      DOUBLE PRECISION NOT NULL,
    composite_score DOUBLE PRECISION NOT NULL,
    acted_on        BOOLEAN NOT NULL DEFAULT false,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS btc_funding_rates (
    id          BIGSERIAL PRIMARY KEY,
    rate        NUMERIC,
    recorded_at TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS btc_mempool_snapshots (
    id               BIGSERIAL PRIMARY KEY,
    context_label    TEXT,
    congestion_state TEXT,
    size_vmb         NUMERIC,
    fee_next_block   INTEGER,
    recorded_at      TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS btc_technical_sentiment (
    date           DATE PRIMARY KEY,
    ma_30d         NUMERIC,
    momentum_score NUMERIC,
    rsi_14d        NUMERIC,
    rsi_weekly     NUMERIC,
    rsi_monthly    NUMERIC
);

CREATE TABLE IF NOT EXISTS btc_intraday_adx (
    bar_time TIMESTAMPTZ PRIMARY KEY,
    regime   TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS btc_price_snapshots (
    id          BIGSERIAL PRIMARY KEY,
    price_usd   NUMERIC NOT NULL,
    recorded_at TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS trades (
    id                BIGSERIAL PRIMARY KEY,
    signal_id         BIGINT,
    lnm_order_id      TEXT,
    kind              TEXT NOT NULL,
    side              TEXT NOT NULL,
    quantity_usd      NUMERIC NOT NULL,
    leverage          INTEGER NOT NULL,
    margin_sats       BIGINT,
    entry_price       NUMERIC,
    stop_loss         NUMERIC,
    take_profit       NUMERIC,
    opening_fee_sats  BIGINT,
    liquidation_price NUMERIC,
    status            TEXT NOT NULL,
    exit_price        NUMERIC,
    pnl_sats          BIGINT,
    close_reason      TEXT,
    closing_fee_sats  BIGINT,
    created_at        TIMESTAMPTZ NOT NULL DEFAULT now(),
    closed_at         TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS trailing_stop_updates (
    id                 BIGSERIAL PRIMARY KEY,
    trade_id           BIGINT NOT NULL REFERENCES trades (id),
    old_stop           NUMERIC,
    new_stop           NUMERIC NOT NULL,
    price_at_update    NUMERIC,
    unrealized_pnl_pct NUMERIC,
    created_at         TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS activity_log (
    id         BIGSERIAL PRIMARY KEY,
    created_at TIMESTAMPTZ NOT NULL DEFAULT now(),
    category   TEXT NOT NULL,
    event      TEXT NOT NULL,
    success    BOOLEAN NOT NULL,
    message    TEXT,
    detail     JSONB,
    error      TEXT
);
