/*
 * Keeps the game's settings in a libGDX Preferences store named "coasterPreferences", held in a
 * static field. Each accessor loads that store on first use through init. init also bumps a launch
 * counter and copies the rating flag into static fields. Getters return a stored value or a fixed
 * default, and each store method writes one key and flushes at once so the value reaches disk.
 * Shadow visibility is read once into a cached field and combined with the VR mode flag.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.ArrayList;

public class PreferencesManager {

    //region ===== Static Variables
    public static Preferences preferences;
    public static int numTimesAppOpened = 0;
    /**
     * Holds true only until initAnalytics replaces it with the stored flag, which defaults to
     * false.
     */
    public static boolean hasAskedForRating = true;
    /**
     * Filled lazily by getShouldShowShadows; storeIsShadowsOn leaves it unchanged.
     */
    public static int shadowStatus = -1; //-1 uninitialized, 0 off, 1 on
    //endregion

    //region ===== Constructor/Initialization
    public PreferencesManager() {

    }

    public static void init() {
        preferences = Gdx.app.getPreferences("coasterPreferences");
        PreferencesManager.initAnalytics();
    }

    public static void initAnalytics() {
        // Each call adds one to the stored launch count: a first run reads the default 0 and
        // stores 1.
        numTimesAppOpened = preferences.getInteger("numTimesAppOpened", 0);
        numTimesAppOpened++;
        preferences.putInteger("numTimesAppOpened", numTimesAppOpened);
        hasAskedForRating = preferences.getBoolean("hasAskedForRating", false);

        // Writing the flag back makes the key exist even when it was only defaulted.
        preferences.putBoolean("hasAskedForRating", hasAskedForRating);

        preferences.flush();
    }
    //endregion

    //region ===== Accessors/Boolean Options
    public static void storeOwnedTrackTypesInPreferences() {
        if (preferences == null) {
            init();
        }
        String s = "";
        for (Track.Type t : IAPController.ownedTrackTypes) {
            s += t.name() + ",";
        }
        // The loop leaves a trailing comma, which substring drops, so owned types X and Y are
        // stored as "X,Y", the form getOwnedTrackTypesFromPreferences splits.
        preferences.putString("ownedTrackTypes", s.substring(0, s.length() - 1));
        preferences.flush();
    }

    public static boolean getIsImperialUnits() {
        if (preferences == null) {
            init();
        }
        return preferences.getBoolean("imperialUnits", true);
    }

    public static void storeIsImperialUnits(boolean isImperialUnits) {
        if (preferences == null) {
            init();
        }
        preferences.putBoolean("imperialUnits", isImperialUnits);
        preferences.flush();
    }

    public static boolean getIsShadowsOn() {
        if (preferences == null) {
            init();
        }
        return preferences.getBoolean("shadows", false);
    }

    public static void storeIsShadowsOn(boolean isShadowsOn) {
        if (preferences == null) {
            init();
        }

        preferences.putBoolean("shadows", isShadowsOn);
        preferences.flush();
    }

    public static boolean getAreSunFlaresOn() {
        if (preferences == null) {
            init();
        }
        return preferences.getBoolean("sunFlares", true);
    }

    public static void storeAreSunFlaresOn(boolean areSunFlaresOn) {
        if (preferences == null) {
            init();
        }
        preferences.putBoolean("sunFlares", areSunFlaresOn);
        preferences.flush();
    }

    public static boolean getShouldShowTutorials() {
        if (preferences == null) {
            init();
        }
        return preferences.getBoolean("tutorialAtLaunch", true);
    }

    public static void storeShouldShowTutorials(boolean tutorials) {
        if (preferences == null) {
            init();
        }
        preferences.putBoolean("tutorialAtLaunch", tutorials);
        preferences.flush();
    }

    public static int getAutosaveInterval() {
        if (preferences == null) {
            init();
        }
        // Defaults to 3600 * 5, that is 18000, when nothing is stored.
        return preferences.getInteger("autosaveInterval", 3600 * 5);
    }

    public static void storeAutosaveInterval(int autosaveInterval) {
        if (preferences == null) {
            init();
        }
        preferences.putInteger("autosaveInterval", autosaveInterval);
        preferences.flush();
    }

    public static int getDrawDist() {
        if (preferences == null) {
            init();
        }
        return preferences.getInteger("drawDist", 0);
    }

    public static void storeDrawDist(int drawDist) {
        if (preferences == null) {
            init();
        }
        preferences.putInteger("drawDist", drawDist);
        preferences.flush();
    }


    //endregion

    public static boolean getShouldShowShadows() {
        // Reads the stored setting only on the first call; later calls reuse the cache.
        if (shadowStatus == -1) {
            shadowStatus = getIsShadowsOn() ? 1 : 0;
        }
        // VR mode turns shadows off whatever the setting says.
        return !GameClass.isInVRMode && shadowStatus == 1;
    }

    public static boolean getShouldShowLensFlare() {
        return getAreSunFlaresOn();
    }

    public static ArrayList<Track.Type> getOwnedTrackTypesFromPreferences() {
        if (preferences == null) {
            init();
        }

        ArrayList<Track.Type> types = new ArrayList<Track.Type>();
        // With nothing stored the list holds only BOX_TUBULAR; valueOf throws
        // IllegalArgumentException for a name that is not a constant of Track.Type.
        String[] arr = preferences.getString("ownedTrackTypes", "BOX_TUBULAR").split(",");
        for (String s : arr) {
            types.add(Track.Type.valueOf(s));
        }
        return types;
    }

    public static void storeHasAskedForReview(boolean hasAsked) {
        if (preferences == null) {
            init();
        }
        preferences.putBoolean("hasAskedForRating", hasAsked);
        preferences.flush();
    }
}
