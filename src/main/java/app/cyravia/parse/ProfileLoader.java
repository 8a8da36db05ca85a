/*
 * Replaces DataCache's profile list with one Profile per array element, built from its id, its
 * name, and the id and is_recursive of its first entity; an element with an empty entities array
 * throws JSONException.
 */
package app.cyravia.parse;

import app.gapp.DataCache;
import gal.tic.gapp.elementos.Profile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLoader {
    public static void loadProfiles(JSONArray profileArray) throws JSONException {
        DataCache.setProfiles(new ArrayList<>());

        for (int i = 0; i < profileArray.length(); i++) {

            JSONObject profile = profileArray.getJSONObject(i);

            Profile thisProfile = new Profile(
                    profile.getInt("id"),
                    profile.getString("name"),
                    profile.getJSONArray("entities").getJSONObject(0).getInt("id"),
                    profile.getJSONArray("entities").getJSONObject(0).getInt("is_recursive"));

            DataCache.getProfiles().add(thisProfile);
        }
    }
}
