package com.welledex.qmf.model;

/**
 * Entity mapped to table "ASSET".
 */
public class Asset {

    private Long id;
    private String fileName;
    private String md5;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Asset() {
    }

    public Asset(Long id) {
        this.id = id;
    }

    public Asset(Long id, String fileName, String md5) {
        this.id = id;
        this.fileName = fileName;
        this.md5 = md5;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
