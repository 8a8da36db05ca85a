/*
 * Applies a server configuration object: sets the maximum file size from max_size and rebuilds
 * GLPIClass.Companion's name list from the ext field of each documenttype entry.
 */
package app.cyravia.parse;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {
    public static void loadConfig(JSONObject config, ConfigGapp gapp) throws JSONException {
        GLPIClass.Companion companion = GLPIClass.Companion;

        // Clearing first keeps extensions from an earlier call out of the rebuilt list.
        companion.clearNames();

        gapp.setMaxFileSize(config.getInt("max_size"));

        JSONArray extensions = config.getJSONArray("documenttype");

        int extensionCount = extensions.length();

        for (int i = 0; i < extensionCount; i++) {
            JSONObject ext = extensions.getJSONObject(i);
            companion.getNames().add(ext.getString("ext"));
        }
    }
}
