package app.callback;

import d.b.h0;
import d.b.i0;

import gal.tic.gapp.elementos.GlpiApiError;

/**
 * Reports a finished task, tagged with the code it was started with.
 */
public interface ApiCallback {
    void onResult(int taskCode, boolean success,
                  @h0 GlpiApiError error, @i0 Object data);
}
