/*
 * Image media item whose constructor fixes type 2 and mime "image/jpeg"; setPath also stores the
 * EncodeUtils-encoded path.
 */
package unnamed;

public class ImageItem extends MediaItem {

    private String encodedPath;

    public String getEncodedPath() {
        return encodedPath;
    }

    public ImageItem() {
        setType(2);
        setMime("image/jpeg");
    }

    @Override
    protected void setType(int type) {
        super.setType(type);
    }

    @Override
    public void setPath(String path) {
        super.setPath(path);
        this.encodedPath = EncodeUtils.encodePath(path);
    }
}
