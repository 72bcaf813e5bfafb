package com.elvora.control.core;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first by last-modified time. Equal times compare as 0. Anything that is not
 * a File throws ClassCastException.
 */
class FileModifiedComparator implements Comparator {
	
	public int compareFiles(File o1, File o2) {
        if (o1.lastModified() < o2.lastModified()) {
            return -1;
        }
        else if (o1.lastModified() > o2.lastModified()) {
            return 1;
        }
        else {
            return 0;
        }
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		//--- cast to the right object type
		
	    File f1 = (File)object1;
	    File f2 = (File)object2;
	    
	    return compareFiles(f1, f2);
	}
}
