/*
 * Receives a loader's outcomes: either an unsupported-asset signal or a result id with its
 * payload.
 */
package fonts;

public interface LoadCallback {
    void onUnsupported();
    void onResult(int result, Object args);
}
