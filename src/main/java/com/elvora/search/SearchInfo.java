/*
 * Holds a name, function name, search state and code set index for one SetupMap owner.
 */
package com.elvora.search;

public class SearchInfo  {
	
	final SetupMap owner;
	
	public SearchInfo(SetupMap owner)
	{
		this.owner = owner;
	}
	
	public String name;
	public String functionName;
	public SearchState state;
	public int codeSetIndex;
}
