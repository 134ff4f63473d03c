/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

public interface ILanguageService_1_1 {
    boolean Async() throws GenericError;
    void Async(boolean async) throws GenericError;
    void Cancel() throws GenericError;
    void Reset() throws GenericError;
    void Submit(String code) throws GenericError;
    void ResetLogLineNumbers() throws GenericError;
    void FlushLogLines(int maxLines, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes, StringSeqHolder lines) throws GenericError;
    String FlushLog(int maxChars) throws GenericError;
    void FlushLogPerStep(boolean perStep);
    void AdviseLanguageEvents(ILanguageEvents listener);
    void UnadviseLanguageEvents(ILanguageEvents listener);
}
