/*
 * Public constants naming a manage-apps action, an extra key and an integer filter mode.
 */
package plus.actions;

import androidx.annotation.RecentlyNonNull;
import platform.services.client.core.common.annotation.PublicApi;

@PublicApi
public interface PlusIntentConstants {
    /**
     * Interface fields are implicitly public static final, so these explicit modifiers change
     * nothing.
     */
    @RecentlyNonNull
    @PublicApi
    public static final String manageAppsAction = "com.google.android.gms.plus.action.MANAGE_APPS";
    @PublicApi
    public static final int filterMode = 2;
    @RecentlyNonNull
    @PublicApi
    public static final String preselectedFilterExtra = "com.google.android.gms.extras.PRESELECTED_FILTER";
}
