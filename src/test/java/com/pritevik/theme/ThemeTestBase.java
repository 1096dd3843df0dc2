/*
 * Gives each test the state of a freshly started process: a service started as by ThemeStart, a
 * manager bound to it and the default theme loaded. It also offers helpers that build theme zips,
 * PNG bytes and solid icons. The @Before order matters: the old map file goes first so the service
 * builds a new one, and the service is registered before getInstance. The cached instance is
 * cleared so the manager binds to this test's service rather than an earlier one. Native graphics
 * mode gives real pixels for the colour checks.
 */
package com.pritevik.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.gionee.common.theme.IThemeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Each test starts as a new process would: the service registered by the start, and a manager bound to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ThemeTestBase {
    /**
     * The service keeps its icon map here and reuses it on restart, so it is deleted before and
     * after each test to stop one test's map reaching the next.
     */
    static final File MAP = new File("/data/misc/gionee/theme/files/map.xml");
    /**
     * The Settings.System key that names the theme zip path.
     */
    static final String THEME_SETTING = "theme_package_name";
    /**
     * The icon tests read BLUE and GREEN from the theme's two backgrounds, WHITE from its top
     * layer, and RED from the test icon.
     */
    static final int BLUE = 0xFF2962FF, GREEN = 0xFF2E7D32, RED = 0xFFFF0000, WHITE = 0xFFFFFFFF;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Context context;
    AmigoThemeManagerService service;
    IThemeManager manager;

    @Before
    public void startService() {
        MAP.delete();
        context = RuntimeEnvironment.getApplication();
        service = ThemeStart.startService(context);
        AmigoThemeManagerNative.mInstance = null;
        manager = AmigoThemeManagerNative.getInstance(context);
        load(ThemeStart.DEFAULT_THEME);
    }

    @After
    public void removeMap() {
        MAP.delete();
    }

    /** The stub default theme zipped with files replaced (path, String or byte[] content) or left out (null). */
    String theme(Object... changes) throws IOException {
        // A TreeMap keeps the entries sorted by path, so a change replaces the default file of the
        // same path rather than adding a duplicate entry.
        Map<String, Object> files = new TreeMap<>();
        Path root = Paths.get("stubs/theme/default");
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(root.relativize(file).toString(), Files.readAllBytes(file));
            }
        }
        // Changes come in path and content pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < changes.length; i += 2) {
            files.put((String) changes[i], changes[i + 1]);
        }
        // The zip goes in the rule's temporary folder, which is removed after the test.
        File gnz = File.createTempFile("theme", ".gnz", folder.getRoot());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(gnz))) {
            for (Map.Entry<String, Object> file : files.entrySet()) {
                // A null content leaves the file out of the zip altogether.
                if (file.getValue() != null) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    Object content = file.getValue();
                    // Content other than a String or byte[] throws ClassCastException.
                    zip.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
                }
            }
        }
        return gnz.getAbsolutePath();
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the solid colour decodes back exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    Drawable icon(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Names the theme in Settings, as the theme picker does, and loads it in the service and the manager. */
    void load(String path) {
        // The setting is written before init so the service reads the new path; reInitial then
        // makes the manager pick up the reloaded theme.
        Settings.System.putString(context.getContentResolver(), THEME_SETTING, path);
        manager.init();
        manager.reInitial();
    }

    static Bitmap bitmap(Drawable drawable) {
        // Tests expect every composed icon to be a BitmapDrawable; anything else fails here with
        // ClassCastException.
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
