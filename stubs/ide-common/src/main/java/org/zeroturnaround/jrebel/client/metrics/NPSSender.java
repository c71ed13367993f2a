// Stand-in for the maker's rating service: the rating is recorded in a file in the rebel base.
package org.zeroturnaround.jrebel.client.metrics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class NPSSender {
    public static final String FILE_NAME = "nps-ratings.txt";

    /** Appends "time rating reason comment" as one line; a rating outside 0..10 is refused. */
    public void report(int rating, int reason, String comment) throws IOException {
        if (rating < 0 || rating > 10) {
            throw new IllegalArgumentException("Rating must be 0..10: " + rating);
        }
        File base = JRebelConfiguration.getUserHomeDir();
        Files.createDirectories(base.toPath());
        String line = Instant.now() + "\t" + rating + "\t" + reason + "\t"
            + (comment == null ? "" : comment.replaceAll("\\s+", " ")) + System.lineSeparator();
        Files.write(new File(base, FILE_NAME).toPath(), line.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
