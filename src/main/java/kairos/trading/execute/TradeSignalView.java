/*
 * isLong and isShort match labels exactly, so null or other labels are neither.
 */
package kairos.trading.execute;

public record TradeSignalView(long id, String signal, double confidence, double composite) {
    public boolean isLong()  { return "long".equals(signal); }
    public boolean isShort() { return "short".equals(signal); }
}
