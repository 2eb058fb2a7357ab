package de.pelnovik.runway.model;

import java.io.Serializable;

public interface IRemoteFileReference extends Serializable {

    /**
     * To sign the whole file list we just need an Id. We use the file name instead of the path.
     * @return an id which should be unique enough to sign the file
     */
    default String idForSigning() {
        String tmpPath="";
        if(getPath()!=null) {
            int lastIndexOfPath = getPath().lastIndexOf("/");
            if (lastIndexOfPath >= 0) {
                tmpPath = getPath().substring(lastIndexOfPath + 1);
            } else {
                tmpPath = getPath();
            }
        }
        return tmpPath+"#" +getSize()+"#" +(getLibraryType()==null?"":getLibraryType().name())+"#"+(getOs()==null?"":getOs().name())+"#" +getChecksum();
    }

    String getChecksum();

    OperatingSystemEnum getOs();

    LibraryPathTypeEnum getLibraryType();

    Integer getSize();

    String getPath();

}
