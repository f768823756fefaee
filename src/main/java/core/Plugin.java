package core;

/**
 * A plugin that a module brings to the ad manager.
 */
public interface Plugin {
}
