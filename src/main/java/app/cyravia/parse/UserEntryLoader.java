package app.cyravia.parse;

import gal.tic.gapp.elementos.GlpiUser;

import org.json.JSONArray;
import org.json.JSONException;

public class UserEntryLoader {
    /**
     * Reads each object of the user array; nothing is stored.
     *
     * @param users      the user array.
     * @param user the glpi user.
     */
    public static void iterateUsers(JSONArray users, GlpiUser user) throws JSONException {

        // Any element that is not a JSON object makes this throw JSONException.
        for (int i = 0; i < users.length(); i++) {
            users.getJSONObject(i);
        }
    }


}
