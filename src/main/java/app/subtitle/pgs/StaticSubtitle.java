package app.subtitle.pgs;

import java.util.List;

import k2.d_2;

final class StaticSubtitle implements d_2 {

    private final List<k2.a_2> cues;

    public StaticSubtitle(List<k2.a_2> cues) {
        this.cues = cues;
    }

    /**
     * The same cue list is returned for every time, so all cues show throughout.
     */
    @Override
    public List<k2.a_2> c(long timeUs) {
        return cues;
    }

    @Override
    public int a(long timeUs) {
        return -1;
    }

    @Override
    public long b(int index) {
        return 0;
    }

    @Override
    public int d() {
        return 1;
    }

}
