/*
 * Writes a run log to a text file in the installation folder whose name carries a timestamp, and
 * removes older logs from that folder. createFileLog must be called first, because it opens the
 * writer that writeLog and closeFileLog use. That writer is held in a static field, so every
 * instance shares it. Write errors are shown in a dialog instead of being thrown.
 */
package drasavel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Gestisce il logging della procedura
 */
public class LoggerFile {

    private static final String newLine = System.getProperty("line.separator"); //NOI18N
    private static final String LogFileBaseName = "drasaVelLog"; //NOI18N
    private static final String LogFileBaseExt = ".txt"; //NOI18N
    /**
     * Stays null until createFileLog opens a file, and stays null if opening the file fails.
     */
    private static BufferedWriter logFile;

    /**
     * Create a new log file and delete the older ones
     * @param installationFolder path to installation folder
     */
    public final void createFileLog(String installationFolder) {

        // The yyMMddHHmmss stamp makes each run's file name unique to the second, and names from
        // the same century sort in time order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss"); //NOI18N
        String logStamp = sdf.format(new Date());

        // The folder is joined straight to the name, so the caller must pass a folder that already
        // ends with a separator.
        String logFileName = installationFolder + LogFileBaseName + logStamp + LogFileBaseExt; //NOI18N

        try {
            logFile = new BufferedWriter(new FileWriter(new File(logFileName)));
        } catch (IOException | SecurityException ex) {
            System.out.println(ex.getMessage());
            JOptionPane.showMessageDialog(null, "Errore " + ex.getMessage()); //NOI18N
        }

        writeLog("Logging attivo"); //NOI18N
        writeLog("Folder corrente: " + installationFolder); //NOI18N

        // Runs after the new log is opened and takes its stamp, so the current log is kept while
        // the names of deleted files are recorded in it.
        deleteOldLog(installationFolder, logStamp);

    }

    /**
     * Close log
     */
    public final void closeFileLog() {
        try {
            logFile.close();
        }
        catch (Exception e) {

        }
    }

    private void deleteOldLog(String installationFolder, String dateExt) {
        FilenameFilter file2Delete = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                 // Matches every earlier log, for example drasaVelLog plus an older stamp plus
                 // .txt, but not the name that begins with the base name plus this run's stamp.
                 return name.startsWith(LogFileBaseName) && !name.startsWith(LogFileBaseName+dateExt);
            }
       };

        File curFolder = new File(installationFolder);
        File[] file2deleteList = curFolder.listFiles(file2Delete);
        // listFiles gives null when the folder is missing: then there is nothing to delete.
        if (file2deleteList == null)
            return;
        for (File file : file2deleteList)
        {
            writeLog("eliminato file "+file.getName()); //NOI18N
            file.delete();
        }
    }

    /**
     * Save a string into log file.
     * @param logString string to save
     */
    public final void writeLog(String logString) {
        try {
            // The writer is buffered, so lines may reach the disk only when closeFileLog closes
            // it. With no writer, createFileLog could not open the file and the line is dropped.
            if (logFile != null)
                logFile.write(logString + newLine);
        } catch (IOException | SecurityException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }
    }
}
