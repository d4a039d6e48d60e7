/*
 * Pins down how ApkUtils formats byte counts and extracts lower-case file extensions, including
 * edge inputs.
 */
package com.lanlera.shareapps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlera.shareapps.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void formatFileSizeSwitchesUnitAtThousandTimesPowersOf1024() {
        assertEquals("0 B", ApkUtils.formatFileSize(0));
        assertEquals("999 B", ApkUtils.formatFileSize(999));
        // A unit starts at 1000 of the unit below, in powers of 1024: KB from 1000 bytes, MB from
        // 1000 × 1024, GB from 1000 × 1048576.
        assertEquals("1 KB", ApkUtils.formatFileSize(1000));
        assertEquals("5 KB", ApkUtils.formatFileSize(5000));
        assertEquals("1000 KB", ApkUtils.formatFileSize(1023999));
        assertEquals("1.0 MB", ApkUtils.formatFileSize(1024000));
        // KB shows no decimals, MB one and GB two; 1500000 / 1048576 is about 1.43, shown as 1.4.
        assertEquals("1.4 MB", ApkUtils.formatFileSize(1500000));
        assertEquals("1000.0 MB", ApkUtils.formatFileSize(1048575999));
        assertTrue(ApkUtils.formatFileSize(1048576000).endsWith(" GB"));
        assertEquals("2.00 GB", ApkUtils.formatFileSize(2147483648L));
        // GB is the largest unit: 5 × 2^40 bytes shows as 5120.00 GB.
        assertEquals("5120.00 GB", ApkUtils.formatFileSize(5497558138880L));
    }

    @Test
    public void getFileExtensionIsLowerCaseTextAfterLastDot() {
        assertEquals("apk", ApkUtils.getFileExtension(new File("/x/Foo.APK")));
        assertEquals("gz", ApkUtils.getFileExtension(new File("/x/a.tar.gz")));
        // A name with only a leading dot or a trailing dot has no extension, a dot in a folder
        // name is ignored, and null gives an empty string instead of an exception.
        assertEquals("", ApkUtils.getFileExtension(new File("/x/.apk")));
        assertEquals("", ApkUtils.getFileExtension(new File("/x/name.")));
        assertEquals("", ApkUtils.getFileExtension(new File("/x.y/readme")));
        assertEquals("", ApkUtils.getFileExtension(null));
    }
}
