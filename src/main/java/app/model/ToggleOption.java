package app.model;

/**
 * A label with a boxed Boolean flag; enabled may be null, so check it before unboxing.
 */
public class ToggleOption {
    public Boolean enabled;
    public String label;

    public ToggleOption(Boolean enabled2, String label2) {
        this.label = label2;
        this.enabled = enabled2;
    }
}
