/*
 * Checks that the order of a folder's items survives saving, reading, renaming and moving, and
 * that reading an index cut off before its empty ending name fails with a format error.
 */
package index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderIndexTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void renamedAndMovedItemsKeepTheirPlaceInTheFolderOrder() throws Exception {
        String path = new File(folder.getRoot(), ".index.twd").getPath();
        FolderIndex index = new FolderIndex(path);
        // create() comes first; a new index has no file to read.
        index.create();
        index.setName("Work");
        index.getEntries().addAll(Arrays.asList("a.swrd", "b.swrd", "c.swrd", "d.swrd"));
        index.save();

        FolderIndex read = new FolderIndex(path);
        read.read();
        read.rename(new File(folder.getRoot(), "b.swrd"), new File(folder.getRoot(), "b (2).swrd"));
        // Moves items 0 and 1 before the item that was at index 3: a, b (2), c, d becomes c, a, b
        // (2), d.
        read.moveItems(new ArrayList<>(Arrays.asList(0, 1)), 3);
        read.save();
        read.read();
        assertEquals(Arrays.asList("c.swrd", "a.swrd", "b (2).swrd", "d.swrd"), read.getEntries());
        // The title set before saving is read back unchanged.
        assertEquals("Work", read.getTitle());

        // Moves item 0 after the last: c, a, b (2), d becomes a, b (2), d, c.
        read.moveItemsToEnd(new ArrayList<>(Arrays.asList(0)));
        assertEquals(Arrays.asList("a.swrd", "b (2).swrd", "d.swrd", "c.swrd"), read.getEntries());
    }

    @Test
    public void anIndexNotEndedByAnEmptyNameIsAFormatError() throws Exception {
        File file = new File(folder.getRoot(), "index.twd");
        try (OutputStream out = new FileOutputStream(file)) {
            // Each name ends in a NUL, but no empty name follows to end the list.
            out.write("a.twf\0b.twf\0".getBytes(StandardCharsets.UTF_8));
        }
        try {
            new FolderIndex(file.getPath()).read();
            fail("read a truncated index");
        } catch (IndexFormatException expected) {
        }
    }
}
