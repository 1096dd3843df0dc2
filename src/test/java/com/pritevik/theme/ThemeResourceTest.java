/*
 * Checks the resource side of the manager against the default theme. The system-app list comes
 * from the framework array that ThemeStart sets. A drawable entry listed in the icon map is
 * decoded from the themed file, and an unlisted one gives null. Raw resources stream the themed
 * file's bytes, and a themed colour applies only to the package it is declared for.
 */
package com.pritevik.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ThemeResourceTest extends ThemeTestBase {
    @Test
    public void systemAppsAreTheFrameworkList() {
        // com.android.settings is on the domestic_system_app array set by ThemeStart.
        assertTrue(manager.isSystemApp("com.android.settings"));
        assertFalse(manager.isSystemApp("com.example.app"));
    }

    @Test
    public void loadDrawableServesTheThemedFileOfAMappedEntry() {
        Resources res = context.getResources();
        // star_on is mapped and its themed file is 32 pixels; star_off has no entry, so the caller
        // gets null and keeps its own.
        assertEquals(32, manager.loadDrawable(null, new TypedValue(), "android", "star_on", false, res, false)
                .getIntrinsicWidth());
        assertNull(manager.loadDrawable(null, new TypedValue(), "android", "star_off", false, res, false));
    }

    @Test
    public void openRawResourceGivesTheThemedFile() throws Exception {
        try (InputStream raw = manager.openRawResource("android", "star_on", false, context.getResources())) {
            // The expected bytes come from the mdpi folder because the test runs at the default
            // density.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/theme/default/framework/res/drawable-mdpi/star_on.png")),
                    raw.readAllBytes());
        }
    }

    @Test
    public void themedColourIsServedForItsPackageOnly() {
        Resources res = context.getResources();
        ColorStateList white = manager.loadColorStateList(res, android.R.color.white, false);
        assertEquals(0xFF336699, white.getDefaultColor());
        // Only the package name reported for the id changes, yet the colour is no longer themed.
        Resources app = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getResourcePackageName(int id) {
                return "com.example.app";
            }
        };
        assertNull(manager.loadColorStateList(app, android.R.color.white, false));
    }
}
