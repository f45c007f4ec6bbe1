/*
 * Video media item whose constructor fixes type 0 and mime "video/mp4". setPath also stores the
 * EncodeUtils-encoded path, and the item carries duration, width, height and a resolution string.
 */
package unnamed;

public class VideoItem extends MediaItem {
    private long duration;
    /**
     * Set on its own; nothing here derives it from width and height.
     */
    private String resolution;
    private String encodedPath;
    private int height;
    private int width;

    @Override
    public void setPath(String path) {
        super.setPath(path);
        this.encodedPath = EncodeUtils.encodePath(path);
    }

    public String getEncodedPath() {
        return encodedPath;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getResolution() {
        return resolution;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public VideoItem() {
        setType(0);
        setMime("video/mp4");
    }

    @Override
    protected void setType(int type) {
        super.setType(type);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
