package unnamed;

/**
 * One bus shared by the whole process. PlayerEvent carries no data, so receivers only learn that
 * it was posted.
 */
public class PlayerBusHolder {

    private static aoo bus = new aoo();

    public static aoo getBus(){
        return bus;
    }

    public static class PlayerEvent{

    }
}
