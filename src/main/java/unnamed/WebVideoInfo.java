/*
 * Holds one media item found on a web page: its URL, title, mime type, resolution text and size.
 */
package unnamed;

public class WebVideoInfo implements Playable
{
	private int size;
	private String url;
	private String title;
	private String mimeType;
	private String resolution;
	private String quality;
	
	public WebVideoInfo() {
	    // A default title keeps list rows from showing null when no title is set.
	    this.title = "Media";
    }

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	@Override
	public String getQuality() {
		return this.quality;
	}

}
