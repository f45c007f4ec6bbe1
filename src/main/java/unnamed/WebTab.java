package unnamed;

/**
 * One site tile of the web home screen: its name, start url and icon.
 */
public class WebTab {
    public String title;
    public String url;
    public int icon;

    public WebTab(String title, String url, int icon) {
        this.title = title;
        this.url = url;
        this.icon = icon;
    }
}
