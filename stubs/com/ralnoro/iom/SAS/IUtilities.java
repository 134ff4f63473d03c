/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

public interface IUtilities {
    IOptionService OptionService() throws GenericError;
    IHostSystem HostSystem() throws GenericError;
}
