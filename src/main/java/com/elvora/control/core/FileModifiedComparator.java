/*
 * Orders File objects by last-modified time, oldest first, and equal times compare as 0. The
 * comparator is raw, so compare casts both arguments and throws ClassCastException for anything
 * that is not a File.
 */
package com.elvora.control.core;

import java.io.File;
import java.util.Comparator;

class FileModifiedComparator implements Comparator {
	
	public int compareFiles(File first, File second) {
        if (first.lastModified() < second.lastModified()) {
            return -1;
        }
        else if (first.lastModified() > second.lastModified()) {
            return 1;
        }
        else {
            return 0;
        }
	}
	
	@Override
	public int compare(Object first, Object second) {
		//--- cast to the right object type
		
	    File firstFile = (File)first;
	    File secondFile = (File)second;
	    
	    return compareFiles(firstFile, secondFile);
	}
}
