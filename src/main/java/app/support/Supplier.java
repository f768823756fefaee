/*
 * Provides a value of type T through get(); marked KeepForSdk.
 */
package app.support;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface Supplier<T> {
    @KeepForSdk
    T get();
}
