/*
 * Reports how initialization ended: onInitialized on success, otherwise onError with a message
 * such as appId is NULL.
 */
package callback;

public interface InitCallback {

    void onError(String error);

    void onInitialized();
}
