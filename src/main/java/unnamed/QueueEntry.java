package unnamed;

/**
 * Plain holder for a queue entry's label, URI and index, with no checks.
 */
public class QueueEntry {

    private String label;
    private String uri;
    private int index;


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
