/*
 * Throttles VAST loading and expires received ads using two timestamps: the last failed attempt
 * and the last successful receive. applyResult maps a load outcome onto the cap: failures feed
 * recordShow, which counts failures within a window, and successes reset that count and set how
 * long received ads stay valid. canLoad reads the failure count and window, while isValid reads
 * the receive time and interval. Intervals are stored in seconds and compared with millisecond
 * differences, hence the multiplications by 1000.
 */
package vast;

import com.instreamatic.vast.model.VASTAd;
import com.instreamatic.vast.model.VASTInline;

import java.util.Date;
import java.util.List;

public class FrequencyCap {
    private Date lastShown;
    private Date lastReceived;
    /**
     * Failure count within failInterval at which canLoad starts refusing.
     */
    private int maxImpressions = 2;
    /**
     * Seconds; the window for counting failures and for blocking loads once the limit is reached.
     */
    private long failInterval = 60;
    /**
     * Seconds that received ads stay valid; replaced after each success.
     */
    private long receiveInterval = 300;
    private int failCount = 0;

    static void applyResult(FrequencyCap frequencyCap, boolean failed, List<VASTAd> ads) {
        if (failed) {
            frequencyCap.recordShow(new Date());
            frequencyCap.setLastReceived(null);
        } else {
            frequencyCap.reset();
            frequencyCap.setLastReceived(new Date());
            frequencyCap.updateReceiveInterval(ads);
        }
    }

    private long sinceLastReceived(Date current) {
        // Milliseconds since the reference time, or 0 when it was never set.
        return lastReceived == null ? 0 : current.getTime() - lastReceived.getTime();
    }

    private long sinceLastShown(Date current) {
        return lastShown == null ? 0 : current.getTime() - lastShown.getTime();
    }

    public boolean isValid() {
        long sinceLastReceived = sinceLastReceived(new Date());
        return lastReceived == null || sinceLastReceived < receiveInterval * 1000;
    }

    /**
     * Example: failures at 0 s and 30 s give a count of 2; a third at 100 s, 70 s after the
     * second, restarts the count at 1. The first failure sees 0 elapsed and just increments.
     */
    public void recordShow(Date date) {
        failCount++;

        long sinceLastShown = sinceLastShown(date);
        if (sinceLastShown > failInterval * 1000)
            failCount = 1;

        lastShown = date;
    }

    /**
     * Example: after failures at 0 s and 30 s, loads are refused through the 90000 ms mark and
     * allowed after it. A failInterval of 0 or less never blocks.
     */
    public boolean canLoad() {
        boolean result = true;

        if (failCount >= maxImpressions && lastShown != null) {
            long interval = sinceLastShown(new Date());

            if (failInterval > 0 && interval <= failInterval * 1000) {
                result = false;
            }
        }

        return result;
    }

    public void reset() {
        lastShown = null;
        failCount = 0;
    }

    public void setReceiveInterval(long receiveInterval) {
        this.receiveInterval = receiveInterval;
    }

    public void updateReceiveInterval(List<VASTAd> ads) {
        // Sentinel meaning no usable Expires value was found.
        long minimumExpiration = 1000000;

        for (VASTAd ad : ads) {
            VASTInline inline = ad instanceof VASTInline ? (VASTInline) ad : null;
            if (inline == null)
                continue;

            // A missing Expires extension counts as 0 and is skipped; non-numeric text makes
            // parseLong throw NumberFormatException.
            String expiresAt = inline.extensions != null && inline.extensions.containsKey("Expires") ? inline.extensions.get("Expires").text : "0";
            long expires = Long.parseLong(expiresAt.trim());
            // Keeps the smallest positive value below the sentinel. Example: Expires of 120 and
            // 600 give a 120 s interval; none gives the 300 s default.
            if (expires > 0 && expires < minimumExpiration)
                minimumExpiration = expires;
        }

        setReceiveInterval(minimumExpiration == 1000000 ? 5 * 60 : minimumExpiration);
    }

    public void setLastReceived(Date lastReceived) {
        this.lastReceived = lastReceived;
    }

    /**
     * Diagnostic text pairing each counter or elapsed time with its limit, times in milliseconds.
     */
    @Override
    public String toString() {
        Date current = new Date();

        long sinceLastShown = sinceLastShown(current);
        long sinceLastReceived = sinceLastReceived(current);

        return String.format(
                "%s; %s; %s",
                "fail: " + failCount + " - " + maxImpressions,
                "intervalFail: " + sinceLastShown + " - " + failInterval * 1000,
                "receiveVAST: " + sinceLastReceived + " - " + receiveInterval * 1000
        );
    }
}
