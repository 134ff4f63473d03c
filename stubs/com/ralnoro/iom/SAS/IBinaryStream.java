/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;

public interface IBinaryStream {
    void Read(int maxBytes, OctetSeqHolder data) throws GenericError;
    void Close() throws GenericError;
}
