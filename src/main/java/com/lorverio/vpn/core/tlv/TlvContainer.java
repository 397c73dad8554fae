/*
 * Holds one level of a tag-length-value structure: a map from numeric tag to item, kept in
 * insertion order, where an item carries a string value or nested containers. Callers fill it
 * through addEntry or a supplied map and read values back by tag, and compareTo orders containers
 * by the number stored under tag 14.
 */
package com.lorverio.vpn.core.tlv;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TlvContainer implements Comparable<Object>
{

    private LinkedHashMap<Long, TlvItem> entries = null;

    /**
     * Keeps the caller's map itself, so changes made through either reference show in both.
     */
    public TlvContainer(LinkedHashMap<Long, TlvItem> entries)
    {
        this.entries = entries;
    }

    public void addEntry(TlvItem item)
    {
        // An item with a tag already present replaces the earlier one but keeps its place in the
        // iteration order.
        entries.put(item.getTag(), item);
    }

    public Iterator<Long> iterateTags()
    {
        return entries.keySet().iterator();
    }

    public String getValue(long tag)
    {
        // There is no null check here, so an absent tag throws NullPointerException;
        // getStringValue returns null instead.
        return entries.get(tag).getValue();
    }

    @Override
    public int compareTo(Object anotherObj)
    {
        String anotherId = null;
        if (anotherObj instanceof TlvContainer)
        {
            // Sorts ascending by the tag-14 number: if this holds "5" and the other "3", then aId
            // 3 < mId 5 gives 1. A non-container argument, a missing value or unparsable text
            // counts as equal.
            anotherId = ((TlvContainer) anotherObj).getStringValue(14L);
        }
        else
        {
            return 0;
        }
        String myId = this.getStringValue(14L);
        long aId;
        long mId;
        if (null == anotherId || null == myId)
        {
            return 0;
        }
        try
        {
            aId = Long.parseLong(anotherId);
            mId = Long.parseLong(myId);
        }
        catch (Exception e)
        {
            return 0;
        }
        if (aId == mId)
        {
            return 0;
        }
        else if (aId < mId)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    public int getLength(long tag)
    {
        // The length comes from the tag definition table, not from this container; -1 means the
        // tag has no definition.
        TlvTagDef tagDef = TlvTags.lookup(tag);
        if (tagDef == null)
        {
            return -1;
        }
        return tagDef.getLength();
    }

    public List<TlvContainer> getChildren(long tag)
    {
        if (entries.get(tag) == null)
        {
            return null;
        }
        return entries.get(tag).getItems();
    }

    public String getStringValue(long tag)
    {
        if (entries.get(tag) == null)
        {
            return null;
        }
        return entries.get(tag).getValue();
    }

    public TlvContainer()
    {
        entries = new LinkedHashMap<Long, TlvItem>();
    }

    public LinkedHashMap<Long, TlvItem> getEntries()
    {
        return entries;
    }

    public void setEntries(LinkedHashMap<Long, TlvItem> entries)
    {
        this.entries = entries;
    }
}
