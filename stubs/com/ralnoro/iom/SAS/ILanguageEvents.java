/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

/** What the language service tells the listeners advised to it. */
public interface ILanguageEvents {
    /** A step ended; dataSet is the data set it made, or null. */
    void StepComplete(String dataSet);
    void SubmitComplete();
    void SessionEnded();
}
