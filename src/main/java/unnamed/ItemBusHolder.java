/*
 * Holds one process-wide Otto Bus that carries a MediaItem wrapped in an ItemEvent, which exposes
 * the item only through a getter.
 */
package unnamed;

import com.squareup.otto.Bus;

public class ItemBusHolder {

    private static Bus bus = new Bus();

    public static Bus getBus() {
        return bus;
    }

    public static class ItemEvent {
        private MediaItem item;

        public ItemEvent(MediaItem item) {
            this.item = item;
        }

        public MediaItem getItem() {
            return item;
        }
    }
}
