/*
 * Sorts relation records from API arrays into three shared GLPIClass.Companion lists by each
 * UserGroupRelation's rank: 1 goes to getUserGroups, 2 to getGroupRelations, 3 to
 * getExtraGroupRelations, and other ranks are dropped. Each loader builds the relation from a
 * fixed first argument (2 for groups, 3 for suppliers, 1 for users), the record's type and its id
 * text. The lists are only appended to here, so repeated calls add repeated entries.
 * loadUserRelations also marks the user's ticket as owned when a user link matches that user.
 */
package app.cyravia.parse;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.UserGroupRelation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupLoader {
    public static void loadGroupRelations(JSONArray groupUsers) throws JSONException {
        // Fill user group sets.
        for (int i = 0; i < groupUsers.length(); i++) {
            JSONObject userGroup = (JSONObject) groupUsers.get(i);
            // groups_id is read as text, and a missing type or groups_id throws JSONException and
            // stops the loop.
            UserGroupRelation relation = new UserGroupRelation(2, userGroup.getInt("type"), userGroup.getString("groups_id"));

            switch (relation.getRank()) {
                case 1:
                    GLPIClass.Companion.getUserGroups().add(relation);

                    break;
                case 2:
                    GLPIClass.Companion.getGroupRelations().add(relation);
                    break;
                case 3:
                    GLPIClass.Companion.getExtraGroupRelations().add(relation);

                    break;
            }
        }
    }

    public static void loadSupplierRelations(JSONArray supplierGroups) throws JSONException {
        for (int i = 0; i < supplierGroups.length(); i++) {
            JSONObject userGroup = (JSONObject) supplierGroups.get(i);
            UserGroupRelation relation = new UserGroupRelation(3, userGroup.getInt("type"), userGroup.getString("suppliers_id"));

            switch (relation.getRank()) {
                case 1:
                    GLPIClass.Companion.getUserGroups().add(relation);

                    break;
                case 2:
                    GLPIClass.Companion.getGroupRelations().add(relation);
                    break;
                case 3:
                    GLPIClass.Companion.getExtraGroupRelations().add(relation);

                    break;
            }
        }
    }

    public static void loadUserRelations(JSONArray allUsers, GlpiUser user) {
        // The org.json array is serialized and parsed again so that its records can be read
        // through Gson.
        JsonElement usersJson = JsonParser.parseString(allUsers.toString());
        for (JsonElement userElement : usersJson.getAsJsonArray()) {

            // Gson's get returns null for a missing member, so a record without type, users_id or
            // alternative_email throws out of the method.
            UserGroupRelation userGroup = new UserGroupRelation(1, userElement.getAsJsonObject().get("type").getAsInt(), userElement.getAsJsonObject().get("users_id").getAsString());
            userGroup.setLevel(IdExtractor.extractId(userElement.getAsJsonObject().get("links").getAsJsonArray(), "User"));
            userGroup.setTitle(userElement.getAsJsonObject().get("alternative_email").getAsString());

            switch (userGroup.getRank()) {
                case 1:
                    GLPIClass.Companion.getUserGroups().add(userGroup);

                    // The id taken from the User link, not users_id, is compared with the current
                    // user's id.
                    if (userGroup.getLevel() == user.getUserId()) {
                        user.getTicket().setAmIOwner(true);
                    }

                    break;
                case 2:
                    GLPIClass.Companion.getGroupRelations().add(userGroup);
                    break;
                case 3:
                    GLPIClass.Companion.getExtraGroupRelations().add(userGroup);
                    break;
            }
        }
    }
}
