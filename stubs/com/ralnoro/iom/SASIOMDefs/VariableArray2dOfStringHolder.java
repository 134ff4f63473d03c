/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SASIOMDefs;

public final class VariableArray2dOfStringHolder {
    public String[][] value;
}
