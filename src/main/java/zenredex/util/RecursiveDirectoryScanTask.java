/*
 * Collects every file and directory beneath a directory path using fork/join. Each task lists its
 * own directory, forks one subtask per subdirectory, and appends their results, so the list holds
 * entries at every depth, with directories included.
 */
package zenredex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.RecursiveTask;
import java.util.stream.Collectors;

public class RecursiveDirectoryScanTask extends RecursiveTask<List<File>> {

    private final String path;

    public RecursiveDirectoryScanTask(String path) {
        this.path = path;
    }

    public RecursiveDirectoryScanTask(File file) {
        this(file.getPath());
    }

    @Override
    protected List<File> compute() {
        // listFiles returns null for a non-directory or on an I/O error, and that case is treated
        // as an empty listing.
        List<File> files = new ArrayList<>(
                Arrays.asList(
                        Optional.ofNullable(new File(this.path).listFiles())
                                .orElseGet(() -> new File[0])));
        if (files.size() > 0 && files.stream().anyMatch(File::isDirectory)) {
            // invokeAll forks the subtasks and waits for them; their results are appended after
            // this directory's own entries.
            invokeAll(files.stream()
                            .filter(File::isDirectory)
                            .map(RecursiveDirectoryScanTask::new)
                            .collect(Collectors.toList()))
                    .forEach(recursiveSearchTask -> files.addAll(recursiveSearchTask.join()));
        }
        return files;
    }
}
