/*
 * Tests IOMWorkspace against a StandInWorkspace server whose home is a JUnit temporary folder.
 * Every test first calls open, which makes the session current and builds the server and
 * workspace; @After closes the last workspace opened. The SasWorkspaceService settings come from a
 * Spring context loaded once, so they are shared by all tests; @After puts back the values one
 * test changes. Setup statements are checked through a log4j appender on IOMWorkspace's logger.
 * Client messages are checked through the remote session's MessageService.
 */
package com.ralnoro.ep.sascoder.directory.workspace.iom;

import static org.junit.Assert.*;

import com.ralnoro.ep.sascoder.rest.representations.BatchSession;
import com.ralnoro.ep.sascoder.rest.representations.LogMessage;
import com.ralnoro.ep.sascoder.rest.representations.RestSession;
import com.ralnoro.ep.sascoder.rest.representations.Submission;
import com.ralnoro.ep.sascoder.rest.representations.SubmissionStatus;
import com.ralnoro.ep.sascoder.session.RemoteSession;
import com.ralnoro.ep.sascoder.utilities.SASUtils;
import com.ralnoro.ep.sascoder.utilities.Util;
import com.ralnoro.ep.sascoder.utilities.pool.IPoolable;
import com.ralnoro.ep.sascoder.webdms.service.sas.SasWorkspaceService;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.standin.StandInWorkspace;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class IOMWorkspaceTest {

    /**
     * Static and shared by all tests, so any change made by one test lasts until something resets
     * it.
     */
    private static SasWorkspaceService c_Settings;

    @Rule
    public TemporaryFolder m_Home = new TemporaryFolder();

    /**
     * The user ID "tester" appears in the permission error checked below, and "UTC" becomes the
     * timezone option at SAS 9.4.
     */
    private RestSession m_Session = new RestSession("tester", Locale.ENGLISH, "UTC");
    /**
     * Its SessionID names the webwork folder, and its MessageService collects what the client
     * would receive.
     */
    private RemoteSession m_Remote = m_Session.getRemoteSession();
    private StringWriter m_SetupLog = new StringWriter();
    /**
     * Sends IOMWorkspace's log output into m_SetupLog as text that the tests can search.
     */
    private WriterAppender m_Appender = new WriterAppender(new SimpleLayout(), m_SetupLog);
    /**
     * Kept so tests can read server state directly: macro variables, the log and whether the
     * server is still open.
     */
    private StandInWorkspace m_Server;
    private IOMWorkspace m_Workspace;

    @BeforeClass
    public static void loadContext() {
        // Needs sascoder-context.xml on the classpath with a bean named sasWorkspaceService.
        c_Settings = (SasWorkspaceService) new ClassPathXmlApplicationContext("sascoder-context.xml").getBean("sasWorkspaceService");
    }

    @Before
    public void captureSetupLog() {
        // DEBUG lets the workspace's debug-level log lines reach the appender.
        Logger.getLogger(IOMWorkspace.class.getName()).setLevel(Level.DEBUG);
        Logger.getLogger(IOMWorkspace.class.getName()).addAppender(m_Appender);
    }

    @After
    public void closeWorkspace() {
        // The logger is global, so without this each test would add one more appender writing to
        // an old StringWriter.
        Logger.getLogger(IOMWorkspace.class.getName()).removeAppender(m_Appender);
        // Resets the two settings that openReadsThePreferencesAndSettings changes, so later tests
        // see basic mode with no parent folder.
        c_Settings.setStudioMode("basic");
        c_Settings.setStudioDataParentDirectory("");
        // Every test calls open, so m_Workspace is set. Only the last workspace opened is closed
        // here.
        m_Workspace.close();
    }

    private IOMWorkspace open(String sasVersion) throws Exception {
        // The remote session becomes the current session before the workspace is built.
        Util.setCurrentSession(m_Remote);
        // The temporary folder serves as the SAS home. The version string chooses the SAS version
        // the server reports; 9.3 and 9.4 produce different setup code.
        m_Server = new StandInWorkspace(m_Home.getRoot().getPath(), sasVersion);
        // The assignment lets @After close this workspace.
        return m_Workspace = new IOMWorkspace(m_Server, "localhost", "8591", m_Remote);
    }

    private File write(String path, String text) throws Exception {
        File file = new File(m_Home.getRoot(), path);
        // Creates parent folders such as .sasstudio/preferences that the path may name.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private Submission submit(String code, boolean outputs) throws Exception {
        // nanoTime makes each ID distinct, so the result files of separate submissions do not
        // share names.
        Submission submission = new Submission(m_Session, "job" + System.nanoTime(), "test");
        // One flag switches both PDF and RTF output on or off.
        submission.setPdfEnabled(outputs);
        submission.setRtfEnabled(outputs);
        m_Workspace.submit(submission, code, false);
        return submission;
    }

    private File result(Submission submission, String extension) {
        // Result files are found from the session, the submission ID and an extension such as
        // ".log".
        return new File(SASUtils.generateResultPath(m_Session, submission.getId(), extension));
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private List<String> messages() {
        List<String> texts = new ArrayList<String>();
        // takeMessages empties the queue, so each call sees only the messages sent since the last
        // call.
        for (LogMessage message : m_Remote.MessageService.takeMessages()) {
            // Formats each message as "name: text", for example "StepComplete: WORK.A".
            texts.add(message.getName() + ": " + message.getText());
        }
        return texts;
    }

    @Test
    public void openSetsUpTheWorkspace() throws Exception {
        // Of the two filerefs, only the FTP one is expected in the session's FTP list, upper-cased
        // as MYFTP.
        write("autoexec.sas", "filename myftp ftp 'data.txt' host='example';\nfilename mydisk 'x.txt';\n");
        open("9.4");
        // The webwork folder sits at home/.sasstudio/webwork/<SessionID>.
        assertEquals(m_Home.getRoot().getPath() + "/.sasstudio/webwork/" + m_Remote.SessionID, m_Workspace.getWebWorkPath());
        assertTrue(new File(m_Workspace.getWebWorkPath()).isDirectory());
        assertTrue(m_SetupLog.toString().contains("libname webwork '" + m_Workspace.getWebWorkPath() + "';"));
        // With no preferences file the setup uses VALIDVARNAME=ANY.
        assertTrue(m_SetupLog.toString().contains("OPTION VALIDVARNAME=ANY;"));
        assertTrue(m_SetupLog.toString().contains("options timezone='UTC';"));
        assertEquals("[MYFTP]", m_Session.getFtpFilerefs().toString());
        assertTrue(m_Workspace.test());
    }

    @Test
    public void openReadsThePreferencesAndSettings() throws Exception {
        // A preferences file that sets V7 changes the VALIDVARNAME option in the setup.
        write(".sasstudio/preferences/SWE.optionPreferencesGeneral.key", "{\"validVarNameValue\":\"V7\"}");
        open("9.3");
        assertTrue(m_SetupLog.toString().contains("OPTION VALIDVARNAME=V7;"));
        // At version 9.3 no timezone option is sent at all.
        assertFalse(m_SetupLog.toString().contains("timezone"));
        // Closed here because the next open replaces m_Workspace, and @After closes only that one.
        m_Workspace.close();

        c_Settings.setStudioMode("hpcas");
        // <userid> is expected to become the user.name system property, as the parent computed
        // next shows.
        c_Settings.setStudioDataParentDirectory(m_Home.getRoot().getPath() + "/studio/<userid>");
        String parent = m_Home.getRoot().getPath() + "/studio/" + System.getProperty("user.name");
        write("studio/" + System.getProperty("user.name") + "/.sasstudiocas/preferences/SWE.optionPreferencesCAS.key",
                "{\"host\":\"cas.example\",\"port\":5570,\"user\":\"casuser\",\"password\":\"secret\"}");
        open("9.4");
        assertEquals(parent, m_Workspace.getStudioDataParentDirectory());
        // In hpcas mode the webwork folder moves under the parent, into .sasstudiocas rather than
        // .sasstudio.
        assertTrue(new File(parent + "/.sasstudiocas/webwork/" + m_Remote.SessionID).isDirectory());
        assertEquals("cas.example", m_Server.GetMacroVariable("CASHOST"));
        // The numeric port 5570 in the JSON becomes the string "5570" in the macro variable.
        assertEquals("5570", m_Server.GetMacroVariable("CASPORT"));
    }

    @Test
    public void submitCollectsTheLogAndResults() throws Exception {
        open("9.4");
        // Produces a warning, the data set WORK.CLASS, HTML through _htmlout, and CSV text in the
        // temp fileref OUT, named through _DATAOUT_NAME.
        Submission submission = submit("%put WARNING: careful;\ndata class;\nrun;\ndata _null_;\nfile _htmlout;\nput '<p>hi</p>';\nrun;\n"
                + "filename out temp;\ndata _null_;\nfile out;\nput 'a,b';\nrun;\n%let _DATAOUT_NAME=OUT;\n", false);
        assertEquals(SubmissionStatus.COMPLETED, submission.getStatus());
        // The %put line is numbered 4 in the log, and its output follows on the next line.
        assertTrue(read(result(submission, ".log")).contains("4          %put WARNING: careful;\nWARNING: careful\n"));
        assertTrue(submission.getHasWarning());
        assertFalse(submission.getHasError());
        // Only WORK.CLASS is listed, because the data _null_ steps make no data set.
        assertEquals("[WORK.CLASS]", submission.getDataSets().toString());
        assertEquals("<p>hi</p>\n", read(result(submission, ".html")));
        // "<p>hi</p>\n" is 9 characters plus a newline, so 10 bytes.
        assertEquals("10", submission.getInfo().get("HtmlFileSize"));
        // The contents of the fileref named by _DATAOUT_NAME are saved as the .dat result.
        assertEquals("a,b\n", read(result(submission, ".dat")));
        assertFalse(result(submission, ".pdf").exists());
        assertFalse(result(submission, ".rtf").exists());
    }

    @Test
    public void submitFlagsErrorsAndWritesOnlyTheOutputsAskedFor() throws Exception {
        open("9.4");
        // Outputs are on, so PDF and RTF files are expected even for this one-line program.
        Submission submission = submit("%put ERROR: broken;", true);
        assertTrue(submission.getHasError());
        assertFalse(submission.getHasWarning());
        assertEquals("0", submission.getInfo().get("NoOutputGenerated"));
        assertTrue(result(submission, ".pdf").exists());
        assertTrue(result(submission, ".rtf").exists());
        // No _DATAOUT_NAME is set, so no .dat file is written.
        assertFalse(result(submission, ".dat").exists());
    }

    @Test
    public void submitReportsAnImagesFolderThatCannotBeMade() throws Exception {
        open("9.4");
        // A plain file placed at the images path keeps the folder from being created.
        new File(SASUtils.generateImagesPath(m_Session)).createNewFile();
        try {
            submit("run;", false);
            fail();
        } catch (Exception e) {
            assertEquals("User tester does not have permission to create the folder " + SASUtils.generateImagesPath(m_Session) + ".", e.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void cancelStopsARunningSubmission() throws Exception {
        open("9.4");
        final Submission submission = new Submission(m_Session, "sleeper", "test");
        // submit blocks until the code ends, so it runs on another thread while this one cancels
        // it.
        Thread submitter = new Thread(() -> {
            try {
                m_Workspace.submit(submission, "data _null_;\ncall sleep(60, 1);\nrun;", false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        submitter.start();
        // Waits until SAS is running the code, so the cancel reaches a live submission; the test
        // timeout bounds this loop.
        while (false == submission.isSubmissionStarted()) {
            Thread.sleep(10);
        }
        submission.getActiveWorkspace().cancelSubmit();
        // Joining makes sure the status below is final.
        submitter.join();
        assertEquals(SubmissionStatus.CANCELLED, submission.getStatus());
        // An empty FlushLog result means no log text is left after the cancel.
        assertEquals("", m_Server.FlushLog(8192));
    }

    @Test(timeout = 20000)
    public void testFailsOnceSasHasEnded() throws Exception {
        open("9.4");
        try {
            // endsas ends SAS partway through, so submit is expected to throw GenericError and the
            // last %put never runs.
            submit("%put NOTE: bye;\nendsas;\n%put NOTE: never;", false);
            fail();
        } catch (GenericError e) {
            assertFalse(m_Workspace.test());
        }
        // Ending SAS from code sends the client nothing, unlike the kill in the next test.
        assertEquals("[]", messages().toString());
    }

    @Test
    public void testTellsTheClientWhenSasStopsAnswering() throws Exception {
        open("9.4");
        // Kills the server under the workspace to imitate SAS no longer answering.
        m_Server.Kill(1);
        assertFalse(m_Workspace.test());
        assertEquals("[SASAbort: The SAS session has stopped responding. Your work in it is lost.]", messages().toString());
    }

    @Test
    public void killAndCloseEndTheSession() throws Exception {
        open("9.4").kill();
        assertEquals(IPoolable.Status.Expired, m_Workspace.getStatus());
        assertFalse(m_Workspace.test());
        try {
            // UniqueIdentifier throwing GenericError shows that kill closed the server; the catch
            // is meant to be empty.
            m_Server.UniqueIdentifier();
            fail();
        } catch (GenericError e) {
        }
        // A fresh workspace checks that close also ends the server.
        open("9.4").close();
        try {
            m_Server.UniqueIdentifier();
            fail();
        } catch (GenericError e) {
        }
    }

    @Test
    public void deleteWebWorkRemovesTheFolder() throws Exception {
        open("9.4");
        // Writing a file into the folder checks that deleteWebWork removes a folder that is not
        // empty.
        Files.write(new File(m_Workspace.getWebWorkPath(), "a.sas7bdat").toPath(), new byte[1]);
        m_Workspace.deleteWebWork();
        assertFalse(new File(m_Workspace.getWebWorkPath()).exists());
    }

    @Test(timeout = 20000)
    public void batchRunsAProgramInItsImagesFolder() throws Exception {
        open("9.4");
        BatchSession batch = new BatchSession("file:/batch.sas", "batch.sas", "data work.b;\nrun;");
        String images = m_Workspace.createBatchImagesDirectory(m_Session, batch);
        // The images folder is the batch images path plus "/" plus the batch's UUID.
        assertEquals(SASUtils.generateBatchImagesPath(m_Session) + "/" + batch.getBatchSubmissionUUID(), images);
        assertTrue(new File(images).isDirectory());
        m_Workspace.batchSubmit(batch, m_Remote.MessageService);
        // The server log shows the batch program really made WORK.B.
        assertTrue(m_Server.FlushLog(8192).contains("NOTE: The data set WORK.B"));
        m_Workspace.batchCleanup(batch, m_Remote.MessageService);
        assertFalse(new File(images).exists());
        List<String> messages = messages();
        // Cleanup sends four messages, and the last one reports the removal.
        assertEquals(4, messages.size());
        assertTrue(messages.get(3).startsWith("BatchDebug: Successfully removed"));
    }

    @Test(timeout = 20000)
    public void eventsReachTheClientStepByStep() throws Exception {
        // Dispatching must be on before submit for language events to become client messages.
        open("9.4").setDispatchEvents(true);
        Submission submission = new Submission(m_Session, "streamed", "test");
        // streamLog true sends log text to the client under the submission ID "streamed".
        m_Workspace.submit(submission, "data a;\nrun;\ndata _null_;\nrun;", true);
        List<String> messages = messages();
        assertTrue(messages.contains("StepComplete: WORK.A"));
        // The data _null_ step makes no data set, so its StepComplete message has empty text.
        assertTrue(messages.contains("StepComplete: "));
        assertTrue(messages.get(0).startsWith("streamed: 1  "));
        assertTrue(messages.get(2).startsWith("streamed: 6  "));

        // With dispatching off, the listener reset, and code sent straight to the language
        // service, events must not reach the client.
        m_Workspace.setDispatchEvents(false);
        m_Workspace.resetEventListener();
        m_Workspace.getILanguageService().Async(true);
        m_Workspace.getILanguageService().Submit("data _null_;\ncall sleep(0.2, 1);\nrun;");
        // Blocks until the asynchronous submit ends, so the check below does not run too early.
        m_Workspace.waitForSubmission();
        assertEquals("[]", messages().toString());
    }
}
