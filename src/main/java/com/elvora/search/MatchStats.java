/*
 * Holds match counters and a report string for one SetupMap owner; its fields are public and set
 * directly.
 */
package com.elvora.search;

public class MatchStats  {
	
	final SetupMap owner;
	
	public MatchStats(SetupMap owner)
	{
		this.owner = owner;
	};
		
	public int perfectMatches;
	public String report;
	public int mismatches;
	public int bestMatchesAtLimit;
	public int failuresAtLimit;
	public int compatibleMatches;
	public int incompatibleMatches;
}
