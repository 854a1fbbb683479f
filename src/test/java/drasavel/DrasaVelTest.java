/*
 * Runs DrasaVel.main in a child JVM, as a user starts it, on an installation folder made in a
 * temporary folder. Headless mode makes the code's own catch blocks skip the dialog and the viewer.
 */
package drasavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrasaVelTest {

    @TempDir
    Path dir;

    private void run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "drasavel.DrasaVel"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    }

    /** Writes Manuale/NAME.pdf with the given number of pages, each as wide as the given width. */
    private void chapter(String name, int pages, float width) throws Exception {
        Files.createDirectories(dir.resolve("Manuale"));
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++)
                document.addPage(new PDPage(new PDRectangle(width, 400)));
            document.save(dir.resolve("Manuale").resolve(name + ".pdf").toFile());
        }
    }

    private void install() throws Exception {
        Files.writeString(dir.resolve("listaManuale.txt"), String.format(
                "%-29s%s%n%-29s%s%n%-29s%s%n%-29s%s%n",
                "/*vendite", "Intro", "/*acquisti", "Ordini", "/*VENDITE", "Manca", "/*Vendite", "Clienti"));
        chapter("Intro", 1, 100);
        chapter("Ordini", 1, 300);
        chapter("Clienti", 2, 200);
    }

    @Test
    void buildsTheProcedureManualFromItsChaptersInListOrder() throws Exception {
        install();
        run("-installFolder:" + dir, "-manual:vendite");
        List<Float> widths = new ArrayList<>();
        try (PDDocument manuale = PDDocument.load(dir.resolve("manuale_vendite.pdf").toFile())) {
            for (PDPage page : manuale.getPages())
                widths.add(page.getMediaBox().getWidth());
        }
        assertEquals(List.of(100f, 200f, 200f), widths);
    }

    @Test
    void refusesARunWithoutTheManualArgument() throws Exception {
        install();
        run("-installFolder:" + dir);
        assertEquals(List.of("Manuale", "listaManuale.txt"),
                Files.list(dir).map(path -> path.getFileName().toString()).sorted().toList());
    }

    @Test
    void keepsTheRunLogAndDeletesOlderOnes() throws Exception {
        install();
        Files.writeString(dir.resolve("drasaVelLog000101000000.txt"), "vecchio");
        run("-installFolder:" + dir, "-manual:vendite");
        List<Path> logs = Files.list(dir)
                .filter(path -> path.getFileName().toString().startsWith("drasaVelLog")).toList();
        assertEquals(1, logs.size());
        String log = Files.readString(logs.get(0));
        for (String line : List.of("Logging attivo", "Folder corrente: " + dir + File.separator,
                "eliminato file drasaVelLog000101000000.txt", "Stampa manuale della procedura: vendite",
                "Intro", "Clienti"))
            assertTrue(log.contains(line), line);
        assertFalse(log.contains("Ordini"));
    }
}
