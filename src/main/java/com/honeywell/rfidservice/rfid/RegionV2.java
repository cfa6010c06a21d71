package com.honeywell.rfidservice.rfid;

/**
 * Regions of the E710 reader, each with the Region it stands for.
 */
public enum RegionV2 {
    China(Region.China),
    NA(Region.NA),
    Europe(Region.Europe),
    Brazil(Region.Brazil),
    Japan(Region.Japan),
    Thailand(Region.Thailand),
    Korea(Region.Korea),
    Singapore(Region.Singapore),
    Indonesia(Region.Indonesia),
    HongKong(Region.HongKong),
    India(Region.India),
    Serbia(Region.Serbia),
    Bahrain(Region.Bahrain),
    Qatar(Region.Qatar),
    Tunisia(Region.Tunisia),
    Aruba(Region.Aruba),
    Canada(Region.Canada),
    Chile(Region.Chile),
    Mexico(Region.Mexico),
    SaudiArabia(Region.SaudiArabia),
    UAE(Region.UAE),
    Colombia(Region.Colombia),
    Kuwait(Region.Kuwait),
    Malaysia(Region.Malaysia),
    SouthAfrica(Region.SouthAfrica),
    Peru(Region.Peru);

    private final Region region;

    RegionV2(Region region) {
        this.region = region;
    }

    public Region toRegion() {
        return region;
    }
}
