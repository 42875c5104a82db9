package app.api;

/**
 * Loads the page numbered i, with str passed as the request argument.
 */
public interface PageLoader {
    void loadPage(int i, String str);
}
