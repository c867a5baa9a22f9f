package com.prinerio.model;

/**
 * A state or city entry of the "CODE:Name:PARENTCODE" arrays read by LocationOptions.
 */
public class RegionEntry {

    public String code;
    public String name;
    public String parentCode;

    public RegionEntry(String code, String name, String parentCode) {
        this.code = code;
        this.name = name;
        this.parentCode = parentCode;
    }
}
