/* Stand-in for SAS's IOM client API (not served by any registry): only the members the SAS coder calls. */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.IFileServicePackage.ListFilesMode;
import com.ralnoro.iom.SAS.IFileServicePackage.TypeCategorySeqHolder;
import com.ralnoro.iom.SASIOMDefs.DateTimeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import org.omg.CORBA.StringHolder;

public interface IFileService {
    IFileref AssignFileref(String name, String engine, String path, String options, StringHolder assignedName) throws GenericError;
    IFileref UseFileref(String name) throws GenericError;
    void DeassignFileref(String name) throws GenericError;
    void MakeDirectory(String parentPath, String name) throws GenericError;
    void DeleteFile(String path) throws GenericError;
    void SplitName(String path, StringHolder shortName, StringHolder parentName) throws GenericError;
    void ListFiles(String path, ListFilesMode mode, boolean[] fieldMask, StringHolder listedPath, StringSeqHolder names,
            StringSeqHolder typeNames, TypeCategorySeqHolder typeCategories, LongSeqHolder sizes, DateTimeSeqHolder modTimes,
            StringSeqHolder engines) throws GenericError;
}
