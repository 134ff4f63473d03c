/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SASIOMCommon;

public final class ISessionControlHelper {
    public static ISessionControl narrow(Object object) { return (ISessionControl) object; }
}
