/*
 * compare casts both arguments and hands them to compareItems, which deals with the same object
 * and with null before it compares getSize values.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;

/**
 * Orders WebVideoInfo by getSize, ascending, with null first. Any other type throws
 * ClassCastException.
 */
public class WebVideoInfoComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        return compareItems((WebVideoInfo) o1, (WebVideoInfo) o2);
    }

    public int compareItems(WebVideoInfo o1, WebVideoInfo o2) {
        if (o1 == o2) {
            return 0;
        }

        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        if (o1.getSize() < o2.getSize()) {
            return -1;
        } else if (o1.getSize() > o2.getSize()) {
            return 1;
        }

        return 0;
    }



    /**
     * Returns a comparator with the opposite order, so larger sizes come first and null comes
     * last.
     */
    @Override
    public Comparator<WebVideoInfo> reversed() {
        return Collections.reverseOrder(this);
    }
}
