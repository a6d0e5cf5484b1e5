/*
 * Round-trips values through XMProperty's file and checks its fallbacks: a value that won't parse,
 * or a missing key, gives the caller's default, and save answers false instead of making missing
 * folders.
 */
package com.xiaomi.Property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMPropertyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedValuesAreReadBackFromTheFile() throws Exception {
        String path = new File(tmp.getRoot(), "tvsettings").getPath();
        XMProperty p = new XMProperty(path);
        p.setInt("key_version", 5);
        p.setFloat("hue", -12.5f);
        p.set("scene_mode_name", "movie");
        assertTrue(p.save());

        XMProperty again = new XMProperty(path);
        assertEquals(5, again.getInt("key_version", 0));
        assertEquals(-12.5f, again.getFloat("hue", 0f), 0f);
        // Integer.parseInt throws NumberFormatException on "movie", and getInt turns that into the
        // default.
        assertEquals(1, again.getInt("scene_mode_name", 1)); // not a number: the default
        // A missing key hands null to Float.parseFloat, which throws NullPointerException, the
        // second exception getFloat catches.
        assertEquals(3.0f, again.getFloat("missing", 3.0f), 0f);

        again.cleanAll();
        // After cleanAll the key is gone, and Integer.parseInt(null) throws NumberFormatException,
        // so the default 0 comes back.
        assertEquals(0, again.getInt("key_version", 0));
    }

    @Test
    public void saveAnswersFalseWhereTheFolderIsMissing() {
        XMProperty p = new XMProperty(new File(tmp.getRoot(), "no/such/folder/tvsettings").getPath());
        p.setInt("key_version", 5);
        assertFalse(p.save());
        assertFalse(new File(tmp.getRoot(), "no").exists());
    }
}
