/*
 * Builds the data a system theme service publishes: it picks the active theme package from a
 * system setting, falling back to the ro.gn.theme.default property, and reads style codes, icon
 * padding, color overrides and an icon-replacement map from that package and from sParsePathRoot,
 * then hands them to a ThemeHelper. init() drives everything in a fixed order, because later steps
 * read fields that earlier ones fill: mAssetManager, mPackages, mMapProperties and mThemePkgPath.
 * The icon map is cached as XML at MAP_PATH and is dropped when the ROM version recorded beside it
 * changes. updateConfiguration reruns init, bumps a toggle counter and pushes a configuration
 * change carrying the theme path.
 */
package com.pritevik.theme;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.WindowManager;

import com.gionee.common.theme.IThemeManagerService;
import com.gionee.common.theme.ThemeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Binder-side implementation of IThemeManagerService; callers must run init() or
 * updateConfiguration() before the style getters, because mArrStyles stays null until initStyle
 * runs.
 */
public class AmigoThemeManagerService extends IThemeManagerService.Stub{
    static final String TAG = "ThemeManagerService";
    private static final String MAP_PATH = "/data/misc/gionee/theme/files/map.xml";
    private static final String DEFAULT_GNZ = "/system/app/GN_Graf.gnz";
    /**
     * Static, so every constructed instance overwrites the context that all instances share.
     */
    private static Context mContext;

    /**
     * Lock held by initResourceMap and initIconBackgroundBitmap; init() itself takes no lock, so
     * the other steps it runs are not guarded by it.
     */
    private Object syc = new Object();
    /**
     * Counter bumped by one on each updateConfiguration call.
     */
    private int mThemeToggleFlag;
    private ThemeHelper mThemeHelper;
    /**
     * Package name to (resource entry name to path inside the theme package); initResourceMap only
     * fills it when null or empty, so later init() calls keep the map built the first time.
     */
    private HashMap<String, HashMap<String, String>> mHashMap = new HashMap<String, HashMap<String, String>>();
    /**
     * Package name to (color name to ARGB int), replaced by a fresh map on every initColorMap run.
     */
    private HashMap<String, HashMap<String , Integer>> mColorMap = null;
    static final int INITIAL_ICON_BACKGROUND_CAPACITY = 8;
    /**
     * Relative paths of the bottom-icon images found in the theme; the same list object is handed
     * to ThemeHelper, so clearing it in init() also empties what the helper sees until it is
     * refilled.
     */
    private static ArrayList<String> mIconBackgroundBitmapPaths  =
            new ArrayList<String>();
    /**
     * Written by several init steps in turn; the value ThemeHelper finally receives is whatever
     * initResourceMap last set.
     */
    private static String mThemePkgPath;
    private static PackageManager pm;
    /**
     * Lazily built "|"-joined package list, computed once and then reused for the process
     * lifetime.
     */
    private static String sysPkgNames = null;
    private String mThemeApkDir;
    /**
     * One TypedValue reused for every resource lookup in initIconMaps, so it only holds the most
     * recent lookup.
     */
    private TypedValue value = new TypedValue();
    /**
     * Text entries read from arrays.xml, each of the form "<package>_x_drawable_x_<resource
     * name>".
     */
    private ArrayList<String> mReplaceIconInfos = new ArrayList<String>();
    private AssetManager mAssetManager;
    private File dataFile = new File("/data/app");
    private ArrayList<String> mPackages;
    /**
     * Display density captured in the constructor; initIconMaps uses it to choose the drawable
     * folder name.
     */
    private static int mDensityDpi;
    /**
     * Three-character style codes cut from persist.sys.theme.style; index 0 is the global code
     * written first by initThemeStyle, and index i+1 belongs to mKeyStyles[i].
     */
    private String[] mArrStyles = null;
    /**
     * The order here fixes each module's slot in the style string: 22 keys plus the leading global
     * code give 23 codes, i.e. a 69-character property.
     */
    private String[] mKeyStyles = new String[]{ "contacts", "mms", "settings",
            "launcher", "phone", "calculator", "deskclock", "filemanager",
            "calendar", "soundrecorder", "email", "camera", "music", "fm",
            "gallery", "systemupdate", "backup", "systemui", "wifip2p",
            "video", "browser", "download"};
    /**
     * The "system" entry of the theme's language.properties; null when that file can't be read,
     * and then ro.gn.theme.style (default "0") is used instead.
     */
    private String mDefaultStyle;
    /**
     * Package name as listed in arrays.xml to the package whose resources should actually be
     * looked up, from a framework string array.
     */
    private HashMap<String, String> mCombinHashMap = null;
    private static final String ROM_THEME_PATH = "/data/misc/gionee/theme/files/romVer.properties";
    private String mThemeIconPadding;
    /**
     * Package name to module folder inside the theme, loaded from map.properties; initResourceMap
     * discards it once the icon and color maps are built.
     */
    private Properties mMapProperties;
    private static final String STR_COLOR = "color";
    private static final String sParsePathRoot = "/system/etc/theme/";
    /**
     * The property defaults to "false", so theme loading stays off unless ro.gn.theme.prop is
     * exactly "yes"; it gates initResourceMap and initIconBackgroundBitmap.
     */
    private boolean isSupportTheme = false;
    /**
     * Settings key holding the active theme package path; initParameter may replace it with a
     * framework-defined key.
     */
    private static String sThemePackageName = "theme_package_name";
    private static String sThemeCheckName = "theme_check_package";
    /**
     * Chooses which framework array getPkgNames reads.
     */
    private static boolean mOverseaProduct = SystemProperties.get("ro.gn.oversea.product").equals("yes");

    /**
     * Only captures context, package manager, display density and the support flag; none of the
     * theme data is loaded until init() runs.
     */
    public AmigoThemeManagerService(Context context) {
        mContext  = context;
        pm = mContext.getPackageManager();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        mDensityDpi = metrics.densityDpi;
        Log.d(TAG, "ThemeManagerService init!");
        isSupportTheme = SystemProperties.get("ro.gn.theme.prop","false").equals("yes");
        initParameter();
  }
    /**
     * Each key is looked up separately, so a missing first field does not stop the second lookup.
     */
    private void initParameter()
    {
      try{
        Class<?> c = Class.forName("android.provider.Settings");
        // When Settings has no such public field, getField throws, the exception is printed, and
        // the key from the field initializer stays in effect.
        Field field = c.getField("THEME_PACKEAGE_NAME");
        field.setAccessible(true);
        // For a static field the argument to get is ignored, so passing String.class just reads
        // the class-level value.
        sThemePackageName = (String)field.get(String.class);
        if(sThemePackageName.isEmpty()){
            sThemePackageName = "theme_package_name";
        }
        }catch(Exception e){
          e.printStackTrace();
        }
       try{
        Class<?> c = Class.forName("android.provider.Settings");
        Field field = c.getField("THEME_CHECK_PACkEAGE");
        field.setAccessible(true);
        sThemeCheckName = (String)field.get(String.class);
        if(sThemeCheckName.isEmpty()){
            sThemeCheckName = "theme_check_package";
        }
       }catch(Exception e){
        e.printStackTrace();
       }
    }
    public synchronized void setThemeToggleFlag(int val) {
        mThemeToggleFlag = val;
    }
    /**
     * Read without the lock that guards the setter.
     */
    public int getThemeToggleFlag() {
        return mThemeToggleFlag;
    }

    public Context main(){
        return mContext;
    }

    public ThemeHelper getThemeHelper(){
        return mThemeHelper;
    }

    /**
     * Same lazy fill as at the end of init(), so a call before init still gets the list.
     */
    public String getSysPkgNames(){
        if(sysPkgNames == null){
            sysPkgNames = getPkgNames();
        }
        return sysPkgNames;
    }

    /**
     * Resolves the theme path again and loads the icon map, preferring the on-disk cache; it
     * relies on mAssetManager and mMapProperties set up earlier in init().
     */
    public void initResourceMap(){
        if(isSupportTheme){
        Log.d(TAG, "initResourcesMap()--"+System.currentTimeMillis());
        synchronized (syc) {
            mPackages = getInstallPackageNames();
            mThemePkgPath =  Settings.System.getString(mContext.getContentResolver(),sThemePackageName);
            if(mThemePkgPath == null) {
                Settings.System.putString(mContext.getContentResolver(),sThemePackageName,
                        SystemProperties.get("ro.gn.theme.default"));
                mThemePkgPath = SystemProperties.get("ro.gn.theme.default");
            }
            // addAssetPath returns 0 when the path can't be added, e.g. the file is missing; the
            // setting is then reset to the default theme.
            int cookie = mAssetManager.addAssetPath(mThemePkgPath);
            if(cookie == 0) {
                Settings.System.putString(mContext.getContentResolver(), sThemePackageName,
                        SystemProperties.get("ro.gn.theme.default"));
                mThemePkgPath = SystemProperties.get("ro.gn.theme.default");
            }
            // The map is only built when empty: a cached MAP_PATH is parsed back; otherwise it is
            // computed from arrays.xml and written out so the next start can skip the resource
            // lookups.
            if (mHashMap == null||mHashMap.size() == 0) {
                if(new File(MAP_PATH).exists()){
                    mHashMap = readFromXml(MAP_PATH);
                }else{
                    mHashMap = initIconMaps(DEFAULT_GNZ);
                    writeToXml(mHashMap, MAP_PATH);
                }
            }
            if(mThemePkgPath != null){
                mThemeApkDir = mThemePkgPath;
            }
            // initColorMap and initIconMaps have both consumed the properties by now, so they are
            // released; a later initThemeVariable reloads them.
            if(null != mMapProperties) {
                mMapProperties.clear();
                mMapProperties = null;
            }
        }
        }
    }

    /**
     * Probes bottom1.png through bottom8.png in the theme and records only those that open; with
     * bottom1 to bottom3 present the list ends with three entries.
     */
    public void initIconBackgroundBitmap(){
        Log.d(TAG, "initialIconBackgroundBitmap()");
        synchronized(syc)
        {
            if(isSupportTheme){
        if (mAssetManager != null) {
                try {
                    for (int i = 1; i <= INITIAL_ICON_BACKGROUND_CAPACITY; i++) {
                        InputStream is = null;
                        try {
                            Log.d(TAG, "initIconBackgroundBitmap()-------");
                            Log.d(TAG, mThemePkgPath);
                            is = mAssetManager.openNonAsset(mAssetManager.addAssetPath(mThemePkgPath),
                                "other/bottom/bottom" + i + ".png", AssetManager.ACCESS_STREAMING);
                            Log.d(TAG, is.available()+"");
                            mIconBackgroundBitmapPaths.add("other/bottom/bottom" + i + ".png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally{
                            if(is != null){
                                is.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "erro:----"+e.getMessage());
                    Log.d(TAG, "Errorkkkkk");
                }finally{
                    // Closes the shared AssetManager, which is why this must stay the last step of
                    // init() that uses it and why init() creates a new one each time.
                    mAssetManager.close();
                }
                
            }
            }
        }
    }

    /**
     * Runs after checkGnzFull; compareRomVersion already records the new version, so this reset
     * happens once per version change. It resets the theme setting, deletes the cached icon map so
     * it is rebuilt, and zeroes the style property, which initStyle then rewrites.
     */
    private void checkOTAUpdate() {
        if(!compareRomVersion()) {
            Settings.System.putString(mContext.getContentResolver(), sThemePackageName,
                    SystemProperties.get("ro.gn.theme.default"));
            if(new File(MAP_PATH).exists()) {
                new File(MAP_PATH).delete();
            }
            SystemProperties.set("persist.sys.theme.style", "0");
        }
    }

    /**
     * @description Falls back to the default theme when the current theme package
     * lacks language.properties, map.properties or arrays.xml.
     */
    private void checkGnzFull(){
         // Uses its own AssetManager built by reflection, so the shared mAssetManager stays
         // untouched while probing.
         mThemePkgPath =  Settings.System.getString(mContext.getContentResolver(),sThemePackageName);
         Class<?> cls = null;
         Method addAssetPath = null;
         Method openNonAsset = null;
         Method close = null;        
         Object asset = null;
         
         try {
             cls = Class.forName("android.content.res.AssetManager");
             asset = cls.newInstance();
         } catch (Exception e) {
             e.printStackTrace();
         }
 
         try {
             if (null != cls) {
                 addAssetPath = cls.getMethod("addAssetPath", String.class);
                 // openNonAsset(int, String, int) is not public, hence getDeclaredMethod plus
                 // setAccessible.
                 openNonAsset = cls.getDeclaredMethod("openNonAsset",
                         int.class, String.class, int.class);
                 openNonAsset.setAccessible(true);
                 close = cls.getMethod("close");
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
 
         int assLanguage = 0;
         int assMap = 0;
         int assArrays = 0;
         int cookie = 0;
 
         try {
             if (null != addAssetPath && null != asset) {
                 cookie = (Integer) addAssetPath.invoke(asset, mThemePkgPath);
             }
 
             // A missing file surfaces as InvocationTargetException, so the flags after it are
             // never set: if language.properties is absent, all three stay 0.
             assLanguage = openNonAsset.invoke(asset,
                     cookie, "language.properties", AssetManager.ACCESS_STREAMING) != null ? 1 : 0;
             assMap = openNonAsset.invoke(asset,
                     cookie, "map.properties", AssetManager.ACCESS_STREAMING) != null ? 1 : 0;
             assArrays = openNonAsset.invoke(asset,
                     cookie, "arrays.xml", AssetManager.ACCESS_STREAMING) != null ? 1 : 0;
         } catch (IllegalArgumentException e) {
             e.printStackTrace();
         } catch (InvocationTargetException e) {
             e.printStackTrace();
         } catch (IllegalAccessException e) {
             e.printStackTrace();
         }finally{
             try {
                 if (null != close && null != asset) {
                     close.invoke(asset);
                 }
             } catch (IllegalArgumentException e) {
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 e.printStackTrace();
             } catch (IllegalAccessException e) {
                 e.printStackTrace();
             }
         }
        // Any one of the three files missing switches the setting back to the default theme and
        // resets the style property to "0".
        if(assLanguage == 0 || assMap == 0 || assArrays == 0) {
            Settings.System.putString(mContext.getContentResolver(), sThemePackageName,
                    SystemProperties.get("ro.gn.theme.default"));
            SystemProperties.set("persist.sys.theme.style", "0");
        }
    }

    /**
     * Steps run in dependency order: checkGnzFull and checkOTAUpdate correct the theme setting
     * first, initThemeVariable fills mPackages and mMapProperties for initColorMap and
     * initResourceMap, and initIconBackgroundBitmap closes the AssetManager so it runs last.
     */
    public void init() {
        Log.d(TAG, "init()");
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Clears values from a previous run so a theme switch can't leave stale paths or styles;
        // mThemeIconPadding and mHashMap are not reset here.
        mReplaceIconInfos.clear();
        mIconBackgroundBitmapPaths.clear();
        mDefaultStyle = null;
        mThemePkgPath = null;
        mThemeApkDir = null;
        // A fresh AssetManager each run, because the previous one was closed at the end of
        // initIconBackgroundBitmap.
        mAssetManager  = new AssetManager();
        checkGnzFull();
        checkOTAUpdate();
        initIconPadding();
        initStyle();
        initThemeVariable();
        initColorMap();
        initResourceMap();
        initIconBackgroundBitmap();
        Log.d(TAG, "init_mHashMap="+mHashMap.size());
        Log.d(TAG, "init_mIconBackgroundBitmapPaths="+mIconBackgroundBitmapPaths);

        // The helper receives the very map and list objects held here, not snapshots.
        mThemeHelper = new ThemeHelper();
        mThemeHelper.mHashMap = mHashMap;
        mThemeHelper.mColorMap = mColorMap;
        mThemeHelper.mIconBackgroundBitmap = mIconBackgroundBitmapPaths;
        mThemeHelper.themePackage = mThemePkgPath;
        mThemeHelper.themeApkDir = mThemeApkDir;
        mThemeHelper.themeIconPadding = mThemeIconPadding;
        if(sysPkgNames == null){
            sysPkgNames = getPkgNames();
        }
        Log.d(TAG, "sysPkgNames="+sysPkgNames);
        // mColorMap is never null here because initColorMap always assigns a map, possibly empty.
        Log.d(TAG, "mColorMap="+mColorMap.size());

  }

    /**
     * Joins the chosen framework array with a leading "|" before each item, so {"a","b"} gives
     * "|a|b"; a missing array gives "".
     */
    private String getPkgNames(){
        String str = "";
        String [] strArrName = new String[0];
        Resources res = Resources.getSystem();
        if(mOverseaProduct){
          int over_app = res.getIdentifier("oversea_system_app", "array", "android");
          if(over_app != 0){
            strArrName = res.getStringArray(over_app);
          }
        }else{
          int id_app = res.getIdentifier("domestic_system_app", "array", "android");
          if(id_app != 0){
            strArrName = res.getStringArray(id_app);
          }
        }
         
        for (String item : strArrName) {
            str += "|" + item;
        }
        return str;
    }
    /**
     * Collects every non-blank text node in document order whatever tag encloses it; whitespace
     * between tags is skipped, and kept text is added untrimmed.
     */
    private void parseArraysXML(InputStream is ,ArrayList<String> list){
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(is, "UTF-8");

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    System.out.println("End document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    System.out.println("Start tag " + xpp.getName());
                } else if (eventType == XmlPullParser.END_TAG) {
                    System.out.println("End tag " + xpp.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = xpp.getText();
                    if (!"".equals(text.trim())) {
                        list.add(text);
                    }
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * init() finishes before the configuration change is sent, so data is rebuilt before apps are
     * told the theme changed.
     */
    public void updateConfiguration(String path){
        init();
        synchronized (this) {
            int flag = getThemeToggleFlag();
            flag++;
            setThemeToggleFlag(flag);
        }
        IActivityManager iam = ActivityManagerNative.getDefault();
        try {
            Configuration current_config =  iam.getConfiguration();
            // The Configuration field named "theme" is looked up by reflection; if it doesn't
            // exist the exception is printed and no update is sent.
            Configuration.class.getField("theme").set(current_config, path);
            iam.updateConfiguration(current_config);
            Log.d(TAG, "theme Configuration change!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @description获得已安装应用程序的包名
     * @return ArrayList<String>
     */
    private ArrayList<String> getInstallPackageNames(){
        ArrayList<String> list = new ArrayList<String>();
        list.clear();
        List<PackageInfo> pack =  pm.getInstalledPackages(0);
        for(PackageInfo packageInfo : pack) {
            list.add(packageInfo.packageName);
        }
        Log.d(TAG, "app_size="+ list.size());
        return list;
    }

    /**
     * Swaps every middle path segment containing "drawable" or "mipmap" for drawableString,
     * leaving the first and last segments as they are; "contacts/res/mipmap-xxhdpi/ic.png" with
     * "drawable-xhdpi" becomes "contacts/res/drawable-xhdpi/ic.png".
     */
    private String changeDrawablePath(String path,String drawableString){
        String str = null;
        String [] strArr = path.split("/");
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(strArr[0]+File.separator);
        for (int i = 1; i < strArr.length-1; i++) {
            if(strArr[i].contains("drawable") || strArr[i].contains("mipmap")){
                strArr[i] = drawableString;
            }
            stringBuffer.append(strArr[i]+File.separator);
        }
        stringBuffer.append(strArr[strArr.length - 1]);
        str = stringBuffer.toString().trim();
        return str;
    }

    /**
     * Entries are joined with no separator, so the three-character slicing in initStyle only lines
     * up when each entry is three characters long.
     */
    public void updateThemeStyle(List<String> appStyles) {
        String value = "";
        for(String style :appStyles) {
            value += style;
        }
        SystemProperties.set("persist.sys.theme.style", value);
    }

    /**
     * Returns the full three-character code for a slot; a slot past the end, or a null entry, gets
     * "FF" plus the default style.
     */
    public String getAppThemeStyle(int module) {
        if(module < mArrStyles.length){
            if((mArrStyles[module] != null)){
                return mArrStyles[module];
            }else {
                return "FF"+(mDefaultStyle != null ? mDefaultStyle : SystemProperties.get("ro.gn.theme.style", "0"));
            }
        }else {
            return "FF"+ (mDefaultStyle != null ? mDefaultStyle : SystemProperties.get("ro.gn.theme.style", "0"));
        }
    }

    /**
     * Returns only the third character of a slot's code, so "FF3" yields "3"; out-of-range slots
     * get the bare default style.
     */
    public String getAppStyle(int module) {
        if (module < mArrStyles.length) {
            if (mArrStyles[module] != null) {
                return mArrStyles[module].substring(2, 3);
            } else {
                return mDefaultStyle != null ? mDefaultStyle : SystemProperties.get("ro.gn.theme.style", "0");
            }
        } else {
            return mDefaultStyle != null ? mDefaultStyle : SystemProperties.get("ro.gn.theme.style","0");
        }
    }

    /**
     * Reads the theme's language.properties for the default and per-module styles, writes the
     * combined style property, then reads it back and cuts it into three-character codes.
     */
    private void initStyle() {
        int moduleCount = mKeyStyles.length;
        InputStream stream = null;
        Properties languageProperties=new Properties();
        String path = Settings.System.getString(mContext.getContentResolver(),
                                                sThemePackageName);
        path = path != null ? path : SystemProperties.get("ro.gn.theme.default");
        try {
            // Any failure here is swallowed, leaving mDefaultStyle null and languageProperties
            // empty, so every module then gets the ro.gn.theme.style fallback.
            stream = mAssetManager.openNonAsset(mAssetManager.addAssetPath(path),
                "language.properties", AssetManager.ACCESS_STREAMING);
            languageProperties.load(new InputStreamReader(stream));
            mDefaultStyle = languageProperties.getProperty("system");
        } catch (Exception e) {
        }finally{
         if(stream != null){
            try {
             stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        }
        String sysThemeStyle = SystemProperties.get("persist.sys.theme.style");
        initModulesStyle(languageProperties);
        sysThemeStyle = SystemProperties.get("persist.sys.theme.style");
        int len = sysThemeStyle.length();
        // Integer division drops a trailing partial code; the 69-character value written by
        // initThemeStyle gives 23 entries.
        moduleCount = len / 3;
        mArrStyles = new String[moduleCount];
        for(int i = 0;i < moduleCount;i ++) {
            mArrStyles[i] = sysThemeStyle.substring(i*3,(i+1)*3);
        }
    }

    private void initModulesStyle(Properties languageProperties) {
        ArrayList<String> styleList = null;
        styleList = readStyleFromPro(languageProperties);
        initThemeStyle(styleList);
    }

    /**
     * One value per mKeyStyles entry in the same order; a module absent from the properties takes
     * the default style.
     */
    private ArrayList<String> readStyleFromPro(Properties properties){
        ArrayList<String> styles = new ArrayList<String>();
        String value = null;
        String defaultStyle = mDefaultStyle != null ? mDefaultStyle : SystemProperties.get("ro.gn.theme.style", "0");
        for (int i = 0; i < mKeyStyles.length; i++) {
            value = properties.getProperty(mKeyStyles[i]);
            value = value == null ? defaultStyle : value;
            styles.add(value);
        }
        return styles;
    }

    /**
     * Pads each style code to three characters with leading F's: "3" becomes "FF3", "12" becomes
     * "F12", and longer values pass unchanged. With ro.gn.theme.style "1" and every module "2",
     * the result starts "FF1FF2FF2".
     */
    private void initThemeStyle(List<String> appStyles) {
        String groupStyleValue = "";
        String value = "FF"+SystemProperties.get("ro.gn.theme.style", "0");
        groupStyleValue += value;
        for (String style :appStyles){
            if(style == null) {
                style = mDefaultStyle != null ? mDefaultStyle : SystemProperties.get("ro.gn.theme.style", "0");
            }
            if(style.length() == 1) {
                style = "FF" + style;
            } else if (style.length() == 2) {
                style = "F" + style;
            }
            groupStyleValue += style;
        }
        SystemProperties.set("persist.sys.theme.style", groupStyleValue);
    Log.d(TAG, "persist.sys.theme.style="+groupStyleValue);
    }

    /**
     * Writes <infos><package_item name="pkg"><item>key#path</item>...</package_item></infos>, the
     * format readFromXml reads back.
     */
    private void writeToXml(HashMap<String , HashMap<String, String>> map, String path) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            // The XML is built in memory first; a serializer error is swallowed and whatever was
            // already buffered is still written to the file below.
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "infos");
            Iterator<Map.Entry<String, HashMap<String, String>>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
            Map.Entry<String, HashMap<String, String>> entry = iter.next();
            String pkgName = entry.getKey();//包名
            serializer.startTag("", "package_item");
            serializer.attribute("", "name", pkgName);
            Iterator<Map.Entry<String, String>> iters = entry.getValue().entrySet().iterator();
            while (iters.hasNext()) {
              Map.Entry<String, String> object = iters.next();
              String keyName = object.getKey();
              String valuePath = object.getValue();
              serializer.startTag("", "item");
              serializer.text(keyName + "#" + valuePath);
              serializer.endTag("", "item");
             }
            serializer.endTag("", "package_item");
           }
           serializer.endTag("", "infos");
           serializer.flush();
         } catch (Exception e) {

         }

        FileOutputStream out = null;
        OutputStreamWriter osw = null;
        try {
     File pFile = new File("/data/misc/gionee/theme/files");
          if(!pFile.exists()) {
        pFile.mkdirs();
          }

          File file = new File(path);
          if(!file.exists()) {
        file.createNewFile();
          }
          // Clears write permission for everyone, grants it back to the owner only, makes the file
          // world-readable and non-executable.
          file.setWritable(false, false);
          file.setWritable(true);
          file.setReadable(true, false);
          file.setExecutable(false, false);
          out = new FileOutputStream(path);
          osw = new OutputStreamWriter(out);
          osw.write(writer.toString());
          osw.flush();
     } catch (FileNotFoundException e) {
          e.printStackTrace();
     } catch (IOException e) {
          e.printStackTrace();
     }finally{
         try {
             if (out != null) {
                 out.close();
             }
             if (osw != null) {
                 osw.close();
             }
         } catch (IOException e) {
             e.printStackTrace();
         }
     }
    }

    /**
     * Reads the format produced by writeToXml; a repeated package_item with the same name merges
     * into the same inner map.
     */
    private HashMap<String, HashMap<String, String>> readFromXml(String path){
        HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
        XmlPullParserFactory factory = null;
        InputStream is = null;
        String preTag = null;
        HashMap<String, String> pkgMap = null;
     try {
            is = new FileInputStream(new File(path));
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "UTF-8");
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    System.out.println("End document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    preTag = xpp.getName();
                    if(preTag.equals("package_item")) {
                        // The first attribute is taken as the package name, matching the single
                        // "name" attribute writeToXml emits.
                        String pkgName = xpp.getAttributeValue(0);
                        pkgMap = map.get(pkgName);
                        if(pkgMap == null) {
                            pkgMap = new HashMap<String, String>();
                            map.put(pkgName, pkgMap);
                        }
                    }
                    System.out.println("Start tag " + xpp.getName());
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();
                    if("package_item".equals(tagName))
                        pkgMap = null;
                    preTag = null;
                    System.out.println("End tag " + xpp.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = xpp.getText();
                    if (!"".equals(text.trim())) {
                        // Splits the "key#path" text on "#"; only the first two pieces are kept.
                        String [] values = text.split("#");
                        pkgMap.put(values[0], values[1]);
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * key为包名(如系统应用拨号com.android.contacts),value为HashMap<String,String>
     * HashMap的key为原drawable目录下的图标名字,value为从.gnz包里的值
     */
    private HashMap<String, HashMap<String, String>> initIconMaps(String path) {
        // Each entry is split into package and resource name; the module folder comes from
        // map.properties under the original package, while resources are looked up in the package
        // mCombinHashMap redirects to. For "com.android.contacts_x_drawable_x_ic_launcher" with
        // module "contacts", resource file "res/mipmap-xxhdpi/ic_launcher.png" and density 320,
        // the stored path is "contacts/res/drawable-xhdpi/ic_launcher.png".
        String drawableString = null;
        HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
        mReplaceIconInfos.clear();
        InputStream arraysInputStream = null;
        Properties properties = mMapProperties;
        try {
            arraysInputStream = mAssetManager.openNonAsset(mAssetManager.addAssetPath(sParsePathRoot),
                "arrays.xml", AssetManager.ACCESS_STREAMING);
        } catch (IOException e1) {
            e1.printStackTrace();
            // When arrays.xml can't be opened, the check setting is set to "1" and the map comes
            // back empty.
            Settings.System.putString(mContext.getContentResolver(), sThemeCheckName, "1");
            Log.d(TAG, "arrays.xml can not open");
        }        
        try {
            if(arraysInputStream != null) {
                parseArraysXML(arraysInputStream, mReplaceIconInfos);
            }
            int size = mReplaceIconInfos.size();
            int index = 0;        
            HashMap<String, Resources> resMap = new HashMap<String, Resources>();
            mCombinHashMap = initCombinMaps();

            for (index = 0;index<size;index++) {
                String item = mReplaceIconInfos.get(index);
                // A failing entry is skipped; the remaining entries are still processed.
                try {
                    String[] minArr = item.split("_x_drawable_x_");
                    String third_packName = minArr[0];
                    String sysModuleName = properties.getProperty(third_packName);
                    if(mCombinHashMap != null && mCombinHashMap.containsKey(third_packName)){
                        third_packName = mCombinHashMap.get(third_packName);
                    }
                Log.d(TAG, "third_packName="+third_packName);
                    // Uninstalled targets are skipped, and a package's Resources are fetched once
                    // and reused for its later entries.
                    if(mPackages.contains(third_packName)){
                        Resources tempResources = null;
                        tempResources = resMap.get(third_packName);
                        if(tempResources == null){
                            tempResources = pm.getResourcesForApplication(third_packName);
                            resMap.put(third_packName, tempResources);
                        }

                        // A drawable with that name wins; mipmap is only tried when no drawable
                        // exists.
                        int rid = tempResources.getIdentifier(minArr[1], "drawable", third_packName);
                        if (rid == 0) {
                            rid = tempResources.getIdentifier(minArr[1], "mipmap", third_packName);
                        }
                        if (rid != 0) {
                            String rname = tempResources.getResourceEntryName(rid);
                            tempResources.getValue(rid, value, true);
                            String file = value.string.toString();
                            // An XML drawable is mapped to a .png of the same name, so themes
                            // supply bitmaps in place of XML drawables.
                            if(file.contains(".xml")) {
                                 file = file.replace(".xml", ".png");
                            }
                            file = sysModuleName +"/"+ file;
                            Log.d(TAG, "file="+file);
                            if (map.get(third_packName) == null){
                                map.put(third_packName, new HashMap<String, String>());
                            }
                            HashMap<String, String> hashMap = map.get(third_packName);
                            drawableString = "drawable";
                            // Only xxhdpi uses a threshold; other densities must match exactly, so
                            // 560 dpi maps to drawable-xxhdpi but 400 dpi falls back to plain
                            // "drawable".
                            if (mDensityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                                drawableString = "drawable-xxhdpi";
                            } else if (mDensityDpi == DisplayMetrics.DENSITY_XHIGH) {
                                drawableString = "drawable-xhdpi";
                            } else if (mDensityDpi == DisplayMetrics.DENSITY_HIGH) {
                                drawableString = "drawable-hdpi";
                            } else if (mDensityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                                drawableString = "drawable-mdpi";
                            } else if (mDensityDpi == DisplayMetrics.DENSITY_LOW) {
                                drawableString = "drawable-ldpi";
                            }
                            file = changeDrawablePath(file,drawableString);
                            hashMap.put(rname,file);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            resMap.clear();
            resMap = null;
        } catch (Exception e) {
        }finally{
                try {
                if(arraysInputStream != null) {
                        arraysInputStream.close();
                    }
                } catch (IOException e) {
        }
        }
        return map;
    }

    /**
     * Each framework array entry is "from#to"; a missing array yields an empty map, so no packages
     * are redirected.
     */
    private HashMap<String, String> initCombinMaps() {
        HashMap<String, String> map = new HashMap<String, String>();
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("zzzzz_gn_themecombine", "array", "android");
        if (0 != id) {
            String [] strArr = res.getStringArray(id);
            String path = null;
            for(int i = 0; i < strArr.length; i++){
                path = strArr[i];
                String [] minArr = path.split("#");
                map.put(minArr[0], minArr[1]);
            }
        }
        return map;
    }

    /**
     * Refreshes the installed package list and theme path, and loads map.properties, which
     * initColorMap and initIconMaps read.
     */
    private void initThemeVariable() {
        if(null != mMapProperties) {
            mMapProperties.clear();
            mMapProperties = null;
        }
        mPackages = getInstallPackageNames();
        mThemePkgPath = Settings.System.getString(mContext.getContentResolver(), sThemePackageName);
        if(mThemePkgPath == null) {
            Settings.System.putString(mContext.getContentResolver(), sThemePackageName,
                    SystemProperties.get("ro.gn.theme.default"));
            mThemePkgPath = SystemProperties.get("ro.gn.theme.default");
        }
        int cookie = mAssetManager.addAssetPath(mThemePkgPath);
        if(cookie == 0) {
            Settings.System.putString(mContext.getContentResolver(), sThemePackageName,
                    SystemProperties.get("ro.gn.theme.default"));
            mThemePkgPath = SystemProperties.get("ro.gn.theme.default");
        }
        InputStream mapInputStream = null;
        try {
            mapInputStream = mAssetManager.openNonAsset(mAssetManager.addAssetPath(sParsePathRoot),
                "map.properties", AssetManager.ACCESS_STREAMING);
            // The Properties object is created only after the file opens, so on failure
            // mMapProperties stays null and initColorMap then finds no module for any package.
            mMapProperties = new Properties();
            mMapProperties.load(new InputStreamReader(mapInputStream));
        }catch (IOException e) {
            e.printStackTrace();
            Settings.System.putString(mContext.getContentResolver(), sThemeCheckName, "1");
            Log.d(TAG, "map.properties can not open");
        }finally{
            try {
                if(null != mapInputStream) {
                    mapInputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * For each installed package that has a module in map.properties, parses
     * "<module>/res/values/color.xml" from the theme; packages with no file or no valid colors are
     * left out of the map.
     */
    private void initColorMap() {
        InputStream raw = null;
        String moduleName;
        String path;
        XmlPullParserFactory factory = null;
        XmlPullParser colorXml = null;
        String pkgName;
        int eventType;
        String colorName;
        String colorStr;
        HashMap<String, Integer> pkgColorMap = null;
        HashMap<String, HashMap<String, Integer>> map = new HashMap<String, HashMap<String, Integer>>();

        for (Iterator<String> iterator = mPackages.iterator(); iterator.hasNext();) {
            pkgColorMap = null;
            pkgName = iterator.next();
            moduleName = mMapProperties == null ? null : mMapProperties.getProperty(pkgName);
            if(null == moduleName) {
                pkgColorMap = null;
            }else {
                path = moduleName + "/res/values/color.xml";
                try {
                    raw = mAssetManager.openNonAsset(mAssetManager.addAssetPath(mThemePkgPath), path,
                                                    AssetManager.ACCESS_STREAMING);
                    factory = XmlPullParserFactory.newInstance();
                    factory.setValidating(false);
                    colorXml = factory.newPullParser();
                    colorXml.setInput(raw, null);
                    eventType = colorXml.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                // The per-package map is created at document start, so each
                                // color.xml gets its own map.
                                pkgColorMap = new HashMap<String, Integer>();
                                break;
                            case XmlPullParser.START_TAG:
                                if(STR_COLOR.equals(colorXml.getName())) {
                                    colorName = colorXml.getAttributeValue(0);
                                    colorStr = colorXml.nextText();
                                    // Only nine-character values, the #AARRGGBB form, are parsed:
                                    // "#FF0000FF" becomes opaque blue, while "#FF0000" is ignored;
                                    // values Color rejects are dropped silently.
                                    if(9 == colorStr.length()) {
                                        try {
                                            int themeColor = Color.parseColor(colorStr);
                                            pkgColorMap.put(colorName, themeColor);
                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = colorXml.next();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "IOException happened when getThemeColor, msg = " + e.getMessage());
                } catch (XmlPullParserException e) {
                    Log.w(TAG, "XmlPullParserException happened when getThemeColor, msg = " + e.getMessage());
                }finally {
                    if(null != raw) {
                        try {
                            raw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        raw = null;
                    }
                }
            }
            if(null != pkgColorMap && 0 != pkgColorMap.size()) {
                map.put(pkgName, pkgColorMap);
            }
        }
        mColorMap = map;
    }

    /**
     * @description 解析Rom版本号并跟/data/misc/gionee/theme/files/romVer.properties比较
     */
    private boolean compareRomVersion() {
        InputStream fis = null;
        Properties properties = null;
        String key = "romVer";
        String romThemeVersion = null;
        String rom_version = SystemProperties.get("ro.gn.gnromvernumber", "GiONEE ROM4.1.1");
        try {
            File file = new File(ROM_THEME_PATH);
            if (file.exists()) {
                fis = new FileInputStream(file);
                properties = new Properties();
                try {
                    properties.load(new InputStreamReader(fis));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                romThemeVersion = properties.getProperty(key);
                if (rom_version.equalsIgnoreCase(romThemeVersion)) {
                    Log.d("ThemeDev","ThemeDev true");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        writeRomThemeVersion(ROM_THEME_PATH, key, rom_version);
        Log.d("ThemeDev", "ThemeDev false");
        return false;
    }

    /**
     * Existing properties are loaded before the FileWriter opens because opening it truncates the
     * file; storing then writes back every key with the one updated.
     */
    private void writeRomThemeVersion(String fileName, String key, String value) {
        Properties prop = new Properties();
        InputStream fis = null;
        FileWriter fw = null;
        try {

            File pFileRoot = new File("/data/misc/gionee/theme/files");
            if(!pFileRoot.exists()) {
              pFileRoot.mkdirs();
            }
            File file = new File(fileName);
            if(!file.exists()) {
              file.createNewFile();
            }
            fis = new FileInputStream(file);
            prop.load(new InputStreamReader(fis));
            fw = new FileWriter(file);
            prop.setProperty(key, value);
            prop.store(fw, "Update '" + key + "' value");
        } catch (IOException e) {
            System.err.println("Visit " + fileName + " for updating " + value + " value error");
        } finally {
            try {
                if(null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                
            }
            try {
                if(null != fw) {
                    fw.close(); 
                }
            } catch (IOException e) {
            }
                
        }
    }

    /**
     * Reads "bottom_padding" from the theme's language.properties, using "0|0" when the key is
     * absent; if the file can't be read, mThemeIconPadding keeps its previous value because init()
     * does not reset it.
     */
    private void initIconPadding() {
        InputStream is = null;
        try {
            mThemePkgPath =  Settings.System.getString(mContext.getContentResolver(), sThemePackageName);
            if(mThemePkgPath == null) {
                Settings.System.putString(mContext.getContentResolver(), sThemePackageName,
                        SystemProperties.get("ro.gn.theme.default"));
                mThemePkgPath = SystemProperties.get("ro.gn.theme.default");
            }
            is = mAssetManager.openNonAsset(mAssetManager.addAssetPath(mThemePkgPath),
                "language.properties", AssetManager.ACCESS_STREAMING);
            Properties properties = new Properties();
            properties.load(is);
            String padding = properties .getProperty("bottom_padding", "0|0");
            mThemeIconPadding = padding;
       Log.d(TAG, "initIconPadding 2 ..."+padding);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                if(is != null) {
                    is.close();   
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
