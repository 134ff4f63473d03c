/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

public interface IDataService {
    /** The global macro variable of that name, or null. */
    String GetMacroVariable(String name) throws GenericError;
}
