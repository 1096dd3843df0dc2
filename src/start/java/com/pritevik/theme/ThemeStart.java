/*
 * Plays the system server's part and then an app's part on Robolectric, printing what the theme
 * service loaded and the size of one composed icon. startService sets the theme properties and the
 * framework arrays, installs the framework package, and registers a new service under "theme".
 * AmigoThemeManagerNative.getInstance finds the manager through that registration, so startService
 * must run before it. init must also run before getThemeHelper, so that the helper holds the
 * loaded theme.
 */
package com.pritevik.theme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.gionee.common.theme.IThemeManager;
import com.gionee.common.theme.ThemeHelper;
import com.pritevik.theme.stubs.ShadowFrameworkArrays;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, on Robolectric: does the system server's part, then loads the theme as an app would.
 * Run with {@code mvn -q test -Dtest=ThemeStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeStart {
    /**
     * The service falls back to this zip when the named theme has no arrays.xml or the ROM version
     * changes, so it must exist under target before the run.
     */
    public static final String DEFAULT_THEME = new File("target/default.gnz").getAbsolutePath();

    /** The system server's part: framework properties, arrays and packages, and the service under "theme". */
    public static AmigoThemeManagerService startService(Context context) {
        SystemProperties.set("ro.gn.theme.prop", "yes");
        SystemProperties.set("ro.gn.theme.default", DEFAULT_THEME);
        ShadowFrameworkArrays.setArray("domestic_system_app", "android", "com.android.settings");
        ShadowFrameworkArrays.setArray("oversea_system_app", "android");
        // Given no items, the array exists but is empty.
        ShadowFrameworkArrays.setArray("zzzzz_gn_themecombine");
        // The framework package is installed because the service leaves out icon and colour
        // entries for packages that are not installed.
        PackageInfo framework = new PackageInfo();
        framework.packageName = "android";
        shadowOf(context.getPackageManager()).installPackage(framework);
        AmigoThemeManagerService service = new AmigoThemeManagerService(context);
        // The manager binds through this registration, so it must happen before getInstance; tests
        // call startService again to simulate a restart.
        ServiceManager.addService("theme", service);
        return service;
    }

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        startService(context);
        IThemeManager manager = AmigoThemeManagerNative.getInstance(context);
        manager.init();
        ThemeHelper theme = manager.getThemeHelper();
        System.out.println("theme package: " + theme.themePackage);
        System.out.println("themed files: " + theme.mHashMap);
        System.out.println("colours: " + theme.mColorMap);
        System.out.println("backgrounds: " + theme.mIconBackgroundBitmap);
        // The default activity icon gives a non-system package's icon to compose without
        // installing an app.
        Drawable icon = manager.getAppIcon(context.getPackageManager().getDefaultActivityIcon());
        System.out.println("composed icon: " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight());
    }
}
