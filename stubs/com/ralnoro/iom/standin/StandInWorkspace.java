/*
 * Stand-in for the SAS Workspace Server (a host that is not rebuilt): one workspace session, in process, on this machine.
 * It understands only %let, %put, filename ... temp, data, file, put, call sleep, run/quit and endsas; all else it echoes.
 */
package com.ralnoro.iom.standin;

import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IFileInfo_1_1;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileServicePackage.ListFilesMode;
import com.ralnoro.iom.SAS.IFileServicePackage.TypeCategorySeqHolder;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.IHostSystem;
import com.ralnoro.iom.SAS.ILanguageEvents;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.ILanguageService_1_1;
import com.ralnoro.iom.SAS.IODS;
import com.ralnoro.iom.SAS.IOptionService;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.StreamOpenMode;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMDefs.DateTimeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.CORBA.StringHolder;

public class StandInWorkspace implements IWorkspace, ILanguageService_1_1, ISessionControl, IFileService, IUtilities,
        IHostSystem, IDataService, IODS, IOptionService {

    private final String m_HomePath;
    private final String m_Version;
    private final String m_ID = UUID.randomUUID().toString();
    private final Map<String, String> m_Macros = new ConcurrentHashMap<String, String>();
    private final Map<String, File> m_Filerefs = new ConcurrentHashMap<String, File>();
    private final List<ILanguageEvents> m_Listeners = new CopyOnWriteArrayList<ILanguageEvents>();
    private final LinkedList<String> m_LogLines = new LinkedList<String>();
    private final LinkedList<LineType> m_LogTypes = new LinkedList<LineType>();
    private int m_LineNumber;
    private int m_FilerefCount;
    private boolean m_Async;
    private volatile boolean m_Cancelled;
    private volatile boolean m_Ended;
    private String m_DataSet;
    private File m_PutFile;

    public StandInWorkspace(String homePath) {
        this(homePath, "9.4");
    }

    public StandInWorkspace(String homePath, String version) {
        m_HomePath = new File(homePath).getAbsolutePath();
        m_Version = version;
        m_Macros.put("SYSUSERID", System.getProperty("user.name"));
    }

    private void check() throws GenericError {
        if (m_Ended) {
            throw new GenericError("The SAS session has ended.");
        }
    }

    private synchronized void end() {
        m_Ended = true;
        m_Cancelled = true;
        notifyAll();
    }

    public String UniqueIdentifier() throws GenericError { check(); return m_ID; }
    public Object LanguageService() throws GenericError { check(); return this; }
    public IODS ODS() throws GenericError { check(); return this; }
    public IDataService DataService() throws GenericError { check(); return this; }
    public IFileService FileService() throws GenericError { check(); return this; }
    public IUtilities Utilities() throws GenericError { check(); return this; }
    public IOptionService OptionService() throws GenericError { check(); return this; }
    public IHostSystem HostSystem() throws GenericError { check(); return this; }
    public void Close() throws GenericError { check(); end(); }
    public void Kill(int mode) throws GenericError { check(); end(); }

    public void GetInfo(StringSeqHolder software, VariableArray2dOfStringHolder hardware) throws GenericError {
        check();
        software.value = new String[] { m_Version, m_Version, System.getProperty("os.name"),
                System.getProperty("os.version"), System.getProperty("os.arch") };
        // hardware is always empty in this stub, while a real SAS Workspace Server fills it with
        // details of its host machine.
        hardware.value = new String[0][];
    }

    public String GetMacroVariable(String name) throws GenericError {
        check();
        return m_Macros.get(name.toUpperCase());
    }

    /* The language service */

    public boolean Async() throws GenericError { check(); return m_Async; }
    public void Async(boolean async) throws GenericError { check(); m_Async = async; }
    public void Reset() throws GenericError { check(); }
    public void FlushLogPerStep(boolean perStep) { }
    public void AdviseLanguageEvents(ILanguageEvents listener) { m_Listeners.add(listener); }
    public void UnadviseLanguageEvents(ILanguageEvents listener) { m_Listeners.remove(listener); }

    public synchronized void Cancel() throws GenericError {
        check();
        m_Cancelled = true;
        notifyAll();
    }

    public void ResetLogLineNumbers() throws GenericError {
        check();
        m_LineNumber = 0;
    }

    public void Submit(final String code) throws GenericError {
        check();
        m_Cancelled = false;
        if (m_Async) {
            Thread worker = new Thread(() -> run(code), "SAS submit " + m_ID);
            worker.setDaemon(true);
            worker.start();
        } else {
            run(code);
        }
    }

    public void FlushLogLines(int maxLines, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes,
            StringSeqHolder lines) throws GenericError {
        check();
        synchronized (m_LogLines) {
            int count = Math.min(maxLines, m_LogLines.size());
            lines.value = new String[count];
            lineTypes.value = new LineType[count];
            carriageControls.value = new int[count];
            for (int i = 0; i < count; i++) {
                lines.value[i] = m_LogLines.remove();
                lineTypes.value[i] = m_LogTypes.remove();
            }
        }
    }

    public String FlushLog(int maxChars) throws GenericError {
        check();
        StringBuilder log = new StringBuilder();
        synchronized (m_LogLines) {
            while (!m_LogLines.isEmpty() && (log.length() == 0 || log.length() + m_LogLines.peek().length() < maxChars)) {
                log.append(m_LogLines.remove()).append('\n');
                m_LogTypes.remove();
            }
        }
        return log.toString();
    }

    private void log(LineType type, String line) {
        synchronized (m_LogLines) {
            m_LogLines.add(line);
            m_LogTypes.add(type);
        }
    }

    /* Runs the code statement by statement: a statement ends at a semicolon outside quotes. */
    private void run(String code) {
        StringBuilder statement = new StringBuilder();
        char quote = 0;
        lines:
        for (String line : code.split("\r?\n")) {
            log(LineType.LineTypeNormal, String.format("%-11d%s", ++m_LineNumber, line));
            for (char c : (line + "\n").toCharArray()) {
                if (c == ';' && quote == 0) {
                    if (m_Cancelled) {
                        break lines;
                    }
                    try {
                        execute(statement.toString().trim());
                    } catch (Exception e) {
                        log(LineType.LineTypeError, "ERROR: " + e.getMessage());
                    }
                    statement.setLength(0);
                } else {
                    statement.append(c);
                    quote = (c == quote) ? 0 : (quote == 0 && (c == '\'' || c == '"')) ? c : quote;
                }
            }
        }
        if (!m_Ended) {
            m_Listeners.forEach(ILanguageEvents::SubmitComplete);
        }
    }

    private void execute(String statement) throws Exception {
        String[] words = statement.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0].toLowerCase()) {
            case "%let":
                String[] nameValue = rest.split("=", 2);
                m_Macros.put(nameValue[0].trim().toUpperCase(), nameValue.length > 1 ? nameValue[1].trim() : "");
                break;
            case "%put":
                log(rest.startsWith("ERROR") ? LineType.LineTypeError : rest.startsWith("WARNING") ? LineType.LineTypeWarning
                        : rest.startsWith("NOTE") ? LineType.LineTypeNote : LineType.LineTypeNormal, rest);
                break;
            case "filename":
                String[] refEngine = rest.split("\\s+");
                if (refEngine.length == 2 && refEngine[1].equalsIgnoreCase("temp")) {
                    File temp = File.createTempFile("sas", ".tmp");
                    temp.deleteOnExit();
                    m_Filerefs.put(refEngine[0].toUpperCase(), temp);
                }
                break;
            case "data":
                m_DataSet = rest.equalsIgnoreCase("_null_") ? null : (rest.contains(".") ? rest : "WORK." + rest).toUpperCase();
                break;
            case "file":
                m_PutFile = m_Filerefs.get(rest.toUpperCase());
                break;
            case "put":
                String text = rest.substring(1, rest.length() - 1);
                if (null == m_PutFile) {
                    log(LineType.LineTypeNormal, text);
                } else {
                    Files.write(m_PutFile.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                }
                break;
            case "call":
                if (rest.toLowerCase().startsWith("sleep")) {
                    String[] arguments = rest.substring(rest.indexOf('(') + 1, rest.lastIndexOf(')')).split(",");
                    sleep((long) (Double.parseDouble(arguments[0]) * Double.parseDouble(arguments[1]) * 1000));
                }
                break;
            case "run":
            case "quit":
                if (null != m_DataSet) {
                    // Every data step is reported with 0 observations and 0 variables because this
                    // stub keeps no data; real SAS reports the counts the step actually produced.
                    log(LineType.LineTypeNote, "NOTE: The data set " + m_DataSet + " has 0 observations and 0 variables.");
                }
                String dataSet = m_DataSet;
                m_DataSet = null;
                m_PutFile = null;
                m_Listeners.forEach(listener -> listener.StepComplete(dataSet));
                break;
            case "endsas":
                end();
                m_Listeners.forEach(ILanguageEvents::SessionEnded);
                break;
        }
    }

    private synchronized void sleep(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; !m_Cancelled && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
    }

    /* The file service: files on the local disk */

    public IFileref AssignFileref(String name, String engine, String path, String options, StringHolder assignedName)
            throws GenericError {
        check();
        String ref = name.trim().isEmpty() ? "#LN" + (++m_FilerefCount) : name.trim().toUpperCase();
        // engine and options are ignored here and the fileref always names a plain local file,
        // whereas real SAS assigns it through the given engine, such as FTP.
        File file = new File(resolve(path));
        m_Filerefs.put(ref, file);
        assignedName.value = ref;
        return new Fileref(ref, file);
    }

    /* ~ and !USERPROFILE lead to the home folder, other !NAME to that environment variable */
    private String resolve(String path) {
        int end = path.indexOf('/') < 0 ? path.length() : path.indexOf('/');
        String root = path.substring(0, end);
        if (root.equals("~") || root.equals("!USERPROFILE")) {
            return m_HomePath + path.substring(end);
        }
        return root.startsWith("!") ? System.getenv(root.substring(1)) + path.substring(end) : path;
    }

    public IFileref UseFileref(String name) throws GenericError {
        check();
        File file = m_Filerefs.get(name.toUpperCase());
        if (null == file) {
            throw new GenericError("Fileref " + name + " is not assigned.");
        }
        return new Fileref(name.toUpperCase(), file);
    }

    public void DeassignFileref(String name) throws GenericError {
        check();
        m_Filerefs.remove(name.toUpperCase());
    }

    public void MakeDirectory(String parentPath, String name) throws GenericError {
        check();
        File directory = new File(parentPath, name);
        if (!directory.isDirectory() && !directory.mkdir()) {
            throw new GenericError("Unable to make the directory " + directory);
        }
    }

    public void DeleteFile(String path) throws GenericError {
        check();
        if (!new File(path).delete()) {
            throw new GenericError("Unable to delete " + path);
        }
    }

    public void SplitName(String path, StringHolder shortName, StringHolder parentName) throws GenericError {
        check();
        shortName.value = new File(path).getName();
        parentName.value = new File(path).getParent();
    }

    public void ListFiles(String path, ListFilesMode mode, boolean[] fieldMask, StringHolder listedPath, StringSeqHolder names,
            StringSeqHolder typeNames, TypeCategorySeqHolder typeCategories, LongSeqHolder sizes, DateTimeSeqHolder modTimes,
            StringSeqHolder engines) throws GenericError {
        check();
        // Only names is filled; mode, fieldMask and the other holders are left untouched, while
        // real SAS also returns the type, size, modification time and engine lists.
        names.value = new File(path).list();
        if (null == names.value) {
            throw new GenericError("Unable to list " + path);
        }
    }

    private class Fileref implements IFileref, IFileInfo_1_1 {
        private final String m_Name;
        private final File m_File;

        Fileref(String name, File file) {
            m_Name = name;
            m_File = file;
        }

        public String FilerefName() throws GenericError { check(); return m_Name; }
        public String PhysicalName() throws GenericError { check(); return m_File.getAbsolutePath(); }

        /**
         * mode is ignored and the returned stream can only read, unlike real SAS, where a fileref
         * can also be opened for writing.
         */
        public IBinaryStream OpenBinaryStream(StreamOpenMode mode) throws GenericError {
            check();
            try {
                final InputStream input = new FileInputStream(m_File);
                return new IBinaryStream() {
                    public void Read(int maxBytes, OctetSeqHolder data) throws GenericError {
                        try {
                            data.value = input.readNBytes(maxBytes);
                        } catch (IOException e) {
                            throw new GenericError(e.getMessage());
                        }
                    }

                    public void Close() throws GenericError {
                        try {
                            input.close();
                        } catch (IOException e) {
                            throw new GenericError(e.getMessage());
                        }
                    }
                };
            } catch (IOException e) {
                throw new GenericError(e.getMessage());
            }
        }
    }
}
