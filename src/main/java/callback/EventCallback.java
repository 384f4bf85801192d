/*
 * Receives the known region code from CallbackDispatcher.refresh, or an error text when none is
 * known.
 */
package callback;

public interface EventCallback {

    void onRegion(String region);

    void onError(String error);
}
