/*
 * Shadows the app package manager so home lookups behave as on a device. getHomeActivities lists
 * every activity resolving MAIN with CATEGORY_HOME and returns the current preferred home.
 * replacePreferredActivity first clears earlier preferred homes. Both read the preference store
 * that Robolectric's package manager keeps, through preferredHomes.
 */
package com.coloros.powermanager.util;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host: answers getHomeActivities and replacePreferredActivity as the system's package
 * manager does (Robolectric answers null and only adds a preference): the preferred home is the
 * preferred activity whose filter takes CATEGORY_HOME, and replacing it drops the earlier one.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowHomeHost extends ShadowApplicationPackageManager {

    @Implementation
    protected ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
        outActivities.addAll(queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0));
        List<ComponentName> homes = preferredHomes();
        // With several preferred homes, the first in the store's order wins; with none, the result
        // is null.
        return homes.isEmpty() ? null : homes.get(0);
    }

    @Implementation
    protected void replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set,
            ComponentName activity) {
        if (filter.hasCategory(Intent.CATEGORY_HOME)) {
            for (ComponentName home : preferredHomes()) {
                // Clearing works by package, so every preferred activity of that package goes, not
                // only its home entry.
                clearPackagePreferredActivities(home.getPackageName());
            }
        }
        addPreferredActivity(filter, match, set, activity);
    }

    private List<ComponentName> preferredHomes() {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        getPreferredActivities(filters, activities, null);
        List<ComponentName> homes = new ArrayList<>();
        // The two lists come back parallel: filter i belongs to activity i.
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
                homes.add(activities.get(i));
            }
        }
        return homes;
    }
}
