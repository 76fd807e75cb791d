/*
 * Checks which classes ClassScanner reports. A scan with no argument must include these test
 * classes. A scan given a class must include classes from that class's JUnit jar.
 */
package zenredex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Assert;
import org.junit.Test;

public class ClassScannerTest {

    @Test
    public void scanReturnsTheCallersDirectoryClasses() {
        List<Class<?>> classes = ClassScanner.scan();
        assertTrue(classes.contains(ClassScannerTest.class));
        assertTrue(classes.contains(RecursiveDirectoryScanTaskTest.class));
        // The no-argument scan must not include ClassScanner itself.
        assertFalse(classes.contains(ClassScanner.class));
    }

    @Test
    public void scanTargetReturnsTheClassesOfItsJar() {
        List<Class<?>> classes = ClassScanner.scan(Test.class);
        // Test and Assert sit in the same JUnit jar, so both should appear.
        assertTrue(classes.contains(Test.class));
        assertTrue(classes.contains(Assert.class));
        assertFalse(classes.contains(ClassScannerTest.class));
    }

    @Test
    public void scanTargetOutsideTheClassPathIsEmpty() {
        // String comes from the Java runtime, not a class path entry, so nothing is expected.
        assertEquals(0, ClassScanner.scan(String.class).size());
    }
}
