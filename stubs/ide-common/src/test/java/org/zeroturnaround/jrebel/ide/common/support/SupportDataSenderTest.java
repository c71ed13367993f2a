package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender.Stage;

class SupportDataSenderTest {
    @TempDir
    static Path base;

    @BeforeAll
    static void rebelBase() {
        System.setProperty("rebel.base", base.toString());
    }

    private final List<String> stages = new ArrayList<>();

    private void send(BooleanSupplier cancel, File... files) {
        new SupportDataSender(cancel, new SupportFormData("It broke", "me@example.com", files),
            (sender, stage, message) -> stages.add(stage + (stage == Stage.FAILED ? " " + message : "")), SupportDataSender.IDE.VSCODE)
            .syncPackAndSend();
    }

    @Test
    void packsIntoOutboxInOrder() throws Exception {
        File log = Files.writeString(base.resolve("a.log"), "line").toFile();
        send(() -> false, log);
        assertEquals(List.of("PACKING", "SENDING", "COMPLETED"), stages);
        File[] zips = SupportDataSender.getOutbox().listFiles();
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            String request = new String(zip.getInputStream(zip.getEntry("request.txt")).readAllBytes());
            assertTrue(request.contains("me@example.com") && request.contains("It broke"));
            assertNotNull(zip.getEntry("files/a.log"));
        }
    }

    @Test
    void cancelBetweenFilesAndMissingFile() throws Exception {
        File log = Files.writeString(base.resolve("b.log"), "line").toFile();
        int[] checks = {0};
        send(() -> ++checks[0] > 1, log, log);
        assertEquals(List.of("PACKING", "CANCELLED"), stages);
        stages.clear();
        send(() -> false, new File(base.toFile(), "missing.log"));
        assertEquals(2, stages.size());
        assertTrue(stages.get(1).startsWith("FAILED PACKING: "));
    }

    @Test
    void sizeText() throws Exception {
        SupportFormInfoProvider provider = new SupportFormInfoProvider() {
            @Override
            public String getTooltipHowToChangeLogLevel() {
                return "";
            }
        };
        assertEquals("12 bytes", provider.getHumanReadableSize(Files.writeString(base.resolve("s"), "twelve bytes").toFile()));
        assertEquals("2 KB", provider.getHumanReadableSize(Files.write(base.resolve("k"), new byte[2048]).toFile()));
    }
}
