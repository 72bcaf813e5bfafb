package com.elvora.control.core;

class SortEntry
{
        final IrControlStub owner;
        
        public int sortKey;
        
        public String text;
        
        public Integer value;
        
/**
 * sortKey starts at 0. text comes from nameOf(num).
 */
public SortEntry(IrControlStub owner, Integer num)
{
        this.owner = owner;
        sortKey = 0;
        text = "";
        value = 0;
        text = CodeIds.formatCodeset(num);
        value = num;
}
}
