package com.elvora.control.core;

import java.util.Comparator;
import java.util.Locale;

/** This class is used for sorting a CodeSet based on its name
 */
class NameComparator implements Comparator
{
    /** Compare code set <code>first</code> with <code>second</code> by name, ignoring case
     * @param first the first code set
     * @param second the second code set
     * @return <code>0</code> if two code sets have the same name,
     * a negative value if the name of <code>first</code> sorts first, and,
     * a positive value if the name of <code>second</code> sorts first
    */
    public int compareByName(CodeSet first, CodeSet second)
    {
        // Lowercasing with Locale.US keeps the order the same whatever the device locale is. A
        // null name throws.
        String firstName = first.name.toLowerCase(Locale.US);
        String secondName = second.name.toLowerCase(Locale.US);
        return firstName.compareTo(secondName);
    }

	@Override
	public int compare(Object first, Object second)
	{
		return compareByName((CodeSet)first, (CodeSet)second);
	}
}
