package com.elvora.control.core;

import java.util.Comparator;

/**
 * Orders entries by ascending useCount. Equal keys compare as 0, so their relative order depends on
 * the sort used.
 */
class EntryComparator implements Comparator
{
        
public EntryComparator()
{
}

public int compareEntries(SortEntry entry1, SortEntry entry2)
{
        int result = 0;
        if (entry1.useCount > entry2.useCount)
        {
                result = 1;
        }
        else if (entry1.useCount < entry2.useCount)
        {
                result = -1;
        }
        return result;
}

@Override
public int compare(Object first, Object second)
{
        return compareEntries((SortEntry) first, (SortEntry) second);
}
}
