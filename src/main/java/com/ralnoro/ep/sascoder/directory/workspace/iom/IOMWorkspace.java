/*
 * Wraps one remote workspace connection and runs submitted code on it. The constructor caches the
 * service handles and reads the host and version details. It then resolves the home and data
 * folders on the server and submits setup code, in that order, because each step uses fields the
 * one before it sets. submit clears the log, runs the wrapped code asynchronously and waits on the
 * event listener while testing the connection every five seconds. After that it either runs cancel
 * cleanup or produces the HTML, PDF, RTF and data outputs. The cancel, kill and close flags are
 * set before the matching remote call and are exposed through getters; close and kill also discard
 * the event listener.
 */
package com.ralnoro.ep.sascoder.directory.workspace.iom;

import com.ralnoro.ep.sascoder.directory.workspace.ISASWorkspace;
import com.ralnoro.ep.sascoder.directory.workspace.log.LogProcessor;
import com.ralnoro.ep.sascoder.directory.workspace.log.LogStreamer;
import com.ralnoro.ep.sascoder.rest.representations.BatchSession;
import com.ralnoro.ep.sascoder.rest.representations.LogMessage;
import com.ralnoro.ep.sascoder.rest.representations.MessageType;
import com.ralnoro.ep.sascoder.rest.representations.RestSession;
import com.ralnoro.ep.sascoder.rest.representations.Submission;
import com.ralnoro.ep.sascoder.rest.representations.SubmissionStatus;
import com.ralnoro.ep.sascoder.session.MessageService;
import com.ralnoro.ep.sascoder.session.RemoteSession;
import com.ralnoro.ep.sascoder.utilities.FileUtil;
import com.ralnoro.ep.sascoder.utilities.FileUtilities;
import com.ralnoro.ep.sascoder.utilities.NLSUtils;
import com.ralnoro.ep.sascoder.utilities.SASUtils;
import com.ralnoro.ep.sascoder.utilities.StringUtil;
import com.ralnoro.ep.sascoder.utilities.Util;
import com.ralnoro.ep.sascoder.utilities.pool.IPoolable;
import com.ralnoro.ep.sascoder.web.SessionController;
import com.ralnoro.ep.sascoder.webdms.service.sas.SasWorkspaceService;
import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IFileInfo_1_1;
import com.ralnoro.iom.SAS.IFileInfo_1_1Helper;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileServicePackage.ListFilesMode;
import com.ralnoro.iom.SAS.IFileServicePackage.TypeCategorySeqHolder;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.IHostSystem;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.ILanguageService_1_1;
import com.ralnoro.iom.SAS.ILanguageService_1_1Helper;
import com.ralnoro.iom.SAS.IODS;
import com.ralnoro.iom.SAS.IOptionService;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.StreamOpenMode;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMCommon.ISessionControlHelper;
import com.ralnoro.iom.SASIOMDefs.DateTimeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.omg.CORBA.StringHolder;
import org.springframework.context.ApplicationContext;

/**
 * Pooled workspace: status and priority back the IPoolable contract, while the remote service
 * handles are fetched once in the constructor and reused by every submission.
 */
public class IOMWorkspace implements ISASWorkspace {

    private String m_Name;
    private String m_Port;
    private String m_ID;
    /**
     * Built by init from three host-info strings joined with spaces; setHomeFolder looks for "WIN"
     * or "DNT" in it to choose the Windows folder layout.
     */
    private String m_HostOS;
    private String m_HomePath;
    private String m_UserWorkPath;
	/**
	 * Folder that holds the m_StudioDataName folder; it is the custom configured directory when
	 * one could be created, otherwise home or the Windows application-data SAS folder.
	 */
	private String m_StudioDataParentDirectory;
	private String m_StudioDataName;
	/**
	 * Taken from the current session's ID when there is one; it becomes the last segment of
	 * m_UserWorkPath.
	 */
	private String m_UserWorkFolder;
    /**
     * Parsed in init before the constructor returns; getSASVersion unboxes it, and submitSetupCode
     * compares it with 9.4.
     */
    private Double m_SASVersion;
    private String m_SASVersionLong;
    private IPoolable.Status m_Status;
    private IPoolable.Priority m_Priority;

    private IWorkspace m_WS;
    private ISessionControl m_SessionControl;
    private IDataService m_DataService;
    private IFileService m_FileService;
    private IUtilities m_Utilities;
    private IOptionService m_OptionService;
    private ILanguageService_1_1 m_LanguageService;
    private IHostSystem m_HostSystem;
    private IODS m_ODS;

    /**
     * Cleared at the start of submit and set by cancelSubmit; submit reads it after the wait to
     * pick the cancelled path.
     */
    private boolean _cancelRequested;
    /**
     * Set just before the remote Kill call and exposed only through getKillRequested.
     */
    private boolean _killRequested;
    /**
     * Set just before the remote Close call and exposed only through getCloseRequested.
     */
    private boolean _closeRequested;    
    private boolean _idleSinceLastTimeout;
    
    /**
     * Created in the constructor and nulled by kill and close; the submit, wait and advise methods
     * dereference it, so they cannot be used after either call.
     */
    private IOMWorkspaceEventListener _workspaceEventListener;
    private RemoteSession _remoteSession;
        
    /**
     * Replaced by a fresh processor for each interactive submission.
     */
    private LogProcessor m_Log;

    private static final Logger _logger = Logger.getLogger(IOMWorkspace.class.getName());

    /**
     * Used both as the folder name under the studio data folder and as the libname assigned to the
     * user work path.
     */
    private static String c_UserWorkRoot = "webwork";
    /**
     * Classpath resource whose text is submitted during setup; when it is missing, an empty string
     * is submitted instead.
     */
    private static String c_SASInitPath = "com/ralnoro/ep/sascoder/directory/workspace/WSInit.sas";

    /**
     * Connects to the workspace and prepares it; a failure in init propagates out of the
     * constructor, while setup-code failures are only logged.
     */
    public IOMWorkspace(IWorkspace iWS, String name, String port, RemoteSession remoteSession) throws Exception {
        m_WS = iWS;
        m_Name = name;
        m_Port = port;
        _remoteSession = remoteSession;

        m_ID = iWS.UniqueIdentifier();
        // Narrowed to the 1_1 interface because later calls need methods such as Async,
        // ResetLogLineNumbers and FlushLogPerStep.
        m_LanguageService = ILanguageService_1_1Helper.narrow(iWS.LanguageService());
        m_SessionControl = ISessionControlHelper.narrow(m_WS);
        m_ODS = iWS.ODS();
        m_DataService = iWS.DataService();
        m_FileService = iWS.FileService();
        m_Utilities = iWS.Utilities();
        m_OptionService = m_Utilities.OptionService();
        m_HostSystem = m_Utilities.HostSystem();
        
        // The listener must exist before any submission, because every wait goes through it.
        _workspaceEventListener = new IOMWorkspaceEventListener(this, _remoteSession);

        // init sets m_HostOS, which setHomeFolder needs; setHomeFolder sets the paths that
        // submitSetupCode uses.
        init();
        setHomeFolder();
        submitSetupCode();
    }

    public boolean getCloseRequested()
    {
    	return _closeRequested;
    }

    public boolean getKillRequested()
    {
    	return _killRequested;
    }

    public boolean getCancelRequested()
    {
    	return _cancelRequested;
    }

    public void setCancelRequested(boolean requested)
    {
    	_cancelRequested = requested;
    }

    @Override
    public boolean getIdleSinceLastTimeout()
    {
    	return _idleSinceLastTimeout;
    }

    @Override
    public void setIdleSinceLastTimeout(boolean idle)
    {
    	_idleSinceLastTimeout = idle;
    }

    public IWorkspace getIWorkspace() {
        return m_WS;
    }

    public IFileService getIFileService() { return m_FileService; }

    public IODS getIODS() { return m_ODS; }

    public IDataService getIDataService() {
        return m_DataService;
    }

    public ILanguageService_1_1 getILanguageService() { return m_LanguageService; }

    public IUtilities getIUtilities() { return m_Utilities; }

    public IOptionService getIOptionsService() { return m_OptionService; }

    public IHostSystem getIHostSystem() { return m_HostSystem; }

    /*
        This verifies the current workspace is healthy, we check this by calling async on the languageservice
     */
    public boolean test(){
        boolean success = false;
        // Returns false without any remote call when a service is missing or the listener has
        // already seen the server crash.
        if((null != m_LanguageService) && (null != _workspaceEventListener)) {
            if (false == _workspaceEventListener.getSasCrashDetected()) {
                try {
                    // A cheap remote round trip; if it throws, the connection is treated as dead.
                    m_LanguageService.Async();
                    success = true;
                } catch (Exception ex) {
                    _logger.error("Workspace test failed.", ex);
                    if (null != _remoteSession) {
						try {                        
	                        // A failure while looking up or sending the localized abort text is
	                        // caught on its own, so test still returns false rather than throwing.
	                        String abortMessage = NLSUtils.getResourceBundle(null, _remoteSession.getRestSession().lookupLocale()).getString("AbortDetected.txt");
	                        _remoteSession.MessageService.send(MessageType.ServerMessage, new LogMessage("SASAbort", abortMessage, "Error"));
						} catch (Exception messageEx) {
							_logger.error("Exception occurred sending abort message to client.", messageEx);
						}
                    }
                }
            }
        }
        return success;
    }

    public void cancelSubmit() throws Exception {
        _logger.debug("Cancelling submission on workspace: " + getID());
        if (m_LanguageService != null) {
        	_logger.debug("Calling cancel on language service.");
        	// The flag is set before Cancel so that when submit's wait returns, it takes the
        	// cancelled branch and runs cleanup.
        	_cancelRequested = true;
            m_LanguageService.Cancel();
            _logger.debug("Cancel request has completed.");
        }
    }

    /**
     * Runs version-specific cleanup code after a cancel and waits for it with the same periodic
     * health check that submit uses.
     */
    public void submitCancelCleanupCode(RestSession session) throws Exception {
        _logger.debug("Submitting cancel code on workspace: " + getID());
        String cancelCode = SASUtils.getCancelCode(m_SASVersion);

        m_LanguageService.Reset();
        // Reset after the language service reset so the wait below tracks the cleanup submission
        // instead of the cancelled one.
        resetEventListener();
        m_LanguageService.Submit(cancelCode);
        waitForSubmitCompleteAndTestPeriodically(session);
        
        // Drops the cleanup code's log lines so they do not show up in the next submission's log.
        clearLog();
        _logger.debug("Submitting cancel code complete.");
    }

    /**
     * Runs one interactive submission: log set-up, asynchronous submit and wait, then either
     * cancel cleanup or generation of the result files, with elapsed milliseconds recorded on both
     * paths.
     */
    @Override
    public void submit(Submission submission, String sasCode, boolean streamLog) throws Exception {
        Date startTime = new Date();
        // Cleared so that a cancel left over from an earlier run cannot mark this submission as
        // cancelled.
        _cancelRequested = false;
        RestSession session = submission.findSession();
        RemoteSession rs = session.getRemoteSession();
        getPriority();

        _logger.debug("Submitting code on workspace: " + getID());
        if (_logger.isInfoEnabled()) {
            String message = String.format("Submit start for jobid='%s' jobdesc='%s' ws='%s' thread='%s'", submission.getId(), submission.getLabel(), m_ID, Thread.currentThread().getId());
            _logger.info(message);
        }

        createImagesDirectory(submission); //Create a directory to store the transient images this submission generates.
        String wrappedCode = SASUtils.wrapSASCode(submission, sasCode);

        // Empties leftover server log lines before the new LogProcessor is created, so they are
        // not counted in this submission's warnings or errors.
        clearLog();

        // Log, HTML, PDF, RTF and data outputs share one path scheme keyed by submission ID,
        // differing only in extension.
        String logPath = SASUtils.generateResultPath(session, submission.getId(), ".log");
        m_Log = new LogProcessor(this, logPath, submission.getLabel(), session.lookupLocale());
        if(streamLog == true)
        {
        	m_Log.startLogStreaming(new LogStreamer(rs.MessageService, submission.getId()));
        }

        resetEventListener(); //Necessary to reset the listener for a new submission
        // Reset, then restart log line numbering, then switch to async so Submit returns at once
        // and completion is seen through the listener wait.
        m_LanguageService.Reset();
        m_LanguageService.ResetLogLineNumbers();
        m_LanguageService.Async(true);

        // Make this workspace available to the submission while its code runs.
        try
        {        
            // The workspace is attached only while the code runs; the finally block detaches it
            // even when Submit or the wait throws.
            submission.injectActiveWorkspace(this);
            submission.setStatus(SubmissionStatus.RUNNING);
            _logger.info("Submitting Code");
            m_LanguageService.Submit(wrappedCode);
            submission.setSubmissionStarted(true);
            waitForSubmitCompleteAndTestPeriodically(session);
            _logger.info("Submission has completed.");
            
            // Picks up log lines written after the last streamed step before streaming is stopped.
            m_Log.checkForNewLog();
            if(streamLog == true)
            {
            	m_Log.stopLogStreamer();
            }
            
            // The data set list comes from events the listener collected during the run.
            submission.setDataSets(_workspaceEventListener.buildDataList());
        }
        finally
        {
        	submission.injectActiveWorkspace(null);
        }
        
        submission.setHasWarning(m_Log.getHasWarning());
        submission.setHasError(m_Log.getHasError());

        // Cancelled path: status CANCELLED, cleanup code run, async mode switched off, and no
        // HTML, PDF, RTF or data files produced.
        if(_cancelRequested)
        {
        	submission.setStatus(SubmissionStatus.CANCELLED);
        	submitCancelCleanupCode(session);
        	m_LanguageService.Async(false);
        	submission.setElapsed(new Date().getTime() - startTime.getTime());
            return;
        }

        // Not cancelled, so process the results

        m_LanguageService.Async(false);

        //Always generate HTML
        String htmlPath = SASUtils.generateResultPath(session, submission.getId(), ".html");
        SASUtils.createResults(m_FileService, htmlPath);

        // An HTML file under 1024 bytes also gets a NoOutputGenerated entry; for example, a
        // 900-byte file stores "900" under both keys.
        File htmlFile = new File(htmlPath);
        submission.getInfo().put("HtmlFileSize", Long.toString(htmlFile.length()));
        if(htmlFile.length() < 1024) {
        	submission.getInfo().put("NoOutputGenerated", Long.toString(htmlFile.length()));
        }
        
        if(submission.isPdfEnabled())
        {
        	String pdfPath = SASUtils.generateResultPath(session, submission.getId(), ".pdf");
        	SASUtils.createPdf(m_FileService, pdfPath);
        }

        if(submission.isRtfEnabled())
        {
        	String rtfPath = SASUtils.generateResultPath(session, submission.getId(), ".rtf");
        	SASUtils.createRtf(m_FileService, rtfPath);
        }

        //Need to pull macro variables before checking to flush DATA step
        submission.setMacros(SASUtils.getOutputMacros(m_DataService));

        // A non-empty _DATAOUT_NAME macro triggers a data export of that name, lowercased; for
        // example, "Work.Out" is exported as "work.out".
        if (submission.getMacros().getProperty("_DATAOUT_NAME","").length() > 0) {
            String target = submission.getMacros().getProperty("_DATAOUT_NAME","").toLowerCase();
            String sasDataFile = SASUtils.generateResultPath(session, submission.getId(), ".dat");
            SASUtils.createData(m_FileService, sasDataFile, target);
        }

        //Submission is complete
        submission.setStatus(SubmissionStatus.COMPLETED);
        submission.setElapsed(new Date().getTime() - startTime.getTime());
        
        if (_logger.isDebugEnabled()) {
            String message = String.format("Submit complete for jobid='%s' jobdesc='%s' ws='%s' thread='%s'", submission.getId(), submission.getLabel(), m_ID, Thread.currentThread().getId());
            _logger.debug(message);
        }
    }

    /**
     * waitForResults(5000) returns false on each five-second timeout; every timeout runs test(),
     * which tickles the session while the workspace answers and stops waiting as soon as it does
     * not.
     */
    private void waitForSubmitCompleteAndTestPeriodically(RestSession session) throws InterruptedException {
        //while we are waiting for a submit to complete, make sure we don't get sitting on a dead workspace
        while(false == _workspaceEventListener.waitForResults(5000))
        {
            if(test()) {
                if (null != session) {
                    session.tickle();
                }
            }
            else
            {
                _logger.info("Workspace test failed. Giving up on submission.");
                // After this break, the caller continues as though the submission had finished.
                break;
            }
        }
    }
    /**
     * Creates every missing folder on a path by recursing to the parent first, so for "/a/b/c" the
     * last call made is MakeDirectory("/a/b", "c") after "/a/b" has been handled.
     */
    public void createDirectoryFromRoot(String path) throws Exception {
        StringHolder parentNameHolder = new StringHolder();
        StringHolder shortNameHolder = new StringHolder();

        m_FileService.SplitName(path, shortNameHolder, parentNameHolder);

        String parentName = parentNameHolder.value;
        String shortName = shortNameHolder.value;

        // An empty parent or short name means there is nothing left to split, which ends the
        // recursion.
        if(StringUtil.isNullOrEmpty(parentName) || StringUtil.isNullOrEmpty(shortName))
        {
            return;
        }

        //path is UNC and path is the root
        if(parentName.startsWith("\\\\") && (parentName.length() > 2) && ((-1) == parentName.indexOf("\\", 2)))
        {
            // trying to create a UNC path and we are at the root of UNC
            return;
        }

        //path is root
        if(path.equals(parentName))
        {
            return;
        }

        //build parent first
        createDirectoryFromRoot(parentName);

        //now add the last element of this path
        m_FileService.MakeDirectory(parentName, shortName);
    }
    /**
     * Creates ".images" under the images parent, then a folder named by the submission ID; each
     * failure is rethrown as a localized permissions message naming the owner and target
     * directory, and the original exception is not chained.
     */
    public void createImagesDirectory(Submission submission) throws Exception {
        RestSession session = submission.findSession();

        String imagesParentDirectory = SASUtils.generateImagesParentPath(session);
        String imagesDirectory = SASUtils.generateImagesPath(session);
        String submissionId = submission.getId();
        String submissionImageDirectory = SASUtils.generateSubmitImagesPath(session, submissionId);
        try {
            m_FileService.MakeDirectory(imagesParentDirectory, ".images");
        } catch (Exception e) {
            throw new Exception(NLSUtils.formatMessage(NLSUtils.class, session.lookupLocale(), "BadPermissions.fmt", session.getOwner(), imagesDirectory));
        }

        //This section may fail with lack of permissions. Try to make the err message friendly.
        try {
            m_FileService.MakeDirectory(imagesDirectory, submissionId);
        } catch (Exception e) {
            throw new Exception(NLSUtils.formatMessage(NLSUtils.class, session.lookupLocale(), "BadPermissions.fmt", session.getOwner(), submissionImageDirectory));
        }


    }

    /**
     * Drains the server log 1024 lines per call until a call returns no lines; the lines are
     * written to the debug log only when debug is enabled.
     */
    public void clearLog() throws Exception {
        CarriageControlSeqHolder ccHolder = new CarriageControlSeqHolder();
        LineTypeSeqHolder typesHolder = new LineTypeSeqHolder();
        StringSeqHolder linesHolder = new StringSeqHolder();

        m_LanguageService.FlushLogLines(1024, ccHolder, typesHolder, linesHolder);
        if (_logger.isDebugEnabled())
        {
            for(String line : linesHolder.value)
            {
                _logger.debug(line);
            }
        }

        while (linesHolder.value.length > 0) {
            m_LanguageService.FlushLogLines(1024, ccHolder, typesHolder, linesHolder);
            if (_logger.isDebugEnabled())
            {
                for(String line : linesHolder.value)
                {
                    _logger.debug(line);
                }
            }
        }
    }
    @Override
    public void kill() {
    	try {
    		_logger.debug("Killing workspace: " + getID());
    		_logger.debug(String.format("workspace (x):\tServer [%s] ID [%s]", m_Name, m_ID));
    		// Marked Expired before the remote kill, so the pool sees it as dead even when Kill
    		// throws.
    		m_Status = IPoolable.Status.Expired;
    		if (m_SessionControl != null) {
    			_killRequested  = true;
    			// Only GenericError is caught; the listener is closed only when session control
    			// exists.
    			m_SessionControl.Kill(1);
    			_logger.debug("Killing workspace successful.");

                if(null != _workspaceEventListener)
                {
                    _workspaceEventListener.close();
                    _workspaceEventListener = null;
                }
            }
    	} catch (GenericError e) {
            _logger.error("Exception occured in kill()", e);
    	}
    }

    @Override
    public String getPort() {
        return m_Port;
    }

    @Override
    public double getSASVersion() {
        return m_SASVersion;
    }

    @Override
    public String getSASVersionLong() {
        return m_SASVersionLong;
    }

    @Override
    public String getHostOS() {
        return m_HostOS;
    }

    @Override
    public String getName() {
        return m_Name;
    }

    /**
     * The same autoexec location that submitSetupCode includes.
     */
    @Override
    public String getAutoexecPath() {
        return FileUtil.combinePaths(m_HomePath, "autoexec.sas");
    }

    public String getUserDirectory() {
        return m_HomePath;
    }

    @Override
    public String getWebWorkPath() {
    	return m_UserWorkPath;
    }

    public String getStudioDataParentDirectory() {
		return m_StudioDataParentDirectory;
	}

	public String getStudioDataName() {
		return m_StudioDataName;
	}

	@Override
    public String getID() {
        return m_ID;
    }

    @Override
    public void setID(String id) {
        m_ID = id;
    }

    @Override
    public IPoolable.Status getStatus() {
        return m_Status;
    }

    @Override
    public void setStatus(IPoolable.Status status) {
        m_Status = status;
    }

    @Override
    public IPoolable.Priority getPriority() {
        return m_Priority;
    }

    @Override
    public void setPriority(IPoolable.Priority priority) {
        m_Priority = priority;
    }

    /**
     * Detaches the log processor and closes the listener before closing the workspace; any
     * exception is logged, not thrown.
     */
    @Override
    public void close() {
        _logger.debug(String.format("workspace (-):\tServer [%s] ID [%s]", m_Name, m_ID));

        try {

            if(null != _workspaceEventListener)
            {
                //this guy may be holding references to a lot of stuff
                _workspaceEventListener.setLogProcessor(null);
                _workspaceEventListener.close();
                _workspaceEventListener = null;
            }

            if (m_WS != null) {
                _closeRequested = true;
                m_WS.Close();
                m_WS = null;
            }
        } catch (Exception e) {
            _logger.error("Exception closing workspace", e);
        }
    }

    /*  Private helper methods */
    private void init() throws Exception {
        IHostSystem hs = m_WS.Utilities().HostSystem();
        StringSeqHolder software = new StringSeqHolder();
        VariableArray2dOfStringHolder hardware = new VariableArray2dOfStringHolder();

        hs.GetInfo(software, hardware);

        m_HostOS = software.value[2] + " " + software.value[3] + " " + software.value[4];
        // A non-numeric first entry throws NumberFormatException, which fails the constructor.
        m_SASVersion = Double.parseDouble( software.value[0]);
        m_SASVersionLong = software.value[1].trim();
    }

    /**
     * Chooses the home folder token and studio data folder name by host type and studio mode, then
     * resolves the data parent directory and builds m_UserWorkPath.
     */
    private void setHomeFolder() {
    	boolean isWindows = false;

    	ApplicationContext ctxt = SessionController.getApplicationContext();
    	SasWorkspaceService sasWorkspaceService = (SasWorkspaceService)ctxt.getBean("sasWorkspaceService");

    	//First, setup our user folder for Studio data to be stored.
    	String userFolder = "";
    	if(m_HostOS.indexOf("WIN") != (-1) || (m_HostOS.indexOf("DNT") != (-1)))
    	{
    		userFolder = "!USERPROFILE";
    		if ("hpcas".equals(sasWorkspaceService.getStudioMode()))
    		{
    			m_StudioDataName = "SASStudioCAS";
    		}
    		else
    		{
    			m_StudioDataName = "SASStudio";
    		}
    		isWindows = true;
    	}
    	else
    	{
    		userFolder = "~";

    		if ("hpcas".equals(sasWorkspaceService.getStudioMode()))
    		{
    			m_StudioDataName = ".sasstudiocas";
    		}
    		else
    		{
    			m_StudioDataName = ".sasstudio";
    		}
    	}

    	try {
	        StringHolder assignName = new StringHolder();
	        // A temporary fileref with a blank name is assigned to the folder token only to read
	        // back its physical path, and it is deassigned right after.
	        IFileref fileRef = m_FileService.AssignFileref("        ", "DISK", userFolder, "", assignName);
	        IFileInfo_1_1 fileInfo = IFileInfo_1_1Helper.narrow(fileRef);
			m_HomePath = fileInfo.PhysicalName().replace('\\', '/');
			m_FileService.DeassignFileref(fileRef.FilerefName());
		}
	    catch (Exception e)
    	{
	    	_logger.error("Fileref to determine home folder failed", e);
	    	// When the path cannot be resolved, "." on Windows or "~" elsewhere is used in its
	    	// place.
	    	if (isWindows)
	    	{
	    		m_HomePath = ".";
	    	}
	    	else
	    	{
	    		m_HomePath = "~";
	    	}
		}

	    //Allow a configured custom parent directory for storage of SAS Studio data
	    String customDataParentDirectory = retrieveValidatedCustomParentDataDirectory(sasWorkspaceService);
	    if(StringUtil.isNullOrEmpty(customDataParentDirectory))
	    {
    	    // Without a custom directory, non-Windows hosts store data directly under home, while
    	    // Windows uses the application-data folder plus "SAS" and falls back to home if that
    	    // fails.
    	    if(false == isWindows)
    	    {
    	    	m_StudioDataParentDirectory = m_HomePath;
    	    }
    	    else
    	    {
    	        try {
    		        StringHolder assignName = new StringHolder();
    		        IFileref fileRef = m_FileService.AssignFileref("        ", "DISK", "!APPDATA", "", assignName);
    		        IFileInfo_1_1 fileInfo = IFileInfo_1_1Helper.narrow(fileRef);
    		        String appDataPath = fileInfo.PhysicalName().replace('\\', '/');
    				m_FileService.DeassignFileref(fileRef.FilerefName());
    				m_StudioDataParentDirectory = String.format("%s/%s", appDataPath, "SAS");
    				m_FileService.MakeDirectory(appDataPath, "SAS");
    			} catch (Exception ex) {
    		    	_logger.error("Fileref to determine app data folder failed.", ex);
    				m_StudioDataParentDirectory = m_HomePath;
    			} 
    	    }
    	}
	    else
	    {
	    	m_StudioDataParentDirectory = customDataParentDirectory;
	    }	

	    if(null != Util.getCurrentSession())
	    {
    		m_UserWorkFolder = Util.getCurrentSession().SessionID;
	    }
    	// For example, parent "/home/u", name ".sasstudio" and session "abc" give
    	// "/home/u/.sasstudio/webwork/abc".
    	m_UserWorkPath = String.format("%s/%s/%s/%s", m_StudioDataParentDirectory, m_StudioDataName, c_UserWorkRoot, m_UserWorkFolder);
	}

    /**
     * Returns the configured parent directory with "<userid>" replaced by the server's user ID,
     * such as "/data/<userid>" becoming "/data/u1", once its folders are created; returns null
     * when nothing is configured or creation fails.
     */
    private String retrieveValidatedCustomParentDataDirectory(SasWorkspaceService sasWorkspaceService)
    {
		String customDirectory = null;
		if(null != sasWorkspaceService)
		{       
			String candidate = sasWorkspaceService.getStudioDataParentDirectory();
			if(false == StringUtil.isNullOrEmpty(candidate))
			{
				try {
					String sysUserId = SASUtils.getSysUserIdFromWorkspace(m_DataService);
					candidate = candidate.replace("<userid>", sysUserId);
					createDirectoryFromRoot(candidate);
					customDirectory = candidate;
				} catch (Exception ex) {
					_logger.error("Unable to create custom directory", ex);
					//customDirectory doesn't get set
				}
			}
		}
		return customDirectory;
	}

    /**
     * Submits setup in order: CAS options in hpcas mode, the user's autoexec, a terminator line,
     * the init resource, macros, preference folders, data folders and libname, VALIDVARNAME,
     * timezone, then FTP filerefs; any exception stops the sequence and is only logged.
     */
    private void submitSetupCode() {
    	InputStream inputStream = null;
    	
        try {
        	ApplicationContext ctxt = SessionController.getApplicationContext();
        	SasWorkspaceService sasWorkspaceService = (SasWorkspaceService)ctxt.getBean("sasWorkspaceService");

            StringBuilder sb = new StringBuilder();
            //non-environmental SAS code goes here
            sb.append(" ;*';*\";*/;RUN;QUIT;\n");
            sb.append("QUIT;RUN;\n");

            //submit the user's autoexec.sas
            String autoexecPath = FileUtil.combinePaths(m_HomePath, "autoexec.sas");
            //Replace ' with '' so the path can be used inside a single-quoted SAS string.
            autoexecPath = autoexecPath.replaceAll("'", "''");
            
            String initSASCode = "";
            inputStream = getClass().getClassLoader().getResourceAsStream(c_SASInitPath);
            if(inputStream != null)
            {
            	initSASCode = FileUtil.readAllText(inputStream);
            }

            if(sasWorkspaceService.getStudioMode().equalsIgnoreCase("hpcas"))
            {
            	submitCASPreferences();
            }
            // The autoexec is included before the terminator line, so the terminator can recover
            // from a broken autoexec.
            m_LanguageService.Submit(String.format("%%include '%s';\n", autoexecPath));
            m_LanguageService.Submit(sb.toString());

            // Reset between submissions so each piece runs from a clean language-service state.
            m_LanguageService.Reset();
            m_LanguageService.Submit(initSASCode);
            m_LanguageService.Reset();

            SASUtils.submitMacros(m_LanguageService);

            m_LanguageService.Reset();

			if(false == "hpcas".equals(getStudioDataName()))
			{
				//set up the preferences directories
				createPreferencesDirectories();
			}

            String slashStudioData = "/" + m_StudioDataName;
            String slashStudioDataSlash = slashStudioData + "/";

			// Creates the studio data folder, then its webwork folder, then the per-session
			// folder, matching the layout of m_UserWorkPath.
			m_FileService.MakeDirectory(m_StudioDataParentDirectory, slashStudioData);
			m_FileService.MakeDirectory(m_StudioDataParentDirectory+slashStudioDataSlash , c_UserWorkRoot);
			m_FileService.MakeDirectory(m_StudioDataParentDirectory+slashStudioDataSlash+c_UserWorkRoot, m_UserWorkFolder);

            // Doubling single quotes keeps the path valid inside the single-quoted libname string
            // below, so "it's" becomes "it''s".
            m_UserWorkPath = m_UserWorkPath.replaceAll("'", "''");
			String libSASCode = String.format("libname %s '%s';\r\n", c_UserWorkRoot, m_UserWorkPath);

            m_LanguageService.Submit(libSASCode);

            m_LanguageService.Reset();

            clearLog();

            submitDefaultsFromPreferences();
            RestSession restSession = _remoteSession.getRestSession();

            // The timezone option is submitted only for version 9.4 or later and only when the
            // session has a non-empty timezone; quotes are doubled as for the libname.
            if ( getSASVersion() >= 9.4 && (!StringUtil.isNullOrEmpty(restSession.getTimeZone()))) {

                String timezone = restSession.getTimeZone();
                timezone = timezone.replace("'", "''");
                m_LanguageService.Submit("options timezone='" + timezone + "';\n");
                clearLog();
            }
            // Runs last, after the autoexec and libname are in place.
            restSession.initFtpFilerefsFromAutoexec(this);

        }
        catch (Exception e)
        {
        	_logger.error("Error submitting workspace setup code.", e);
        }
        finally
        {
        	if(inputStream != null)
            {
            	try
            	{
            		inputStream.close();
            	}
            	catch(IOException e)
            	{
            		_logger.error("Error closing input stream.", e);
            	}
            }
        }
    }
    
    /**
     * Submits the VALIDVARNAME option resolved from the service default and user preferences, then
     * resets and clears the log so it does not reach the first submission.
     */
    private void submitDefaultsFromPreferences() throws Exception
    {
    	String vvn = retrieveValidVarNameSetting();

		StringBuilder codeBuilder = new StringBuilder();

		codeBuilder.append("OPTION VALIDVARNAME=");
		codeBuilder.append(vvn);
		codeBuilder.append(";\n");

		m_LanguageService.Submit(codeBuilder.toString());

		m_LanguageService.Reset();

		clearLog();
	}

    /**
     * If reading the settings failed, an empty string is submitted.
     */
    private void submitCASPreferences() throws Exception
    {
    	String casOptions = retrieveCASSettings();

    	m_LanguageService.Submit(casOptions);

    	m_LanguageService.Reset();

    	clearLog();
    }
    
    /**
     * Reads the CAS preferences key file as JSON in 4096-byte chunks until a read returns nothing,
     * then builds the OPTIONS statement and the casuser, cashost and casport macro variables; any
     * failure yields an empty string.
     */
    @SuppressWarnings("rawtypes")
	private String retrieveCASSettings()
    {
    	String casStatements = "";
		ApplicationContext ctxt = SessionController.getApplicationContext();
		SasWorkspaceService sasWorkspaceService = (SasWorkspaceService)ctxt.getBean("sasWorkspaceService");

    	String preferencesPath = getStudioDataParentDirectory()+"/"+getStudioDataName()+"/preferences/SWE.optionPreferencesCAS.key";
    	
		StringHolder assignedName = new StringHolder();
		try {
			IFileref fileref = m_FileService.AssignFileref("", "DISK", preferencesPath, "", assignedName);
			try
			{
				IBinaryStream binaryStream = fileref.OpenBinaryStream(StreamOpenMode.StreamOpenModeForReading);
				try
				{
					OctetSeqHolder data = new OctetSeqHolder();
					binaryStream.Read(4096, data);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while(data.value != null && data.value.length > 0)
					{
						bos.write(data.value);
						binaryStream.Read(4096, data);
					}
			
		    	    String rawJson = bos.toString("UTF-8");
					ObjectMapper mapper = new ObjectMapper();
				    Map nameValueMap = mapper.readValue(rawJson, Map.class);

				    String host = (String)nameValueMap.get("host");
				    // toString lets the port come through whether the JSON holds it as a number or
				    // a string.
				    String port = nameValueMap.get("port").toString();
				    String user = (String)nameValueMap.get("user");
				    String password = (String)nameValueMap.get("password");

				    StringBuilder codeBuilder = new StringBuilder();

				    codeBuilder.append("OPTIONS CASHOST=\"");
				    codeBuilder.append(host);
				    codeBuilder.append("\" CASPORT=");
				    codeBuilder.append(port);
				    codeBuilder.append(" CASUSER=\"");
				    codeBuilder.append(user);
				    codeBuilder.append("\" CASPW=\"");
				    codeBuilder.append(password);
				    codeBuilder.append("\"");
				    codeBuilder.append(";\n");

				    codeBuilder.append("%let casuser=");
				    codeBuilder.append(user);
				    codeBuilder.append(";\n");
				    codeBuilder.append("%let cashost=");
				    codeBuilder.append(host);
				    codeBuilder.append(";\n");
				    codeBuilder.append("%let casport=");
				    codeBuilder.append(port);
				    codeBuilder.append(";\n");				   

				    casStatements = codeBuilder.toString();
				}
				finally
				{
					// The stream is closed before the fileref is deassigned, by the nesting of the
					// two finally blocks.
					binaryStream.Close();					
				}
			}
			finally
			{
				m_FileService.DeassignFileref(assignedName.value);
			}
		}
		catch(Exception ex)
		{
			_logger.debug("Error getting default valid var name value", ex);
		}
		
		return casStatements;
	}

	/**
	 * Starts from "ANY", replaced by the service default, then by the preferences file only when
	 * it holds ANY or V7 in any case; "v7" becomes "V7", while a value such as "BASE" leaves the
	 * earlier choice in place.
	 */
	@SuppressWarnings("rawtypes")
	private String retrieveValidVarNameSetting()
    {
    	String vvn = "ANY";
		ApplicationContext ctxt = SessionController.getApplicationContext();
		SasWorkspaceService sasWorkspaceService = (SasWorkspaceService)ctxt.getBean("sasWorkspaceService");

		if(null != sasWorkspaceService)
		{
			vvn = sasWorkspaceService.getDefaultVVN();
		}
		
    	String preferencesPath = getStudioDataParentDirectory()+"/"+getStudioDataName()+"/preferences/SWE.optionPreferencesGeneral.key";
    	
		StringHolder assignedName = new StringHolder();
		try {
			IFileref fileref = m_FileService.AssignFileref("", "DISK", preferencesPath, "", assignedName);
			try
			{
				IBinaryStream binaryStream = fileref.OpenBinaryStream(StreamOpenMode.StreamOpenModeForReading);
				try
				{
					OctetSeqHolder data = new OctetSeqHolder();
					binaryStream.Read(4096, data);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while(data.value != null && data.value.length > 0)
					{
						bos.write(data.value);
						binaryStream.Read(4096, data);
					}
			
		    	    String rawJson = bos.toString("UTF-8");
					ObjectMapper mapper = new ObjectMapper();
				    Map nameValueMap = mapper.readValue(rawJson, Map.class);
				    String vvnKey = "validVarNameValue";
				    if(nameValueMap.containsKey(vvnKey))
				    {
				    	String vvnFromPreferences = (String)nameValueMap.get(vvnKey);
				    	if("ANY".equalsIgnoreCase(vvnFromPreferences))
				    	{
				    		vvn = "ANY";
				    	}
				    	else if("V7".equalsIgnoreCase(vvnFromPreferences))
				    	{
				    		vvn = "V7";
				    	}
				    }
				}
				finally
				{
					binaryStream.Close();					
				}
			}
			finally
			{
				m_FileService.DeassignFileref(assignedName.value);
			}
		}
		catch(Exception ex)
		{
			_logger.debug("Error getting default valid var name value", ex);
		}
		
		return vvn;
	}

	/**
	 * Sets the userdir, studioparentdir and studiodirname macro variables, then runs the migrate
	 * macros unless userdir contains a single quote; errors are only logged.
	 */
	private void createPreferencesDirectories() {

		try
		{
			InputStream inputStream = getClass().getClassLoader().getResourceAsStream("com/ralnoro/ep/sascoder/rest/representations/migrate.sas");
	        String macros = "";
	        if(inputStream != null)
	        {
	        	macros = FileUtilities.getStreamString(inputStream, "UTF-8");
	        }

			m_LanguageService.Reset();

			StringBuilder migrate = new StringBuilder();
			String userdir = getUserDirectory();
			migrate.append("%let userdir=%bquote("+userdir+");\n");
            migrate.append("%let studioparentdir=%bquote("+getStudioDataParentDirectory()+");\n");
            migrate.append("%let studiodirname="+getStudioDataName()+";\n");

            m_LanguageService.Submit(migrate.toString());
            //Skip running the macros if userdir contains a single quote
            if(userdir.indexOf("'") == (-1))
            {
            	m_LanguageService.Submit(macros);
            }
            // The log is flushed and line numbering restarted so this setup output does not affect
            // the user's first submission.
            flushLog();
            m_LanguageService.ResetLogLineNumbers();
		}
		catch (Exception e) {
			_logger.error("Error creating preferences directories.", e);
		}
	}

	/**
	 * Drains the server log 8192 characters at a time until an empty or null chunk comes back.
	 */
	private void flushLog() throws GenericError {
		int numChars = 8192;
		String log = m_LanguageService.FlushLog(numChars);
		while(!StringUtil.isNullOrEmpty(log))
		{
			_logger.debug(log);
			log = m_LanguageService.FlushLog(numChars);
		}

	}

	/**
	 * Lists the entries under the user work path, deletes each one, then deletes the folder
	 * itself; the first failure is logged and stops the remaining deletes.
	 */
	@Override
    public void deleteWebWork() {
		ListFilesMode mode = ListFilesMode.ListFilesModePath ;
		boolean[] fieldMask = new boolean[0];
		StringHolder listedPath = new StringHolder();
		StringSeqHolder names = new StringSeqHolder();
		StringSeqHolder typeNames = new StringSeqHolder();
		TypeCategorySeqHolder typeCats = new TypeCategorySeqHolder();
		LongSeqHolder sizes = new LongSeqHolder();
		DateTimeSeqHolder modtimes = new DateTimeSeqHolder();
		StringSeqHolder engines = new StringSeqHolder();
		Calendar local = Calendar.getInstance();

		try
		{
			m_FileService.ListFiles(m_UserWorkPath, mode, fieldMask, listedPath, names, typeNames, typeCats, sizes, modtimes, engines);

			for(int i = 0; i < names.value.length; i++)
    		{
				if (_logger.isDebugEnabled())
				{
                    String message = String.format("webwork (-):\tName [%s] Date [%s]", names.value[i], DateFormat.getDateTimeInstance().format(local.getTime()));
                    _logger.debug(message);
            	}
				
				String path = FileUtil.combinePaths(m_UserWorkPath, names.value[i]);
				m_FileService.DeleteFile(path);
            }

			m_FileService.DeleteFile(m_UserWorkPath);

		} catch (Exception ex) {
			_logger.error(ex);
		}
	}

	/**
	 * Routes log events to the processor and has the server flush the log after every step;
	 * unadviseLogProcessorEvents reverses both.
	 */
	public void adviseLogProcessorEvents(LogProcessor logProcessor) {        
        _workspaceEventListener.setLogProcessor(logProcessor);
        m_LanguageService.FlushLogPerStep(true);
	}
	
	public void unadviseLogProcessorEvents() {
		
        _workspaceEventListener.setLogProcessor(null);
        m_LanguageService.FlushLogPerStep(false);
	}	
	
	public void setDispatchEvents(boolean dispatch)
	{
		_workspaceEventListener.setDispatchLanguageEvents(dispatch);
	}
	
	public boolean getDispatchEvents()
	{
		return _workspaceEventListener.getDispatchLanguageEvents();
	}
	
	public void resetEventListener()
	{
		_workspaceEventListener.reset();
	}
	
	/**
	 * Blocks until the listener reports results, without the periodic health test used by submit.
	 */
	public void waitForSubmission() throws InterruptedException
	{
		_workspaceEventListener.waitForResults();
	}
	
	@Override
	public String createBatchImagesDirectory(RestSession session, BatchSession bs) throws Exception {

        String imagesParentDirectory = SASUtils.generateImagesParentPath(session);
        String imagesDirectory = SASUtils.generateBatchImagesPath(session);
        try {
            m_FileService.MakeDirectory(imagesParentDirectory, ".batch_images");
        } catch (Exception e) {
            throw new Exception(NLSUtils.formatMessage(NLSUtils.class, session.lookupLocale(), "BadPermissions.fmt", session.getOwner(), imagesDirectory));
        }

        // This section may fail with lack of permissions. Try to make the
        // err message friendly.
        String bs_id = bs.getBatchSubmissionUUID();

        String submissionImageDirectory = SASUtils.generateBatchSubmitImagesPath(session, bs_id);
        
        bs.getBatchJob().setImageDirectory(submissionImageDirectory);
        
        try {
            m_FileService.MakeDirectory(imagesDirectory, bs_id);
        } catch (Exception e) {
            throw new Exception(NLSUtils.formatMessage(NLSUtils.class, session.lookupLocale(), "BadPermissions.fmt", session.getOwner(), submissionImageDirectory));
        }

        _logger.debug("Creating batch images directory " + submissionImageDirectory);
        return submissionImageDirectory;
	}
	
	/**
	 * Synchronized so that batch runs on one workspace do not interleave; unlike submit, it skips
	 * cancel handling and result generation, passes no session to tickle, and prints and swallows
	 * exceptions.
	 */
	@Override
	synchronized public void batchSubmit(final BatchSession bs, final MessageService messageService) throws Exception {
        _logger.debug("Submitting code on workspace: " + getID());

        if (_logger.isInfoEnabled()) {
            String message = String.format("Submit start for jobid='%s' jobdesc='%s' ws='%s' thread='%s'", bs.getBatchSubmissionUUID(), bs.getFileURI(), m_ID, Thread.currentThread().getId());
            _logger.info(message);
        }
        
        try {
        	resetEventListener(); //Necessary to reset the listener for a new submission
        	m_LanguageService.Reset();
        	m_LanguageService.ResetLogLineNumbers();
        	m_LanguageService.Async(true);
        	messageService.send(MessageType.ServerMessage, new LogMessage("BatchDebug", "Submitting code:" + bs.getFileURI(), "Debug"));
        	_logger.info("Submitting code:" + bs.getFileURI());
        	m_LanguageService.Submit(bs.getWrappedCode());
        	waitForSubmitCompleteAndTestPeriodically(null);

        	messageService.send(MessageType.ServerMessage, new LogMessage("BatchDebug", "Submission has completed: " + bs.getFileURI() , "Debug"));
        	_logger.info("Submission has completed: " + bs.getFileURI());
        }
        catch (Exception e) {
        	e.printStackTrace();
        }

        if (_logger.isDebugEnabled()) {
            String message = String.format("Submit complete for jobid='%s' jobdesc='%s' ws='%s' thread='%s'", bs.getBatchSubmissionUUID(), bs.getLabel(), m_ID,  Thread.currentThread().getId());
            _logger.debug(message);
        }
	}

	@Override
	public void batchCleanup(BatchSession bs, MessageService messageService) throws Exception {
        String batchSubmissionImagesDirectory = bs.getBatchJob().getImageDirectory();		
        messageService.send(MessageType.ServerMessage, new LogMessage("BatchDebug", "Removing images directory: " + batchSubmissionImagesDirectory, "Debug"));
        _logger.debug("Removing images directory: " + batchSubmissionImagesDirectory);
        m_FileService.DeleteFile(batchSubmissionImagesDirectory);
    	
        messageService.send(MessageType.ServerMessage, new LogMessage("BatchDebug", "Successfully removed images directory: " + batchSubmissionImagesDirectory, "Debug"));
	}	
}
