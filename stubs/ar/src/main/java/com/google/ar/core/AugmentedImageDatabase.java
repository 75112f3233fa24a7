// Stand-in for ARCore's AugmentedImageDatabase: the named images a session looks for.
package com.google.ar.core;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.List;

public class AugmentedImageDatabase {

    /** One registered image; a width of 0 means the physical size is unknown. */
    static final class Entry {
        final String name;
        final float widthInMeters;
        final float aspectRatio;

        Entry(String name, float widthInMeters, float aspectRatio) {
            this.name = name;
            this.widthInMeters = widthInMeters;
            this.aspectRatio = aspectRatio;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    public int addImage(String name, Bitmap bitmap) {
        return add(name, bitmap, 0f);
    }

    public int addImage(String name, Bitmap bitmap, float widthInMeters) {
        if (widthInMeters <= 0f) {
            throw new IllegalArgumentException("widthInMeters must be positive: " + widthInMeters);
        }
        return add(name, bitmap, widthInMeters);
    }

    public synchronized int getNumImages() {
        return entries.size();
    }

    synchronized List<Entry> entries() {
        return new ArrayList<>(entries);
    }

    /**
     * Accepts any bitmap, even null, unlike ARCore, which rejects images with too few features.
     */
    private synchronized int add(String name, Bitmap bitmap, float widthInMeters) {
        float aspectRatio = 1f;
        if (bitmap != null && bitmap.getWidth() > 0) {
            aspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        }
        entries.add(new Entry(name, widthInMeters, aspectRatio));
        return entries.size() - 1;
    }
}
