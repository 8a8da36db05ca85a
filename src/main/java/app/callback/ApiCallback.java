/*
 * Receives a finished task's request code, success flag, non-null error and optional result data.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gal.tic.gapp.elementos.GlpiApiError;

public interface ApiCallback {
    void onResult(int taskCode, boolean success,
                  @NonNull GlpiApiError error, @Nullable Object data);
}
