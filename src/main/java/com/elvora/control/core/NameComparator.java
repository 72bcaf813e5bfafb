package com.elvora.control.core;

import java.util.Comparator;
import java.util.Locale;

/** This class is used for sorting a CodeSet based on its name
 */
class NameComparator implements Comparator
{
    /** Compare code set <code>aCodeSet1</code> with <code>aCodeSet2</code> by name, ignoring case
     * @param aCodeSet1 the first code set
     * @param aCodeSet2 the second code set
     * @return <code>0</code> if two code sets have the same name,
     * a negative value if the name of <code>aCodeSet1</code> sorts first, and,
     * a positive value if the name of <code>aCodeSet2</code> sorts first
    */
    public int compareByName(CodeSet aCodeSet1, CodeSet aCodeSet2)
    {
        // Lowercasing with Locale.US keeps the order the same whatever the device locale is. A
        // null name throws.
        String s1 = aCodeSet1.name.toLowerCase(Locale.US);
        String s2 = aCodeSet2.name.toLowerCase(Locale.US);
        return s1.compareTo(s2);
    }

	@Override
	public int compare(Object arg0, Object arg1)
	{
		return compareByName((CodeSet)arg0, (CodeSet)arg1);
	}
}
