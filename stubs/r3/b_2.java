// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad manager event.
package r3;

/**
 * What the ad manager reports to its listeners (b_3), on the main looper.
 */
public class b_2 {
    private final c_2 type;

    public b_2(c_2 type) {
        this.type = type;
    }

    public c_2 b() {
        return type;
    }

    public enum c_2 {
        READY,
        STARTED,
        COMPLETED,
        SKIPPED,
        FAILED,
        NONE
    }

    public interface b_3 {
        void x(b_2 event);
    }
}
