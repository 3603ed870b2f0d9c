/*
 * Holds a two-part remaining amount and returns reduced copies, leaving the original unchanged.
 */
package fm.wars.gomoku;

public class Countdown {
    public long wholeUnits;
    public long fractionUnits;

    public Countdown subtract(long val) {
        Countdown r = new Countdown();
        r.wholeUnits = wholeUnits;
        r.fractionUnits = fractionUnits;
        r.fractionUnits = r.fractionUnits - val;
        if (r.fractionUnits < 0) {
            // The shortfall comes off the whole part unscaled: whole 5, fraction 3, subtract 7
            // gives fraction -4, then whole 1 and fraction 0.
            r.wholeUnits = r.wholeUnits + r.fractionUnits;
            r.fractionUnits = 0;
        }
        return r;
    }

    public boolean isExpired() {
        if (fractionUnits > 0 || wholeUnits > 0) {
            return false;
        }
        return true;
    }
}
