/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

public final class ILanguageService_1_1Helper {
    public static ILanguageService_1_1 narrow(Object object) { return (ILanguageService_1_1) object; }
}
