/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

public interface IWorkspace {
    String UniqueIdentifier() throws GenericError;
    Object LanguageService() throws GenericError;
    IODS ODS() throws GenericError;
    IDataService DataService() throws GenericError;
    IFileService FileService() throws GenericError;
    IUtilities Utilities() throws GenericError;
    void Close() throws GenericError;
}
