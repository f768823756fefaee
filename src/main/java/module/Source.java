package module;

import com.instreamatic.adman.AdManager;

import core.Plugin;

/**
 * A module bound to the ad manager: the manager sets itself through setAdman when the module is
 * bound, and null when it is unbound.
 */
public abstract class Source {
    private AdManager adman;

    /**
     * This is null before the module is bound and after it is unbound.
     */
    public AdManager getAdman() {
        return adman;
    }

    public void setAdman(AdManager adman) {
        this.adman = adman;
    }

    public abstract Plugin[] getPlugins();

    public abstract String getId();
}
