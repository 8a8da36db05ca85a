/*
 * Fills DataCache's solution template list from API arrays. loadTemplates appends one template per
 * element without clearing the list, so calling it twice keeps both sets. updateTemplates then
 * finds the template whose order equals an element's id and overwrites its notes and solution type
 * name with that element's entities_id and solutiontypes_id text.
 */
package app.cyravia.parse;

import app.gapp.DataCache;
import gal.tic.gapp.elementos.SolutionTemplate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionTemplateLoader {
    public static void updateTemplates(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject data = jsonArray.getJSONObject(i);

            // Update the template with the same id.
            for (SolutionTemplate template :
                    DataCache.getSolutionTemplates()) {

                // Only the first matching template is changed, and ids with no match are skipped.
                if (template.getOrder() == data.getInt("id")) {
                    template.setNotes(data.getString("entities_id"));
                    template.setSolutionTypeName(data.getString("solutiontypes_id"));
                    break;
                }
            }
        }
    }

    public static void loadTemplates(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject data = jsonArray.getJSONObject(i);

            SolutionTemplate template = new SolutionTemplate(
                    data.getString("name"),
                    data.getInt("entities_id"),
                    data.getString("comment"),
                    data.getString("content"),
                    data.getInt("solutiontypes_id"),
                    data.getInt("id"));

            DataCache.getSolutionTemplates().add(template);
        }
    }
}
