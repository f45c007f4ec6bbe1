/*
 * Plain data holder for one media file, used as the Playable handed to casting code. Subclasses
 * set the type code (0 video, 1 audio, 2 image) through the protected setType.
 */
package unnamed;

public class MediaItem implements Playable {
    private String title;
    private String path;
    private long time;
    private int type;
    private String mime;
    /**
     * Stays -1 until setPosition gives a real index.
     */
    private int position = -1;
    /**
     * Items start enabled.
     */
    private boolean enabled = true;
    private long size;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    /**
     * Protected, so the type is fixed by subclass constructors rather than by callers.
     */
    protected void setType(int type) {
        this.type = type;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
