/*
 * Holds process-wide lists of categories, entities, events, locations, profiles and templates,
 * plus a document map, in static fields shared by every caller. Most getters create an empty
 * collection on first use so callers can add to it directly; getEntities does not. Getters hand
 * out the stored object itself, so changes through one caller are seen by all. Reset methods swap
 * in new empty collections, clearLocationsAndCategories sets fields to null, and the two sorted
 * getters reorder the stored lists in place.
 */
package app.gapp;

import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.elementos.Document;
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.Index;
import gal.tic.gapp.elementos.Location;
import gal.tic.gapp.elementos.Profile;
import gal.tic.gapp.elementos.SolutionTemplate;
import gal.tic.gapp.elementos.TaskCategory;
import gal.tic.gapp.elementos.TaskTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataCache {
    /**
     * Null means not yet created, or cleared; each getter decides whether to replace null with an
     * empty list.
     */
    private static ArrayList<Category> categories;
    private static Map<Integer, Document> documents;
    private static ArrayList<Entity> entities;
    private static ArrayList<Event> events;
    private static ArrayList<Location> locations;
    private static ArrayList<Profile> profiles;
    private static ArrayList<SolutionTemplate> solutionTemplates;
    private static ArrayList<TaskCategory> taskCategories;
    private static ArrayList<TaskTemplate> taskTemplates;

    public static ArrayList<Category> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    public static Map<Integer, Document> getDocuments() {
        if (documents == null) {
            documents = new HashMap<>();
        }
        return documents;
    }

    /**
     * Unlike the other getters it never creates a list, so it returns null until setEntities
     * stores one.
     */
    public static ArrayList<Entity> getEntities() {
        return entities;
    }

    public static ArrayList<Event> getEvents() {
        if (events == null) {
            events = new ArrayList<>();
        }
        return events;
    }

    public static ArrayList<Location> getLocations() {
        if (locations == null) {
            locations = new ArrayList<>();
        }
        return locations;
    }

    /**
     * Sorts the shared events list in place in reverse natural order, so every holder of that list
     * sees the new order; the lock on DataCache.class only excludes getSortedTaskTemplates, not
     * the plain getters or resets.
     */
    public static synchronized ArrayList<Event> getSortedEvents() {
        Collections.sort(getEvents(), Collections.reverseOrder());
        // Move the matching index entry, if present, to the end of the list
        int index = DataCache.events.indexOf(new Index(org.threeten.bp.LocalDateTime.now(), "",
                androidx.core.text.HtmlCompat.fromHtml("", androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY), 0, ""));
        // remove returns the element it took out and add appends it, so the one matching entry
        // ends up last while the rest keep their reversed order.
        if (index != -1) DataCache.events.add(DataCache.events.remove(index));
        return DataCache.events;
    }

    /**
     * Gives the same list as getSortedEvents, sorted in place the same way.
     */
    public static ArrayList<Event> sortEvents() {
        return getSortedEvents();
    }

    public static synchronized ArrayList<TaskTemplate> getSortedTaskTemplates() {
        Collections.sort(getTaskTemplates());
        return taskTemplates;
    }

    public static ArrayList<Profile> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    public static ArrayList<SolutionTemplate> getSolutionTemplates() {
        if (solutionTemplates == null) {
            solutionTemplates = new ArrayList<>();
        }
        return solutionTemplates;
    }

    public static ArrayList<TaskCategory> getTaskCategories() {
        if (taskCategories == null) {
            taskCategories = new ArrayList<>();
        }
        return taskCategories;
    }

    public static ArrayList<TaskTemplate> getTaskTemplates() {
        if (taskTemplates == null) {
            taskTemplates = new ArrayList<>();
        }
        return taskTemplates;
    }

    public static void resetDocuments() {
        documents = new HashMap<>();
    }

    /**
     * Sets the fields to null rather than to new lists; the next getLocations or getCategories
     * call then creates a fresh empty list.
     */
    public static void clearLocationsAndCategories() {
        locations = null;
        categories = null;
    }

    public static void resetEventsAndDocuments() {
        events = new ArrayList<>();
        documents = new HashMap<>();
    }

    public static void resetSolutionTemplates() {
        solutionTemplates = new ArrayList<>();
    }

    public static void resetTaskCategories() {
        taskCategories = new ArrayList<>();
    }

    public static void resetTaskTemplates() {
        taskTemplates = new ArrayList<>();
    }

    /**
     * Stores the given list itself; passing null makes the next getCategories call create an empty
     * list.
     */
    public static void setCategories(ArrayList<Category> newCategories) {
        categories = newCategories;
    }

    public static void setEntities(ArrayList<Entity> newEntities) {
        entities = newEntities;
    }

    public static void setLocations(ArrayList<Location> newLocations) {
        locations = newLocations;
    }

    public static void setProfiles(ArrayList<Profile> newProfiles) {
        profiles = newProfiles;
    }
}
