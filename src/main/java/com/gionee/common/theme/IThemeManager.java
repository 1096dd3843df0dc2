/*
 * Declares the theme operations a process reaches through a manager bound to the theme service.
 * They cover loading or reloading the theme and handing out the loaded ThemeHelper, and composing
 * app icons onto theme backgrounds. They also serve themed drawables, colours and raw files, and
 * read or write per-module style codes.
 */
package com.gionee.common.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;
import java.util.List;

/**
 * The theme manager that every process gets from AmigoThemeManagerNative.getInstance(context).
 */
public interface IThemeManager {
    /**
     * The flag is kept by the service rather than the manager, and updateConfiguration raises it
     * by one when a new theme is loaded.
     */
    void setThemeToggleFlag(int val);

    int getThemeToggleFlag();

    ThemeHelper getThemeHelper();

    void init();

    Drawable getAppIcon(Drawable drawable);

    Drawable getAppIcon(String packageName, Drawable drawable);

    Drawable createIconThumbnail(Drawable icon, Drawable bg, Context context);

    int getIconSize();

    boolean isSystemApp(String packageName);

    void reInitial();

    Drawable loadDrawable(AssetManager assets, TypedValue value, String packageName, String id, boolean isClear,
            Resources res, boolean isIconDrawable);

    ColorStateList loadColorStateList(Resources resources, int id, boolean isClear);

    InputStream openRawResource(String packageName, String id, boolean isClear, Resources res);

    void updateConfiguration(String path);

    void updateThemeStyle(List<String> appStyles);

    String getAppThemeStyle(int module);

    String getAppStyle(int module);
}
