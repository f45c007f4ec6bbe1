package unnamed;

/**
 * One bus shared by the whole process. ItemEvent carries the MediaItem it concerns.
 */
public class ItemBusHolder {

    private static aoo bus = new aoo();

    public static aoo getBus() {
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
