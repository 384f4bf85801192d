/*
 * One callback with no arguments or result, run when an end step completes.
 */
package callback;

public interface EndCallback {

    void onEnd();
}
