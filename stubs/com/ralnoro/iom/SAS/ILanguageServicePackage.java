/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

public final class ILanguageServicePackage {
    public enum LineType { LineTypeNormal, LineTypeNote, LineTypeWarning, LineTypeError }

    public static final class LineTypeSeqHolder {
        public LineType[] value;
    }

    public static final class CarriageControlSeqHolder {
        public int[] value;
    }
}
