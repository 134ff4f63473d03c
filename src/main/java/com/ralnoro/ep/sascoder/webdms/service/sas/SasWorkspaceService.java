package com.ralnoro.ep.sascoder.webdms.service.sas;

/**
 * The settings of SAS workspaces.
 */
public class SasWorkspaceService {

    private String m_StudioMode;
    private String m_StudioDataParentDirectory;
    private String m_DefaultVVN;

    public String getStudioMode() {
        return m_StudioMode;
    }

    public void setStudioMode(String studioMode) {
        m_StudioMode = studioMode;
    }

    /** A folder for the studio data in place of the home folder; {@code <userid>} stands for the SAS user ID. */
    public String getStudioDataParentDirectory() {
        return m_StudioDataParentDirectory;
    }

    public void setStudioDataParentDirectory(String studioDataParentDirectory) {
        m_StudioDataParentDirectory = studioDataParentDirectory;
    }

    /** VALIDVARNAME when the user's preferences do not set it. */
    public String getDefaultVVN() {
        return m_DefaultVVN;
    }

    public void setDefaultVVN(String defaultVVN) {
        m_DefaultVVN = defaultVVN;
    }
}
