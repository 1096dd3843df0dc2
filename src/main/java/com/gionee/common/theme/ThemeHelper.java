package com.gionee.common.theme;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The loaded theme that the service hands out across the binder: the icon map (package ->
 * drawable entry -> file in the theme), the colour map (package -> colour name -> ARGB), the
 * background files, the theme package path and the icon padding "left|top".
 */
public class ThemeHelper implements Parcelable {
    public HashMap<String, HashMap<String, String>> mHashMap;
    public HashMap<String, HashMap<String, Integer>> mColorMap;
    public ArrayList<String> mIconBackgroundBitmap;
    public String themePackage;
    public String themeApkDir;
    public String themeIconPadding;

    public ThemeHelper() {
    }

    @SuppressWarnings("unchecked")
    private ThemeHelper(Parcel in) {
        mHashMap = in.readHashMap(null);
        mColorMap = in.readHashMap(null);
        mIconBackgroundBitmap = in.createStringArrayList();
        themePackage = in.readString();
        themeApkDir = in.readString();
        themeIconPadding = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mHashMap);
        dest.writeMap(mColorMap);
        dest.writeStringList(mIconBackgroundBitmap);
        dest.writeString(themePackage);
        dest.writeString(themeApkDir);
        dest.writeString(themeIconPadding);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThemeHelper> CREATOR = new Creator<ThemeHelper>() {
        @Override
        public ThemeHelper createFromParcel(Parcel in) {
            return new ThemeHelper(in);
        }

        @Override
        public ThemeHelper[] newArray(int size) {
            return new ThemeHelper[size];
        }
    };
}
