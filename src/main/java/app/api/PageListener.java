/*
 * Two callbacks: one reports a new int position, the other takes no arguments.
 */
package app.api;

public interface PageListener {
    void onPageChanged(int position);

    void onLoaded();
}
