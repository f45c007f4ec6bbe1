/*
 * Audio media item whose constructor fixes type 1 and mime "audio/x-mpg". setPath keeps an
 * EncodeUtils-encoded copy of the path next to the plain one, alongside the album, artist, track
 * and duration fields.
 */
package unnamed;

public class AudioItem extends MediaItem {
    private long albumId;
    private long duration;
    private String encodedPath;
    private String artist;
    private int trackNumber;

    public String getEncodedPath() {
        return encodedPath;
    }

    /**
     * This override is what keeps encodedPath in step with the path; encodedPath stays null until
     * a path is set.
     */
    @Override
    public void setPath(String path) {
        super.setPath(path);
        this.encodedPath = EncodeUtils.encodePath(path);
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public AudioItem() {
        setType(1);
        setMime("audio/x-mpg");
    }

    @Override
    protected void setType(int type) {
        super.setType(type);
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
