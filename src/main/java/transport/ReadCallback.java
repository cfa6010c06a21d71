/*
 * Receives a start signal, progress as a count out of total, and completion with the result text.
 */
package transport;

public interface ReadCallback {
    void onStart();
    void onProgress(long progress, long total);
    void onComplete(String data);
}
