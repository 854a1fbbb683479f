/*
 * Builds a PDF manual for one procedure. It reads the installation folder and the procedure name
 * from the command-line arguments, collects that procedure's chapter names from listaManuale.txt,
 * merges the matching chapter PDFs into manuale_ plus the procedure name plus .pdf, and opens the
 * result. main sets the order: parse and check the arguments, add the separator, open the log,
 * load the chapters, merge, show, then exit. Static fields carry the folder, the procedure name
 * and the chapter list between these steps.
 */
package drasavel;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class DrasaVel {

    private static String procedureName;
    private static String installationFolder;
    /**
     * Chapter names in the order they appear in the list file; createManuale merges them in this
     * same order.
     */
    private static List<String> capitoli = new ArrayList<>();

    private static LoggerFile logFile = new LoggerFile();
    private final static String fileSeparator = System.getProperty("file.separator");


    /**
     * Closes the log before System.exit so that buffered lines are written out.
     */
    private static void uscitaProcedura()
    {
        logFile.closeFileLog();
        System.exit(0);
    }

    private static void loadManuale()
    {
        // The separator that main appends lets the file name be joined directly.
        File file = new File(installationFolder+"listaManuale.txt");
        try {
            try (Scanner scanner = new Scanner(file)) {
                while (scanner.hasNextLine()) {
                    String record = scanner.nextLine();
                    // the first 29 columns hold the procedure key, the rest is the chapter name
                    if (record.length() >= 29 && !record.substring(0,2).trim().equals("///*"))
                    {
                        String recordKey = record.substring(0,29).trim();
                        if (recordKey.equalsIgnoreCase("/*"+procedureName))
                            capitoli.add(record.substring(29));
                    }
                }
                scanner.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            logFile.writeLog(e.getMessage());
        }
        for (int i=0; i<capitoli.size(); i++)
        {
            System.out.println(capitoli.get(i));
            logFile.writeLog(capitoli.get(i));
        }
    }

    private static void createManuale()
    {
        String pdfFolder = installationFolder+"Manuale/";
        PDFMergerUtility muPDF = new PDFMergerUtility();
        int capitoliAggiunti = 0;
        for (int i=0; i<capitoli.size(); i++)
        {
            try {
                // Each chapter maps to Manuale/ plus its name plus .pdf; a chapter that cannot be
                // added is logged and skipped, so the merge still runs with the rest.
                muPDF.addSource(pdfFolder+capitoli.get(i)+".pdf");
                capitoliAggiunti++;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                logFile.writeLog(ex.getMessage());
            }
        }
        muPDF.setDestinationFileName(installationFolder+"manuale_"+procedureName+".pdf");
        try {
            // Merges fully in main memory instead of using temporary files on disk.
            muPDF.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
            // With no chapter added the merge writes no file, so there is nothing to confirm.
            if (capitoliAggiunti > 0)
                JOptionPane.showMessageDialog(null, 
                                          "E' stato creato il file "+ installationFolder+"manuale_"+procedureName+".pdf");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            logFile.writeLog(ex.getMessage());
        }
    }

    private static void showPDF()
    {
        File manuale = new File(installationFolder+"manuale_"+procedureName+".pdf");
        try
        {
            // Hands the file to the desktop's default application for PDF files.
            Desktop.getDesktop().open(manuale);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logFile.writeLog(ex.getMessage());
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }
    }

    public static void main(String[] args) {

        int paramsNumber=0;
        String message="";

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
        } 
        catch(Exception ex) { 
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage());
        } 

        for (String arg: args)
        { 
            // The prefix -installFolder: has 15 characters, so substring(15) keeps what follows
            // it; -installFolder:X gives X.
            if (arg.contains("-installFolder:"))
            {
                installationFolder = arg.substring(15).trim();
                paramsNumber ++;
            }
            if (arg.contains("-manual:"))
            {
                // The prefix -manual: has 8 characters, so -manual:xyz gives xyz.
                procedureName = arg.substring(8).trim();
                paramsNumber ++;
            }
        }

        if (DrasaVel.installationFolder == null || DrasaVel.installationFolder.isEmpty())
        {
            message = "Non è stata indicata la cartella di installazione di Media-db";
            JOptionPane.showMessageDialog(null, "Non è stata indicata la cartella di installazione di Media-db"); 
        }

        if (procedureName == null || procedureName.isEmpty())
        {
            message = "Non è stato indicato che parte di manuale stampare";
            JOptionPane.showMessageDialog(null, "Non è stato indicato che parte di manuale stampare"); 
        }

        // A missing argument ends the run here; if both are missing, message holds the second
        // text.
        if (!message.isEmpty())
        {
            JOptionPane.showMessageDialog(null, message); 
            uscitaProcedura();
        }

        // Appended once here because every later path joins a file name directly onto the folder.
        installationFolder = installationFolder+fileSeparator;

        // The log opens only after the arguments pass the checks and the separator is added, so
        // the log file is created inside the installation folder.
        logFile.createFileLog(installationFolder);

        logFile.writeLog("Stampa manuale della procedura: "+procedureName);

        loadManuale();

        createManuale();

        showPDF();

        uscitaProcedura();
    }
}
