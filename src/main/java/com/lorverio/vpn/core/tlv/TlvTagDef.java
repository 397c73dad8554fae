/*
 * Describes how one tag is encoded: its number, value type and, for numeric tags, value width;
 * TlvTags keeps these definitions in a registry that TlvBuilder consults for every record.
 */
package com.lorverio.vpn.core.tlv;

public class TlvTagDef
{
    private long tag = 0L;

    /**
     * Stays 0 unless set through createWithLength; for type 0 it selects a 1-, 2- or 4-byte value,
     * and for text it is the width that decodeTlv pads to with spaces.
     */
    private int length = 0;
    private String name = null;
    private short flags = 0;

    /**
     * Type codes follow TlvBuilder's switch cases: 0 number, 1 UTF-8 text, 2 four-byte address, 4
     * list of byte values.
     */
    private short type = 0;

    public static TlvTagDef create(long tag, short type)
    {
        TlvTagDef def = new TlvTagDef();
        def.setTag(tag);
        def.setType(type);
        return def;
    }

    public long getTag() {
        return this.tag;
    }

    public String getName() {
        return this.name;
    }

    public short getFlags() {
        return this.flags;
    }

    public short getType() {
        return this.type;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    public void setType(short type)
    {
        this.type = type;
    }

    public static TlvTagDef createWithLength(long tag, short type, int length)
    {
        TlvTagDef def = new TlvTagDef();
        def.setTag(tag);
        def.setType(type);
        def.setLength(length);
        return def;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setTag(long tag)
    {
        this.tag = tag;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setFlags(short flags)
    {
        this.flags = flags;
    }
}
