package com.honeywell.rfidservice;

/**
 * The regions of the regulatory look-ups: each reader region (rfid.Region) that radio regulations
 * cover, under the same constant and display name. The names are those of Region_Regulatory.xml.
 */
public enum RegulatoryRegion {
    China("China"),
    NA("NA"),
    Europe("Europe"),
    Algeria("Algeria"),
    ANZ("ANZ"),
    Bangladesh("Bangladesh"),
    Brazil("Brazil"),
    BruneiDarussalam("Brunei Darussalam"),
    Chile("Chile"),
    HongKong("Hong Kong"),
    India("India"),
    Indonesia("Indonesia"),
    Israel("Israel"),
    Korea("Korea"),
    Malaysia("Malaysia"),
    Peru("Peru"),
    Russian("Russian"),
    Singapore("Singapore"),
    SouthAfrica("South Africa"),
    Taiwan("Taiwan"),
    Thailand("Thailand"),
    VenezuelaRB("Venezuela, RB"),
    Vietnam("Vietnam"),
    Morocco("Morocco"),
    Japan("Japan"),
    Serbia("Serbia"),
    Bahrain("Bahrain"),
    Qatar("Qatar"),
    Tunisia("Tunisia"),
    Aruba("Aruba"),
    Canada("Canada"),
    Mexico("Mexico"),
    SaudiArabia("Saudi Arabia"),
    UAE("UAE"),
    Colombia("Colombia"),
    Kuwait("Kuwait");

    private final String name;

    RegulatoryRegion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
