/*
 * Supplies the play service binder and receives notice when casting is unavailable.
 */
package com.torsavia.cast.xcast;

import com.torsavia.cast.xcast.service.PlayService;

public interface PlayServiceProvider {
    PlayService.PlayBinder getPlayService();

    void onCastUnavailable();
}
