/*
 * Holds a codeset id, its formatted string and a use count; EntryComparator orders these entries
 * by ascending useCount.
 */
package com.elvora.control.core;

class SortEntry
{
        final IrControlStub owner;
        
        public int useCount;
        
        public String codeset;
        
        public Integer codesetId;
        
/**
 * useCount starts at 0. codeset comes from CodeIds.formatCodeset(id).
 */
public SortEntry(IrControlStub owner, Integer id)
{
        this.owner = owner;
        useCount = 0;
        codeset = "";
        codesetId = 0;
        codeset = CodeIds.formatCodeset(id);
        codesetId = id;
}
}
