package module;

import com.instreamatic.adman.d_2;

import core.Plugin;

/**
 * A module bound to the ad manager: the manager sets itself through setAdman when the module is
 * bound, and null when it is unbound.
 */
public abstract class Source {
    private d_2 adman;

    public d_2 getAdman() {
        return adman;
    }

    public void setAdman(d_2 adman) {
        this.adman = adman;
    }

    public abstract Plugin[] getPlugins();

    public abstract String getId();
}
