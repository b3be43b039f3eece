/*
 * pass carries no check name, while fail names the failing check and its detail.
 */
package kairos.trading.guard;

public record GuardResult(boolean passed, String failedCheck, String detail) {
    public static GuardResult pass() {
        return new GuardResult(true, null, "all guards passed");
    }

    public static GuardResult fail(String check, String detail) {
        return new GuardResult(false, check, detail);
    }
}
