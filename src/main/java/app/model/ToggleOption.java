/*
 * Pairs a label with a nullable Boolean flag; both fields are public.
 */
package app.model;

public class ToggleOption {
    public Boolean enabled;
    public String label;

    public ToggleOption(Boolean enabled, String label) {
        this.label = label;
        this.enabled = enabled;
    }
}
