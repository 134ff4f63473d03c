/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

public interface IFileref {
    String FilerefName() throws GenericError;
    IBinaryStream OpenBinaryStream(StreamOpenMode mode) throws GenericError;
}
