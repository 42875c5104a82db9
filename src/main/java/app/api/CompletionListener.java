/*
 * A single callback with no arguments and no result, so a lambda can implement it.
 */
package app.api;

public interface CompletionListener {
    void onComplete();
}
