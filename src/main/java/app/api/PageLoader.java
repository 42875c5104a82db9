package app.api;

/**
 * Loads the item at position, with type passed as the request argument.
 */
public interface PageLoader {
    void loadPage(int position, String type);
}
