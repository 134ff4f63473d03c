/*
 * Runs one SAS program file named on the command line against an in-process workspace, then prints
 * what came of it. It builds the Spring context and a session whose RemoteSession is bound to the
 * main thread through Util. It then wraps a StandInWorkspace, rooted at a new temporary home
 * folder, in an IOMWorkspace and submits the file's text. Afterwards it prints the log file, the
 * submission's status, flags, data sets and macros, the entries of the session's results folder
 * and the messages queued for the client. The workspace is closed in finally, whether the submit
 * succeeded or threw.
 */
package com.ralnoro.ep.sascoder.example;

import com.ralnoro.ep.sascoder.directory.workspace.iom.IOMWorkspace;
import com.ralnoro.ep.sascoder.rest.representations.LogMessage;
import com.ralnoro.ep.sascoder.rest.representations.RestSession;
import com.ralnoro.ep.sascoder.rest.representations.Submission;
import com.ralnoro.ep.sascoder.session.RemoteSession;
import com.ralnoro.ep.sascoder.utilities.SASUtils;
import com.ralnoro.ep.sascoder.utilities.Util;
import com.ralnoro.iom.standin.StandInWorkspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The example start: does the host's part (the Spring context, a session bound to this thread, the stand-in SAS
 * server with a new home folder), then runs the SAS program file named on the command line through IOMWorkspace.
 */
public class RunProgram {

    public static void main(String[] args) throws Exception {
        // The context is not stored; building it creates and wires the beans declared in
        // sascoder-context.xml on the classpath, and throws if that file cannot be loaded.
        new ClassPathXmlApplicationContext("sascoder-context.xml");
        // The owner, locale and time zone ID all come from this JVM; the RestSession constructor
        // creates its RemoteSession and records the first activity time.
        RestSession session = new RestSession(System.getProperty("user.name"), Locale.getDefault(), TimeZone.getDefault().getID());
        RemoteSession remoteSession = session.getRemoteSession();
        // Only the main thread is bound; code on it finds the session through
        // Util.getCurrentSession, while threads started later see null there.
        Util.setCurrentSession(remoteSession);

        // A fresh folder per run serves as the SAS home, so ~ and !USERPROFILE paths in the
        // program resolve into it.
        String home = Files.createTempDirectory("sashome").toString();
        IOMWorkspace workspace = new IOMWorkspace(new StandInWorkspace(home), "localhost", "8591", remoteSession);
        try {
            // args[0] is both the label and the file to read; with no argument this throws
            // ArrayIndexOutOfBoundsException, and the finally below still closes the workspace.
            Submission submission = new Submission(session, UUID.randomUUID().toString(), args[0]);
            workspace.submit(submission, new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), true);

            System.out.println("== SAS log");
            // The log path comes from generateResultPath with this submission's ID and .log, e.g.
            // <tmpdir>/sascoder/<SessionID>/<id>.log; if no file is there, readAllBytes throws
            // NoSuchFileException.
            System.out.print(new String(Files.readAllBytes(Paths.get(SASUtils.generateResultPath(session, submission.getId(), ".log"))), StandardCharsets.UTF_8));
            System.out.println("== Status: " + submission.getStatus() + " in " + submission.getElapsed() + " ms");
            System.out.println("Warning: " + submission.getHasWarning() + ", error: " + submission.getHasError());
            System.out.println("Data sets: " + submission.getDataSets());
            System.out.println("Output macros: " + submission.getMacros());
            System.out.println("Info: " + submission.getInfo());
            // Lists every entry of the session folder, which generateImagesParentPath creates if
            // it is missing, so the .log file and any .images folder appear as well; a folder's
            // length does not give the size of its contents.
            for (File result : new File(SASUtils.generateImagesParentPath(session)).listFiles()) {
                System.out.println("Result file: " + result + " (" + result.length() + " bytes)");
            }
            // takeMessages swaps in an empty queue, so each message is printed once.
            for (LogMessage message : remoteSession.MessageService.takeMessages()) {
                System.out.println("Message for the client: " + message.getName() + " [" + message.getLevel() + "] " + message.getText());
            }
        } finally {
            workspace.close();
        }
    }
}
