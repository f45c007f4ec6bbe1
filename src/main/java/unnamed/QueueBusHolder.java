package unnamed;

/**
 * One bus shared by the whole process. PlayQueueDialog posts QueueEvent, which carries no data,
 * after changing the repeat mode.
 */
public class QueueBusHolder {

    private static aoo bus = new aoo();

    public static aoo getBus(){
        return bus;
    }

    public static class QueueEvent{

    }
}
