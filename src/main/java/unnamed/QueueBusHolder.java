/*
 * Holds one process-wide Otto Bus for queue events; QueueEvent carries no data.
 */
package unnamed;

import com.squareup.otto.Bus;

public class QueueBusHolder {

    private static Bus bus = new Bus();

    public static Bus getBus(){
        return bus;
    }

    public static class QueueEvent{

    }
}
