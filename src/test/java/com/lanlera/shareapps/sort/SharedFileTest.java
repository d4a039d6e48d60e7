/*
 * Checks SharedFile.sort for all six sort types on three files whose names, sizes and times each
 * give a different order.
 */
package com.lanlera.shareapps.sort;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedFileTest {

    private static SharedFile file(String name, long size, long lastModified) {
        SharedFile file = new SharedFile();
        file.name = name;
        file.size = size;
        file.lastModified = lastModified;
        return file;
    }

    private static List<String> sorted(int sortType) {
        // Sizes further apart than an int can hold, names that differ in case.
        List<SharedFile> files = new ArrayList<>(Arrays.asList(file("Beta", 3000000000L, 2),
                file("gamma", 5, 1), file("alpha", 0, 3)));
        SharedFile.sort(files, sortType);
        List<String> names = new ArrayList<>();
        for (SharedFile file : files) {
            names.add(file.name);
        }
        return names;
    }

    @Test
    public void sortFollowsTheSixSortListChoices() {
        // Types 0 to 5 are name, size and date, each ascending then descending; name order ignores
        // case, and size order keeps 3000000000 above 0, which a difference cast to int would
        // invert.
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), sorted(0));
        assertEquals(Arrays.asList("gamma", "Beta", "alpha"), sorted(1));
        assertEquals(Arrays.asList("alpha", "gamma", "Beta"), sorted(2));
        assertEquals(Arrays.asList("Beta", "gamma", "alpha"), sorted(3));
        assertEquals(Arrays.asList("gamma", "Beta", "alpha"), sorted(4));
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), sorted(5));
    }
}
