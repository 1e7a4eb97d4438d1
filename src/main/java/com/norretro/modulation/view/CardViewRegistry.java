package com.norretro.modulation.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * Card or item type -> class name of the view that draws it. The view class needs a (Context)
 * constructor.
 */
public class CardViewRegistry {
    private static final SparseArray<String> VIEWS = new SparseArray<>();

    public static void register(int type, String viewClassName) {
        VIEWS.put(type, viewClassName);
    }

    /** Number of registered types, for a list adapter's view type count. */
    public static int size() {
        return VIEWS.size();
    }

    /** 0..size()-1 for a registered type, -1 otherwise. */
    public static int indexOf(int type) {
        int index = VIEWS.indexOfKey(type);
        return index < 0 ? -1 : index;
    }

    /** A new view for the type, or null when none is registered or it can't be made. */
    public static View createView(Context context, int type) {
        String name = VIEWS.get(type);
        if (name == null) {
            return null;
        }
        try {
            return (View) Class.forName(name).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
