package unnamed;

/**
 * Plain holder for a supported device kind's label, description and icon, with no checks.
 */
public class SupportedDevice {

    private String label;
    private String description;
    private int icon;


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
