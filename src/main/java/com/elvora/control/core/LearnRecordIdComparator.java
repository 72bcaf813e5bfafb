package com.elvora.control.core;

import java.util.Comparator;

/**
 * Orders learned records by ascending id. A duplicate id is logged as an error and compares as 0.
 */
class LearnRecordIdComparator implements Comparator {
	
	final DeviceManager controller;
	
	LearnRecordIdComparator(DeviceManager owner)
	{
		controller = owner;
	}
	
	public int compareIds(LearnedRecord s1, LearnedRecord s2) {
        int retval = 0;
        
        if (s1.id < s2.id) {
            retval = -1;
        }
        else if (s1.id > s2.id) {
            retval = 1;
        }
        else {
        	controller.logger.error("Two LearnRecord have SAME Id!!!: " + (int) s1.id);
        }
        
        return retval;
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		//--- cast to the right object type
		
		LearnedRecord s1 = (LearnedRecord)object1;
		LearnedRecord s2 = (LearnedRecord)object2;

	    return compareIds(s1, s2);
	}
}
