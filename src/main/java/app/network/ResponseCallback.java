/*
 * Receives a request's outcome: onSuccess with parsed data, or onError with the failure.
 */
package app.network;

public interface ResponseCallback<D> {

    void onSuccess(D data);

    void onError(Throwable throwable);
}
