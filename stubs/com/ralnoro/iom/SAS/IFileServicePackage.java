/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

public final class IFileServicePackage {
    public enum ListFilesMode { ListFilesModePath }

    public static final class TypeCategorySeqHolder {
        public int[] value;
    }
}
