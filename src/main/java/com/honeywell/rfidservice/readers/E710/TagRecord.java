/*
 * Wraps a TagData with a key built from nine of its byte fields, so reads of the same tag can be
 * recognised and their counts combined. The key is computed once in the constructor. isSameTag
 * compares keys, and merge adds this record's count into a matching record's TagData and then
 * adopts that TagData.
 */
package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.utils.ByteUtils;

public class TagRecord {
    private String key;
    private TagData tagData;

    TagRecord(TagData tagData) {
        this.tagData = tagData;
        buildKey();
    }

    /**
     * Each field becomes hex through bytes2HexStr_v3, or empty if null, joined by eight
     * semicolons. A tag with only epc set keys as that hex followed by ";;;;;;;;". tagData must be
     * non-null here.
     */
    private void buildKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(tagData.epc == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.epc));
        sb.append(";");
        sb.append(tagData.epcData == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.epcData));
        sb.append(";");
        sb.append(tagData.tidData == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.tidData));
        sb.append(";");
        sb.append(tagData.user == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.user));
        sb.append(";");
        sb.append(tagData.reserved == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.reserved));
        sb.append(";");
        sb.append(tagData.EMSensorData == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.EMSensorData));
        sb.append(";");
        sb.append(tagData.CABSensorData == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.CABSensorData));
        sb.append(";");
        sb.append(tagData.G2V2AuthChallenge == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.G2V2AuthChallenge));
        sb.append(";");
        sb.append(tagData.G2V2AuthData == null ? "" : ByteUtils.bytes2HexStr_v3(tagData.G2V2AuthData));
        key = sb.toString();
    }

    public String getKey() {
        return key;
    }

    public TagData getTagData() {
        return tagData;
    }

    /**
     * The other record's TagData is changed: with count 3 here and 2 there, both records end up
     * sharing one TagData with count 5. The key is not rebuilt, which holds because the keys were
     * already equal.
     */
    public boolean merge(TagRecord tr) {
        if (isSameTag(tr)) {
            tr.tagData.count += tagData.count;
            tagData = tr.tagData;
            return true;
        }
        return false;
    }

    /**
     * Records without TagData match only each other; otherwise key equality decides.
     */
    public boolean isSameTag(TagRecord tagRecord) {
        if (this.tagData == null) {
            return tagRecord.tagData == null;
        }

        if (tagRecord.tagData == null) {
            return false;
        }

        return this.key.equals(tagRecord.key);
    }
}
