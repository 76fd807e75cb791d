/*
 * Finds the class-path root (a directory or a jar) that holds a target class, then loads and
 * initializes every class found under that root. scanRootOf builds a candidate list with the
 * target's own resource location first, followed by the java.class.path entries. It walks the
 * candidates until one contains the target's .class file, records the outcome in the static bit
 * flags held by result, and then dispatches to scanJar or scanDir. Directory contents come from
 * RecursiveDirectoryScanTask run on the common ForkJoinPool, and classes that fail to load are
 * dropped silently.
 */
package zenredex.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

public final class ClassScanner {

    private static final String CLASS_SUFFIX = ".class";

    private static final String EMPTY_STRING = "";
    private static final String UNIX_SEPARATOR = "/";
    private static final String WINDOWS_SEPARATOR = "\\";
    private static final String DOT = ".";

    /**
     * Bit flags combined in result: FOUND marks that the target was located, while IS_JAR and
     * IS_DIR record the kind of the candidate examined last and are kept mutually exclusive.
     */
    private static final int FOUND = 1;
    private static final int IS_JAR = 2;
    private static final int IS_DIR = 4;
    /**
     * Shared by every call, which is why scanRootOf is synchronized; it is reset to 0 at the start
     * of each scan.
     */
    private static int result;

    private ClassScanner() { }

    /**
     * Uses the class that called this method as the target; an IOException from reading a jar is
     * rethrown unchecked.
     */
    public static List<Class<?>> scan() {
        try {
            return scanRootOf(null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null target behaves like scan(), since frame 3 is then the caller of this method as well.
     */
    public static List<Class<?>> scan(Class<?> target) {
        try {
            return scanRootOf(target);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized List<Class<?>> scanRootOf(Class<?> target) throws IOException {
        result = 0;
        List<String> classPathsToScan = new ArrayList<>();
        // Stays null until a candidate holds the target; the loop breaks on the first hit, so a
        // later miss cannot clear it.
        String targetClassPath = null;
        /* without a target, the class calling scan() is used */
        String targetClassName = Optional.ofNullable(target)
                .map(Class::getName)
                .orElse(Thread.currentThread().getStackTrace()[3].getClassName());
        // targetClassLocation can return null, and new File(null) throws NullPointerException;
        // catching it lets the class-path entries still be tried.
        try {
            /* first in list */
            classPathsToScan.add(new File(targetClassLocation(targetClassName)).getPath());
        } catch (NullPointerException ignore) { }
        /* addAll the rest of the runtime class path entries, too. */
        classPathsToScan.addAll(
                Arrays.asList(
                        System.getProperty("java.class.path")
                                .split(System.getProperty("path.separator"))));
        /* find out class path and/or jar there of target class */
        for (String classPath : classPathsToScan) {
            File path;
            if (!(path = new File(classPath)).exists()) {
                continue;
            }
            if (classPath.endsWith(".jar")) {
                // Entry names such as a/b/C.class become a.b.C.class and are compared to the full
                // class name; on a hit, the jar path itself becomes the root.
                targetClassPath = new ZipFile(classPath).stream()
                        .filter(entry -> entry.getName().replace(UNIX_SEPARATOR, DOT)
                                .equals(targetClassName + CLASS_SUFFIX))
                        .findFirst()
                        .map(entry -> classPath)
                        .orElse(null);
                // Clears IS_DIR and sets IS_JAR, so only the kind of the entry examined last
                // survives.
                result = (result & ~IS_DIR) | IS_JAR;
            } else if (path.isDirectory()) {
                // Takes a file whose dotted path ends with the dotted class file name, and strips
                // the class's relative path to get the root; for example, /out/a/b/C.class gives
                // /out/.
                targetClassPath = ForkJoinPool.commonPool().invoke(new RecursiveDirectoryScanTask(classPath))
                        .stream()
                        .filter(file -> file.getPath()
                                .replace(File.separator, DOT)
                                .endsWith(targetClassName + CLASS_SUFFIX))
                        .findFirst()
                        .map(file -> file.getPath()
                                .replace(targetClassName.replace(DOT, File.separator) + CLASS_SUFFIX, EMPTY_STRING))
                        .orElse(null);
                result = (result & ~IS_JAR) | IS_DIR;
            }
            if (targetClassPath != null) {
                result |= FOUND;
                break;
            }
        }
        // Both FOUND and the kind bit must be set; if FOUND is clear, neither branch runs and an
        // empty list is returned.
        if ((result & (FOUND | IS_JAR)) == (FOUND | IS_JAR)) {
            return scanJar(targetClassPath);
        }
        if ((result & (FOUND | IS_DIR)) == (FOUND | IS_DIR)) {
            return scanDir(targetClassPath);
        }
        return new ArrayList<>();
    }

    /**
     * Resolves the target's root through the context class loader, trying a '/'-separated resource
     * name first, then a '\'-separated one, and then the loader's resource for the empty name.
     */
    private static String targetClassLocation(String targetClassName) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        String unixClassFilename = targetClassName.replace(DOT, UNIX_SEPARATOR) + CLASS_SUFFIX;
        String windowsClassFilename = targetClassName.replace(DOT, WINDOWS_SEPARATOR) + CLASS_SUFFIX;
        String targetClassLocation = Optional.ofNullable(classLoader.getResource(unixClassFilename))
                .map(URL::getPath)
                .orElse(null);
        if (targetClassLocation == null) {
            targetClassLocation = Optional.ofNullable(classLoader.getResource(windowsClassFilename))
                    .map(URL::getPath)
                    .orElse(null);
            if (targetClassLocation == null) {
                targetClassLocation = Optional.ofNullable(classLoader.getResource(EMPTY_STRING))
                        .map(URL::getPath)
                        .orElse(null);
            } else {
                // Only the class file name is removed in this branch.
                targetClassLocation = targetClassLocation.replace(windowsClassFilename, EMPTY_STRING);
            }
        } else {
            // For a jar URL, getPath gives file:/x/lib.jar!/a/b/C.class; removing the class name,
            // the file: prefix and the trailing !/ leaves /x/lib.jar.
            targetClassLocation = targetClassLocation.replace(unixClassFilename, EMPTY_STRING);
            if (targetClassLocation.startsWith("file:")) {
                targetClassLocation = targetClassLocation.replaceFirst("file:", EMPTY_STRING);
            }
            if (targetClassLocation.endsWith("!/")) {
                targetClassLocation = targetClassLocation.substring(0, targetClassLocation.length() - 2);
            }
        }
        return targetClassLocation;
    }

    /**
     * Each .class entry name is turned into a binary name and loaded with initialization, so
     * static initializers run; any Throwable drops that entry.
     */
    private static List<Class<?>> scanJar(String classPath) throws IOException {
        return new ZipFile(classPath).stream()
                .filter(entry -> entry.getName().endsWith(CLASS_SUFFIX))
                .map(entry -> {
                    try {
                        return Class.forName(
                                entry.getName()
                                        .replace(UNIX_SEPARATOR, DOT)
                                        .replace(CLASS_SUFFIX, EMPTY_STRING),
                                true,
                                Thread.currentThread().getContextClassLoader());
                    } catch (Throwable ignore) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Lists the root again and derives names by removing the root prefix; for example,
     * /out/a/b/C.class with root /out/ gives a.b.C.
     */
    private static List<Class<?>> scanDir(String classPath) {
        return ForkJoinPool.commonPool().invoke(new RecursiveDirectoryScanTask(classPath)).stream()
                .filter(file -> file.getName().endsWith(CLASS_SUFFIX))
                .map(file -> file.getPath()
                        .replace(classPath, EMPTY_STRING)
                        .replace(File.separator, DOT)
                        .replace(CLASS_SUFFIX, EMPTY_STRING))
                .map(className -> {
                    try {
                        return Class.forName(
                                className,
                                true,
                                Thread.currentThread().getContextClassLoader());
                    } catch (Throwable ignore) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

}
