/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

public final class IFileInfo_1_1Helper {
    public static IFileInfo_1_1 narrow(Object object) { return (IFileInfo_1_1) object; }
}
