/*
 * Runs RecursiveDirectoryScanTask on the common ForkJoinPool over a fresh temporary tree and
 * checks which File entries it returns.
 */
package zenredex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ForkJoinPool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecursiveDirectoryScanTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsEveryFileAndFolderBelowThePath() throws Exception {
        File top = folder.newFile("top.txt");
        File sub = folder.newFolder("sub");
        // This builds two levels of folders, so only a scan that goes past the first level finds
        // deep.txt.
        File nested = folder.newFolder("sub", "nested");
        File deep = new File(nested, "deep.txt");
        // createNewFile returns true only if the file was newly made, which confirms deep.txt
        // exists.
        assertTrue(deep.createNewFile());
        // Both sides are sets, so order and duplicates don't count. The root folder itself must
        // not appear.
        assertEquals(new HashSet<>(Arrays.asList(top, sub, nested, deep)),
                new HashSet<>(ForkJoinPool.commonPool().invoke(new RecursiveDirectoryScanTask(folder.getRoot()))));
    }

    @Test
    public void missingPathListsNothing() {
        assertTrue(ForkJoinPool.commonPool().invoke(
                new RecursiveDirectoryScanTask(new File(folder.getRoot(), "missing"))).isEmpty());
    }
}
