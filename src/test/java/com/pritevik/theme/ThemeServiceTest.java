/*
 * Checks the theme service and the manager bound to it. It covers binding through ServiceManager,
 * the toggle flag, a manager without a service, what init reads from the theme zip, and switching
 * themes with the fallback to the default. It also covers updateConfiguration, style codes from
 * language.properties, dropping bad colours and uninstalled packages, density folders in icon
 * paths, reset on a new ROM version, and the ThemeHelper parcel. Service and manager share the map
 * file and the Settings entry, so some tests write those directly and then restart or reload.
 */
package com.pritevik.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.TypedValue;

import com.gionee.common.theme.IThemeManager;
import com.gionee.common.theme.ThemeHelper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ThemeServiceTest extends ThemeTestBase {
    @Test
    public void getInstanceBindsToTheRegisteredService() {
        assertSame(manager, AmigoThemeManagerNative.getInstance(context));
        // In the same process the manager hands back the service's own ThemeHelper object, not a
        // copy.
        assertSame(service.getThemeHelper(), manager.getThemeHelper());
    }

    @Test
    public void toggleFlagIsKeptByTheService() {
        manager.setThemeToggleFlag(7);
        assertEquals(7, service.getThemeToggleFlag());
        assertEquals(7, manager.getThemeToggleFlag());
    }

    @Test
    public void withoutServiceTheClientAnswersWithoutCrashing() throws Exception {
        // Registering null and clearing the cached instance forces getInstance to build a manager
        // with no service behind it.
        ServiceManager.addService("theme", null);
        AmigoThemeManagerNative.mInstance = null;
        IThemeManager alone = AmigoThemeManagerNative.getInstance(context);
        alone.setThemeToggleFlag(3);
        alone.init();
        // Without a service the set call has no effect and the flag reads -1, yet icons are still
        // shrunk to 48.
        assertEquals(-1, alone.getThemeToggleFlag());
        assertEquals(48, bitmap(alone.getAppIcon("com.example.app", icon(100, RED))).getWidth());
        // With the system package list cleared to null, isSystemApp answers true for any package.
        Field names = AmigoThemeManagerNative.class.getDeclaredField("sSysPkgNames");
        names.setAccessible(true);
        names.set(null, null);
        assertTrue(alone.isSystemApp("com.example.app"));
    }

    @Test
    public void initLoadsIconsColoursBackgroundsAndPadding() throws Exception {
        String path = theme("language.properties", "bottom_padding=3|4\n");
        load(path);
        ThemeHelper theme = manager.getThemeHelper();
        assertEquals(path, theme.themePackage);
        assertEquals("framework/res/drawable-mdpi/star_on.png", theme.mHashMap.get("android").get("star_on"));
        assertEquals(Map.of("white", 0xFF336699), theme.mColorMap.get("android"));
        assertEquals(List.of("other/bottom/bottom1.png", "other/bottom/bottom2.png"), theme.mIconBackgroundBitmap);
        assertEquals("3|4", theme.themeIconPadding);
        // The map file is written readable by all and writable by its owner only.
        assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(MAP.toPath()));
        // With the theme property not "yes", init loads nothing into the icon map.
        SystemProperties.set("ro.gn.theme.prop", "no");
        AmigoThemeManagerService unsupported = new AmigoThemeManagerService(context);
        unsupported.init();
        assertTrue(unsupported.getThemeHelper().mHashMap.isEmpty());
    }

    @Test
    public void initAgainSwitchesThemeAndFallsBackWithoutArraysXml() throws Exception {
        String other = theme();
        load(other);
        assertEquals(other, manager.getThemeHelper().themePackage);
        assertEquals(2, manager.getThemeHelper().mIconBackgroundBitmap.size());
        // A theme zip without arrays.xml is replaced by the default theme, both in the helper and
        // in the Settings entry.
        load(theme("arrays.xml", null));
        assertEquals(ThemeStart.DEFAULT_THEME, manager.getThemeHelper().themePackage);
        assertEquals(ThemeStart.DEFAULT_THEME, Settings.System.getString(context.getContentResolver(), THEME_SETTING));
        // Because the default now lacks map.properties, there is no fallback; the theme loads but
        // has no colours.
        String noMap = theme("map.properties", null);
        SystemProperties.set("ro.gn.theme.default", noMap);
        load(noMap);
        assertEquals(noMap, manager.getThemeHelper().themePackage);
        assertTrue(manager.getThemeHelper().mColorMap.isEmpty());
    }

    @Test
    public void updateConfigurationLoadsTheNamedThemeAndRaisesTheFlag() throws Exception {
        // In the new theme, star_on is a 20-pixel PNG; after updateConfiguration the flag is one
        // higher and the drawable comes back at the new size.
        String other = theme("framework/res/drawable-mdpi/star_on.png", png(20, 20, RED));
        int flag = manager.getThemeToggleFlag();
        Settings.System.putString(context.getContentResolver(), THEME_SETTING, other);
        manager.updateConfiguration(other);
        assertEquals(flag + 1, manager.getThemeToggleFlag());
        assertEquals(other, manager.getThemeHelper().themePackage);
        assertEquals(20, manager.loadDrawable(null, new TypedValue(), "android", "star_on", true,
                context.getResources(), false).getIntrinsicWidth());
    }

    @Test
    public void stylesComeFromLanguageProperties() {
        // Module 3 reads "FF2", whose plain style is "2"; an unknown module such as 99 gets "FF1"
        // and "1".
        assertEquals("FF2", manager.getAppThemeStyle(3));
        assertEquals("2", manager.getAppStyle(3));
        assertEquals("FF1", manager.getAppThemeStyle(99));
        assertEquals("1", manager.getAppStyle(99));
        // Style codes are joined without a separator into one system property.
        manager.updateThemeStyle(Arrays.asList("FF3", "FF4"));
        assertEquals("FF3FF4", SystemProperties.get("persist.sys.theme.style"));
    }

    @Test
    public void shortStylesArePaddedToThreeCharacters() throws Exception {
        // Values shorter than three characters are padded at the front with F: "1" becomes "FF0"
        // here, "12" becomes "F12", and "345" stays; module 3, absent from this file, falls back
        // to "FF1".
        load(theme("language.properties", "system=1\ncontacts=12\nmms=345\n"));
        assertEquals("FF0", manager.getAppThemeStyle(0));
        assertEquals("F12", manager.getAppThemeStyle(1));
        assertEquals("345", manager.getAppThemeStyle(2));
        assertEquals("FF1", manager.getAppThemeStyle(3));
    }

    @Test
    public void badColoursAndUninstalledPackagesAreLeftOut() throws Exception {
        // Only the eight-digit "#80112233" colour survives; the six-digit and the non-hex values
        // are dropped, and the uninstalled package's icon gives no entry.
        load(theme("framework/res/values/color.xml",
                "<resources><color name=\"white\">#FF0000</color><color name=\"red\">#GGFF0000</color><color name=\"black\">#80112233</color></resources>",
                "map.properties", "android=framework\ncom.not.installed=other\n",
                "arrays.xml", "<a><i>android_x_drawable_x_star_on</i><i>com.not.installed_x_drawable_x_icon</i></a>"));
        ThemeHelper theme = manager.getThemeHelper();
        assertEquals(Map.of("black", 0x80112233), theme.mColorMap.get("android"));
        assertEquals(1, theme.mHashMap.size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void iconMapPathsNameTheDensityFolder() {
        // At xhdpi the icon map points into drawable-xhdpi.
        assertEquals("framework/res/drawable-xhdpi/star_on.png", manager.getThemeHelper().mHashMap.get("android").get("star_on"));
    }

    @Test
    public void newRomVersionResetsTheThemeAndRebuildsTheIconMap() throws Exception {
        // A map file left from before is reused while the ROM version is unchanged, so "stale.app"
        // appears and the named theme is kept.
        Files.writeString(MAP.toPath(), "<infos><package_item name=\"stale.app\"><item>icon#x.png</item></package_item></infos>");
        String other = theme();
        Settings.System.putString(context.getContentResolver(), THEME_SETTING, other);
        AmigoThemeManagerService restarted = ThemeStart.startService(context);
        restarted.init();
        assertTrue(restarted.getThemeHelper().mHashMap.containsKey("stale.app"));
        assertEquals(other, restarted.getThemeHelper().themePackage);
        // A new ROM version makes the service rebuild the map and switch back to the default
        // theme.
        SystemProperties.set("ro.gn.gnromvernumber", "ROM 2");
        restarted = ThemeStart.startService(context);
        restarted.init();
        assertFalse(restarted.getThemeHelper().mHashMap.containsKey("stale.app"));
        assertNotNull(restarted.getThemeHelper().mHashMap.get("android"));
        assertEquals(ThemeStart.DEFAULT_THEME, restarted.getThemeHelper().themePackage);
    }

    @Test
    public void themeHelperCrossesTheBinder() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The reply holds an exception header, then 1 for a non-null result, then the ThemeHelper
        // fields in writeToParcel order.
        data.writeInterfaceToken(service.getInterfaceDescriptor());
        // getThemeHelper, the interface's second method
        service.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(1, reply.readInt());
        ThemeHelper copy = ThemeHelper.CREATOR.createFromParcel(reply);
        ThemeHelper theme = service.getThemeHelper();
        // Every field must survive the parcel round trip unchanged.
        assertEquals(theme.mHashMap, copy.mHashMap);
        assertEquals(theme.mColorMap, copy.mColorMap);
        assertEquals(theme.mIconBackgroundBitmap, copy.mIconBackgroundBitmap);
        assertEquals(Arrays.asList(theme.themePackage, theme.themeApkDir, theme.themeIconPadding),
                Arrays.asList(copy.themePackage, copy.themeApkDir, copy.themeIconPadding));
    }
}
