/*
 * Stand-in for the vendor framework's string arrays in package "android" (domestic_system_app,
 * oversea_system_app, zzzzz_gn_themecombine), which stock Android lacks. getIdentifier(name,
 * "array", "android") and getStringArray answer for the arrays set with setArray; every other call
 * goes to Robolectric's Resources.
 */
package com.pritevik.theme.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowFrameworkArrays extends ShadowResources {
    private static final int FIRST_ID = 0x01ff0000;
    private static final List<String> names = new ArrayList<>();
    private static final List<String[]> values = new ArrayList<>();

    @RealObject
    private Resources real;

    /** Sets the framework array {@code name}; the system server's part, or a test, calls it. */
    public static void setArray(String name, String... items) {
        int index = names.indexOf(name);
        if (index < 0) {
            names.add(name);
            values.add(items);
        } else {
            values.set(index, items);
        }
    }

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        if ("array".equals(defType) && "android".equals(defPackage) && names.contains(name)) {
            return FIRST_ID + names.indexOf(name);
        }
        return reflector(ResourcesReflector.class, real).getIdentifier(name, defType, defPackage);
    }

    @Implementation
    protected String[] getStringArray(int id) {
        int index = id - FIRST_ID;
        if (index >= 0 && index < values.size()) {
            return values.get(index);
        }
        return reflector(ResourcesReflector.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);

        @Direct
        String[] getStringArray(int id);
    }
}
