/*
 * Holds one field for encoding or decoding: its numeric tag, the name copied from its tag
 * definition, and its value as text, plus a list of nested containers.
 */
package com.lorverio.vpn.core.tlv;

import java.util.LinkedList;
import java.util.List;

public class TlvItem
{
    private long tag;
    private String name = null;
    /**
     * The text format depends on the tag type: decimal number, UTF-8 text, dotted-quad address or
     * comma-separated byte list.
     */
    private String value;
    private List<TlvContainer> items = new LinkedList();

    public void setTag(long tag)
    {
        this.tag = tag;
    }

    public long getTag()
    {
        return this.tag;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public List<TlvContainer> getItems() {
        return this.items;
    }

    public void setItems(List<TlvContainer> items) {
        this.items = items;
    }
}
