/*
 * Binder carrying a GalsaTraService, which package code can reach through its service field.
 */
package uk.co.galsatra.dialer;

import android.os.Binder;

public final class LocalBinder extends Binder {
    final GalsaTraService service;

    public LocalBinder(final GalsaTraService service) {
        super();
        this.service = service;
    }
}
