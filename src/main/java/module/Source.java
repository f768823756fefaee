package module;

import com.instreamatic.fenvelia.d_2;

import core.Plugin;

/**
 * A module bound to the ad manager: the manager sets itself through setFenvelia when the module is
 * bound, and null when it is unbound.
 */
public abstract class Source {
    private d_2 fenvelia;

    public d_2 getFenvelia() {
        return fenvelia;
    }

    public void setFenvelia(d_2 fenvelia) {
        this.fenvelia = fenvelia;
    }

    public abstract Plugin[] getPlugins();

    public abstract String getId();
}
