/*
 * Runs DrasaVel.main in a child JVM, as a user starts it, on an installation folder made in a
 * temporary folder. The child needs an X display (xvfb-run gives one) and closes each dialog as it
 * shows, as a user pressing OK.
 */
package drasavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrasaVelTest {

    @TempDir
    Path dir;

    /** Starts DrasaVel.main and closes each dialog that it shows. */
    static class PressingOk {
        public static void main(String[] args) {
            new Timer(200, event -> {
                for (Window window : Window.getWindows())
                    if (window instanceof JDialog && window.isShowing())
                        window.dispose();
            }).start();
            DrasaVel.main(args);
        }
    }

    /** Returns the child's exit code. */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), PressingOk.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended);
        return process.exitValue();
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
        // With no folder to hold the log, the run still goes on to its end.
        assertEquals(0, run("-installFolder:" + dir.resolve("manca"), "-manual:vendite"));
    }
}
