/*
 * Base record for a shareable file, holding its name, size, modification time and selection flag.
 * It also provides a helper that maps a numeric sort type to one of six comparators and sorts a
 * list in place. Collections.sort is stable, so items that compare equal keep their earlier order.
 */
package com.lanlera.shareapps.sort;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SharedFile implements Serializable {
    public String name;
    public String path;
    public long size;
    public long lastModified;
    public boolean selected = false;
    public long transferredBytes;

    /**
     * Sort types 0 and 1 sort by name ascending and descending, 2 and 3 by size, and 4 and 5 by
     * last-modified time. Example: type 3 orders sizes 5, 20, 12 as 20, 12, 5. The list is changed
     * in place, so other references to it, such as an adapter's list, see the new order.
     */
    public static void sort(List<? extends SharedFile> fileList, int sortType) {
        Comparator comparator = null;
        switch (sortType) {
            case 0:
                comparator = new NameAscComparator();
                break;
            case 1:
                comparator = new NameDescComparator();
                break;
            case 2:
                comparator = new SizeAscComparator();
                break;
            case 3:
                comparator = new SizeDescComparator();
                break;
            case 4:
                comparator = new DateAscComparator();
                break;
            case 5:
                comparator = new DateDescComparator();
                break;

        }
        Collections.sort(fileList, comparator);
    }


    /**
     * Ignores case, so "apple" sorts before "Banana". Both names must be non-null.
     */
    public static class NameAscComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            SharedFile file1 = (SharedFile) o1;
            SharedFile file2 = (SharedFile) o2;
            return file1.name.compareToIgnoreCase(file2.name);

        }
    }

    /**
     * Compares with < and > instead of returning the difference, because a long difference cast to
     * int could overflow and flip the sign.
     */
    public static class SizeAscComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            SharedFile file1 = (SharedFile) o1;
            SharedFile file2 = (SharedFile) o2;
            if (file1.size > file2.size) {
                return 1;
            } else if (file1.size < file2.size) {
                return -1;
            } else {
                return 0;
            }

        }
    }

    /**
     * Oldest lastModified first. Equal times return 0 and keep their earlier order.
     */
    public static class DateAscComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            SharedFile file1 = (SharedFile) o1;
            SharedFile file2 = (SharedFile) o2;
            if (file1.lastModified > file2.lastModified) {
                return 1;
            } else if (file1.lastModified < file2.lastModified) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Swaps the arguments of the ascending comparison to reverse the order.
     */
    public static class NameDescComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            SharedFile file1 = (SharedFile) o1;
            SharedFile file2 = (SharedFile) o2;
            return file2.name.compareToIgnoreCase(file1.name);

        }
    }

    /**
     * Uses the same tests as SizeAscComparator with the signs swapped, so larger files come first.
     */
    public static class SizeDescComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            SharedFile file1 = (SharedFile) o1;
            SharedFile file2 = (SharedFile) o2;
            if (file1.size > file2.size) {
                return -1;
            } else if (file1.size < file2.size) {
                return 1;
            } else {
                return 0;
            }

        }
    }

    /**
     * Newest lastModified first. Equal times keep their earlier relative order.
     */
    public static class DateDescComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            SharedFile file1 = (SharedFile) o1;
            SharedFile file2 = (SharedFile) o2;
            if (file1.lastModified > file2.lastModified) {
                return -1;
            } else if (file1.lastModified < file2.lastModified) {
                return 1;
            } else {
                return 0;
            }

        }
    }

}
