/*
 * Checks how the manager turns app icons into themed ones on the default theme that ThemeTestBase
 * loads; tests that call load swap in a modified zip first. The tests cover the bitmap helpers and
 * the layering of icon, background and top layer, with the background picked at random between two
 * files. They also cover the shrink-only path when no theme is named and the effect of padding and
 * template. Thumbnail sizes are checked from the background, the oversea flag, the size property
 * and the density table, and so is the themed default app icon.
 */
package com.pritevik.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ThemeIconTest extends ThemeTestBase {
    @Test
    public void bitmapHelpersDrawAndScale() {
        Bitmap bitmap = AmigoThemeManagerNative.drawableToBitmap(icon(10, RED));
        assertEquals(10, bitmap.getWidth());
        assertEquals(RED, bitmap.getPixel(5, 5));
        assertNull(AmigoThemeManagerNative.drawableToBitmap(new ShapeDrawable()));
        // Factors of 1 return the very same bitmap, not a copy.
        assertSame(bitmap, AmigoThemeManagerNative.scaleBitmap(bitmap, 1f, 1f));
        // 10 pixels times 2 gives 20 wide, and 10 times 0.5 gives 5 high.
        Bitmap scaled = AmigoThemeManagerNative.scaleBitmap(bitmap, 2f, 0.5f);
        assertEquals(20, scaled.getWidth());
        assertEquals(5, scaled.getHeight());
    }

    @Test
    public void appIconLaysIconOnBackgroundUnderTopLayer() {
        // The 100-pixel icon ends up 48 wide. The centre shows the red icon, row 2 the white top
        // layer, and row 46 near the bottom whichever of the two backgrounds was drawn.
        Bitmap composed = bitmap(manager.getAppIcon(icon(100, RED)));
        assertEquals(48, composed.getWidth());
        assertEquals(RED, composed.getPixel(24, 24));
        assertEquals(WHITE, composed.getPixel(24, 2));
        int background = composed.getPixel(24, 46);
        assertTrue(background == BLUE || background == GREEN);
        Drawable given = icon(100, RED);
        // "android" is on the framework's system-app list, so its icon comes back untouched, while
        // a non-system package is composed.
        assertSame(given, manager.getAppIcon("android", given));
        assertEquals(48, bitmap(manager.getAppIcon("com.example.app", given)).getWidth());
    }

    @Test
    public void everyBackgroundIsPicked() {
        Set<Integer> backgrounds = new HashSet<>();
        // Forty calls leave a random pick between two backgrounds little chance of missing one, so
        // both colours must appear.
        for (int i = 0; i < 40; i++) {
            backgrounds.add(bitmap(manager.getAppIcon(icon(100, RED))).getPixel(24, 46));
        }
        assertEquals(Set.of(BLUE, GREEN), backgrounds);
    }

    @Test
    public void withoutThemeInSettingsTheIconIsOnlyShrunk() {
        // With no theme named, pixel (0,0) stays red: the icon is only scaled to 48 and gets no
        // background or top layer.
        Settings.System.putString(context.getContentResolver(), THEME_SETTING, null);
        Bitmap thumbnail = bitmap(manager.getAppIcon(icon(100, RED)));
        assertEquals(48, thumbnail.getWidth());
        assertEquals(RED, thumbnail.getPixel(0, 0));
    }

    @Test
    public void paddingShiftsTheLayersAboveTheBackground() throws Exception {
        // Padding "4|6" moves the layers down by the top value of 6, so row 2 loses the white and
        // row 8 gains it; "4" alone leaves row 2 white.
        load(theme("language.properties", "bottom_padding=4|6\n"));
        Bitmap composed = bitmap(manager.getAppIcon(icon(100, RED)));
        assertTrue(composed.getPixel(24, 2) != WHITE);
        assertEquals(WHITE, composed.getPixel(24, 8));
        load(theme("language.properties", "bottom_padding=4\n"));
        assertEquals(WHITE, bitmap(manager.getAppIcon(icon(100, RED))).getPixel(24, 2));
    }

    @Test
    public void wideTemplateIsShrunkToTheIcon() throws Exception {
        // A 96-pixel template makes the composed icon fill to column 5 but not to column 2.
        load(theme("other/bottom/template.png", png(96, 96, WHITE)));
        Bitmap composed = bitmap(manager.getAppIcon(icon(100, RED)));
        assertEquals(RED, composed.getPixel(5, 24));
        assertTrue(composed.getPixel(2, 24) != RED);
    }

    @Test
    public void thumbnailSizeFollowsBackgroundOverseaAndProperty() throws Exception {
        // With no background given, a 100-pixel icon shrinks to 48 and a 30-pixel one keeps its
        // 30, so icons are not enlarged; passing a background drawable gives 40.
        assertEquals(48, manager.createIconThumbnail(icon(100, RED), null, context).getIntrinsicWidth());
        assertEquals(48, manager.getIconSize());
        assertEquals(30, manager.createIconThumbnail(icon(30, RED), null, context).getIntrinsicWidth());
        assertEquals(40, manager.createIconThumbnail(icon(100, RED), new ColorDrawable(), context).getIntrinsicWidth());
        // mOverseaProduct is a private static, set by reflection and reset in finally so later
        // tests see the domestic size; oversea, the size with a background is 43.
        Field oversea = AmigoThemeManagerNative.class.getDeclaredField("mOverseaProduct");
        oversea.setAccessible(true);
        oversea.set(null, true);
        try {
            assertEquals(43, manager.createIconThumbnail(icon(100, RED), new ColorDrawable(), context).getIntrinsicWidth());
        } finally {
            oversea.set(null, false);
        }
        // reInitial makes the manager reread the size property: "144|130" gives 144 without a
        // background and 110 with one.
        SystemProperties.set("ro.gn.theme.icon.size", "144|130");
        manager.reInitial();
        assertEquals(144, manager.createIconThumbnail(icon(200, RED), null, context).getIntrinsicWidth());
        assertEquals(110, manager.createIconThumbnail(icon(200, RED), new ColorDrawable(), context).getIntrinsicWidth());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void densityTableSizesWhenThemeHasNoFirstBackground() throws Exception {
        // At xhdpi, with the first background left out of the theme, sizes come from the density
        // table: 136 without a background and 102 with one.
        load(theme("other/bottom/bottom1.png", null));
        assertEquals(136, manager.createIconThumbnail(icon(200, RED), null, context).getIntrinsicWidth());
        assertEquals(136, manager.getIconSize());
        assertEquals(102, manager.createIconThumbnail(icon(200, RED), new ColorDrawable(), context).getIntrinsicWidth());
    }

    @Test
    public void defaultAppIconIsComposed() {
        // With isIconDrawable true, the framework's default app icon is composed to 48 like any
        // app icon.
        Drawable icon = manager.loadDrawable(null, new TypedValue(), "android", "sym_def_app_icon", false,
                context.getResources(), true);
        assertEquals(48, bitmap(icon).getWidth());
        Settings.System.putString(context.getContentResolver(), THEME_SETTING, null);
        Resources res = context.getResources();
        // This Resources answers any raw resource with a 48-pixel red PNG, so the uncomposed path
        // decodes a real bitmap, which must not come back recycled.
        Resources pngIcon = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id, TypedValue value) {
                return new ByteArrayInputStream(png(48, 48, RED));
            }
        };
        icon = manager.loadDrawable(null, new TypedValue(), "android", "sym_def_app_icon", true, pngIcon, true);
        assertFalse(bitmap(icon).isRecycled());
    }
}
