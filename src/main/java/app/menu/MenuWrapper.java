package app.menu;

/**
 * Holds the menu object that a wrapper stands for.
 */
abstract class MenuWrapper<T> {

    /**
     * Package-private and final; subclasses read it directly.
     */
    final T wrappedObject;

    MenuWrapper(T wrappedObject) {
        this.wrappedObject = wrappedObject;
    }
}
