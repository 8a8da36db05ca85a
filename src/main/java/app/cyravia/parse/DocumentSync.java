/*
 * Keeps Document entries in DataCache in step with API replies. loadDocuments clears the document
 * map and keys a bare entry by the id read from each item's first link. buildDocumentsUrl then
 * asks for every mapped id in one getMultipleItems request, and updateDocuments fills the returned
 * details into the mapped entries and appends them to the events list. mergeDocuments builds
 * complete entries straight from a Gson array, replacing equal ones, and queues unknown user ids
 * in GLPIClass.Companion. Both updateDocuments and buildDocumentsUrl read the map, so
 * loadDocuments must run before them.
 */
package app.cyravia.parse;

import app.gapp.DataCache;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Document;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentSync {

    /**
     * date_mod text must be a date and a 24-hour time joined by one space; any other shape makes
     * LocalDateTime.parse throw.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void updateDocuments(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject data = (JSONObject) jsonArray.get(i);

            int key = data.getInt("id");

            // The id must already be a key put there by loadDocuments, because the entry is used
            // without a null check.
            Document doc = DataCache.getDocuments().get(key);

            doc.setAuthor(data.getString("users_id"));
            // Every backslash character is stripped from the link text before it is stored.
            doc.setUrl(data.getString("link").replace("\\", ""));
            doc.setComment(data.getString("name"));
            doc.setFileName(data.getString("filename"));
            doc.setMimeType(data.getString("mime"));

            // Other loads fill the same list at the same time, so the change holds DataCache's lock.
            synchronized (DataCache.class) {
                DataCache.getEvents().add(doc);
            }
        }
    }

    public static void mergeDocuments(JsonArray data, ConfigGapp gapp) {

        // Iterate documents and update/insert as required.
        for (JsonElement el : data) {
            JsonObject cobj = el.getAsJsonObject();

            // User id stays zero when no user link is found.
            int uid = 0;

            // Any exception, such as a missing links array, ends the whole link scan, and uid
            // keeps whatever value it held at that point.
            try {
                for (JsonElement ul : cobj.getAsJsonArray("links")) {

                    // Search for a user id.
                    if (ul.getAsJsonObject().getAsJsonPrimitive("rel").getAsString().equalsIgnoreCase("User")) {

                        // Extract user id from the href.
                        String href = ul.getAsJsonObject().getAsJsonPrimitive("href").getAsString();
                        // Adding 6 skips the "/User/" marker, so an href ending "/User/42" gives
                        // "42"; a tail that is not a number throws and is caught below.
                        int idStart = href.indexOf("/User/") + 6;
                        String idText = href.substring(idStart);
                        uid = Integer.parseInt(idText);

                        // Add unknown id to the list of ids to resolve.
                        GLPIClass.Companion companion = GLPIClass.Companion;
                        // An id is queued only when no name is known for it and it is not already
                        // queued, so the list gets no duplicates.
                        if (companion.getPriorityNames().get(uid) == null && !companion.getIntegerIds().contains(uid)) {
                            companion.getIntegerIds().add(uid);
                        }
                    }
                }
            } catch (Exception e) {
                // Missing or malformed links are ignored.
            }

            // Create a document entry.
            Document doc = new Document(
                    LocalDateTime.parse(cobj.getAsJsonPrimitive("date_mod").getAsString(), DATE_FORMAT),
                    gapp.getApiUrl() + "/Document/" + cobj.getAsJsonPrimitive("id").getAsInt());

            // Extract document data.
            doc.setAuthor(cobj.getAsJsonPrimitive("users_id").getAsString());

            // A missing or non-text optional field throws inside getAsJsonPrimitive or
            // getAsString, and the text "null" is stored instead.
            try {
                doc.setMimeType(cobj.getAsJsonPrimitive("mime").getAsString());
            } catch (Exception e) {
                doc.setMimeType("null");
            }

            try {
                doc.setUrl(cobj.getAsJsonPrimitive("link").getAsString().replace("\\", ""));
            } catch (Exception e) {
                doc.setUrl("null");
            }

            try {
                doc.setFileName(cobj.getAsJsonPrimitive("filename").getAsString());
            } catch (Exception e) {
                doc.setFileName("null");
            }

            // These fields have no fallback, so a missing one throws out of the method and leaves
            // the later elements unmerged.
            doc.setComment(cobj.getAsJsonPrimitive("name").getAsString());
            doc.setSize(cobj.getAsJsonPrimitive("filesize").getAsInt());
            // The priority is the user id found in the links, or 0 when none was found.
            doc.setPriority(uid);
            doc.setId(cobj.getAsJsonPrimitive("id").getAsInt());

            // Replace an equal entry, if any, under DataCache's lock, as the other loads do.
            synchronized (DataCache.class) {
                // Remove and add happen under one lock, so no reader sees an equal old entry
                // beside the new one.
                DataCache.getEvents().remove(doc);
                DataCache.getEvents().add(doc);
            }
        }
    }

    public static String buildDocumentsUrl(ConfigGapp gapp) {
        StringBuilder targetUrl = new StringBuilder();

        targetUrl.append(gapp.getApiUrl());

        targetUrl.append("/getMultipleItems?");

        // inc is both the item index in the query and the flag that puts "&" between items.
        int inc = 0;

        // Iterate the documents map to create the URL.
        for (Map.Entry<Integer, Document> doc : DataCache.getDocuments().entrySet()) {

            if (inc > 0) {
                targetUrl.append("&");
            }

            // Example: keys 5 and 9 give
            // items[0][itemtype]=Document&items[0][items_id]=5&items[1][itemtype]=Document&items[1][items_id]=9;
            // an empty map leaves only "?&expand_dropdowns=true" after the path.
            targetUrl.append("items[").append(inc).append("][itemtype]=Document&")
                    .append("items[").append(inc).append("][items_id]=").append(doc.getKey());

            inc++;
        }

        targetUrl.append("&expand_dropdowns=true");

        return targetUrl.toString();
    }

    public static void loadDocuments(JSONArray jsonArray, ConfigGapp gapp) throws JSONException {
        // Resetting drops entries from earlier loads, so the map holds only the documents in this
        // reply.
        DataCache.resetDocuments();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject data = (JSONObject) jsonArray.get(i);
            JSONArray links = data.getJSONArray("links");
            // Only the first link is read, so it must be the document's own link.
            JSONObject link = (JSONObject) links.get(0);

            // Adding 9 skips "Document/", so an href ending "Document/17" gives key 17.
            int idStart = link.getString("href").indexOf("Document/") + 9;
            String idText = link.getString("href").substring(idStart);

            int key = Integer.parseInt(idText);

            Document doc = new Document(
                    LocalDateTime.parse(data.getString("date_mod"), DATE_FORMAT),
                    gapp.getApiUrl() + "/Document/" + key);

            DataCache.getDocuments().put(key, doc);
        }
    }
}
