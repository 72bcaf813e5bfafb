/*
 * Orders LearnedRecord objects by ascending id. Equal ids are logged as an error and compare as 0.
 * The raw compare casts both arguments, so any other type throws ClassCastException.
 */
package com.elvora.control.core;

import java.util.Comparator;

class LearnRecordIdComparator implements Comparator {
	
	final DeviceManager controller;
	
	LearnRecordIdComparator(DeviceManager owner)
	{
		controller = owner;
	}
	
	public int compareIds(LearnedRecord first, LearnedRecord second) {
        int retval = 0;
        
        if (first.id < second.id) {
            retval = -1;
        }
        else if (first.id > second.id) {
            retval = 1;
        }
        else {
        	controller.logger.error("Two LearnRecord have SAME Id!!!: " + (int) first.id);
        }
        
        return retval;
	}
	
	@Override
	public int compare(Object first, Object second) {
		//--- cast to the right object type
		
		LearnedRecord firstRecord = (LearnedRecord)first;
		LearnedRecord secondRecord = (LearnedRecord)second;

	    return compareIds(firstRecord, secondRecord);
	}
}
