/*
 * Builds the SAS code wrapped around a user's program and brings its results back to this machine.
 * wrapSASCode sends ODS HTML, and PDF and RTF when enabled, to temporary filerefs and empties the
 * output macros. After the run, createResults, createPdf and createRtf copy those filerefs to
 * local files through the file service, and getOutputMacros reads the macros back. Every
 * generate*Path method derives its location from one per-session folder under java.io.tmpdir, so
 * the same session and ID always give the same path.
 */
package com.ralnoro.ep.sascoder.utilities;

import com.ralnoro.ep.sascoder.rest.representations.RestSession;
import com.ralnoro.ep.sascoder.rest.representations.Submission;
import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.ILanguageService_1_1;
import com.ralnoro.iom.SAS.StreamOpenMode;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * What the SAS coder wraps around a program, and where and how its results come back.
 */
public class SASUtils {

    /** The macros a program sets to hand out more results. */
    private static final String[] c_OutputMacros = { "_DATAOUT_NAME" };

    public static String getCancelCode(double sasVersion) {
        return ";*';*\";*/;quit;run;\nods _all_ close;\n";
    }

    /** The program, with its results sent to the temporary filerefs that createResults, createPdf and createRtf read. */
    public static String wrapSASCode(Submission submission, String sasCode) {
        // Single quotes are doubled because the path goes inside a single-quoted SAS string; e.g.
        // /tmp/a'b becomes /tmp/a''b.
        String imagesPath = generateSubmitImagesPath(submission.findSession(), submission.getId()).replace("'", "''");
        StringBuilder code = new StringBuilder();
        // createResults reads _htmlout by this name, so the fileref names here and in the create
        // methods must match.
        code.append("filename _htmlout temp;\n");
        code.append("ods html body=_htmlout gpath='").append(imagesPath).append("';\n");
        // PDF and RTF destinations open only when enabled, so _pdfout and _rtfout hold output from
        // this run only in that case.
        if (submission.isPdfEnabled()) {
            code.append("filename _pdfout temp;\nods pdf file=_pdfout;\n");
        }
        if (submission.isRtfEnabled()) {
            code.append("filename _rtfout temp;\nods rtf file=_rtfout;\n");
        }
        // Each output macro is emptied first, so a value left by an earlier submission in the same
        // SAS session is not read back as this one's; e.g. %let _DATAOUT_NAME=; sets it to an
        // empty string.
        for (String macro : c_OutputMacros) {
            code.append("%let ").append(macro).append("=;\n");
        }
        // Closing all destinations after the program finishes the HTML, PDF and RTF files before
        // they are copied back.
        code.append(sasCode).append("\nods _all_ close;\n");
        return code.toString();
    }

    public static void submitMacros(ILanguageService_1_1 languageService) throws GenericError {
        // Submits %global _DATAOUT_NAME;, so a value set inside a macro stays visible to
        // getOutputMacros after the run.
        languageService.Submit("%global " + String.join(" ", c_OutputMacros) + ";\n");
    }

    public static Properties getOutputMacros(IDataService dataService) throws GenericError {
        Properties macros = new Properties();
        for (String macro : c_OutputMacros) {
            // Properties.setProperty throws NullPointerException on a null value, so each macro
            // must exist in the session; the %let lines from wrapSASCode define them.
            macros.setProperty(macro, dataService.GetMacroVariable(macro));
        }
        return macros;
    }

    public static String getSysUserIdFromWorkspace(IDataService dataService) throws GenericError {
        // SYSUSERID is the SAS automatic macro variable that holds the user ID the session runs
        // under.
        return dataService.GetMacroVariable("SYSUSERID");
    }

    /** The session's results folder on this machine. */
    public static String generateImagesParentPath(RestSession session) {
        // Gives e.g. <tmpdir>/sascoder/<SessionID>; mkdirs runs on every call and its result is
        // not checked, so a folder that cannot be made shows up only when something is written
        // there.
        File folder = new File(System.getProperty("java.io.tmpdir"), "sascoder/" + session.getRemoteSession().SessionID);
        folder.mkdirs();
        return folder.getPath();
    }

    public static String generateResultPath(RestSession session, String id, String extension) {
        // ID abc with extension .log gives <session folder>/abc.log; the extension must carry its
        // own dot.
        return FileUtil.combinePaths(generateImagesParentPath(session), id + extension);
    }

    public static String generateImagesPath(RestSession session) {
        return FileUtil.combinePaths(generateImagesParentPath(session), ".images");
    }

    public static String generateSubmitImagesPath(RestSession session, String id) {
        // Each submission gets its own <session folder>/.images/<id>; only the session folder is
        // created here, not these subfolders.
        return FileUtil.combinePaths(generateImagesPath(session), id);
    }

    public static String generateBatchImagesPath(RestSession session) {
        // Batch images go under .batch_images, apart from the .images tree of interactive
        // submissions.
        return FileUtil.combinePaths(generateImagesParentPath(session), ".batch_images");
    }

    public static String generateBatchSubmitImagesPath(RestSession session, String id) {
        return FileUtil.combinePaths(generateBatchImagesPath(session), id);
    }

    public static void createResults(IFileService fileService, String localPath) throws Exception {
        // The _htmlout fileref from wrapSASCode must still be assigned in the workspace.
        copy(fileService, "_htmlout", localPath);
    }

    public static void createPdf(IFileService fileService, String localPath) throws Exception {
        copy(fileService, "_pdfout", localPath);
    }

    public static void createRtf(IFileService fileService, String localPath) throws Exception {
        copy(fileService, "_rtfout", localPath);
    }

    public static void createData(IFileService fileService, String localPath, String target) throws Exception {
        copy(fileService, target, localPath);
    }

    private static void copy(IFileService fileService, String fileref, String localPath) throws Exception {
        // FileOutputStream truncates any existing file at localPath, and try-with-resources closes
        // it even when the copy throws.
        try (OutputStream output = new FileOutputStream(localPath)) {
            copy(fileService.UseFileref(fileref), output);
        }
    }

    /** Copies the file of a fileref to the output. */
    public static void copy(IFileref fileref, OutputStream output) throws Exception {
        // The SAS-side stream is closed in finally; the local output belongs to the caller and
        // stays open.
        IBinaryStream binaryStream = fileref.OpenBinaryStream(StreamOpenMode.StreamOpenModeForReading);
        try {
            OctetSeqHolder data = new OctetSeqHolder();
            // Reads 4096-byte chunks until a read returns an empty array; e.g. a 10000-byte file
            // takes reads of 4096, 4096 and 1808 bytes, then 0.
            for (binaryStream.Read(4096, data); data.value.length > 0; binaryStream.Read(4096, data)) {
                output.write(data.value);
            }
        } finally {
            binaryStream.Close();
        }
    }
}
