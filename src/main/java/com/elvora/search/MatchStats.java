package com.elvora.search;

/**
 * Public counters start at zero, and nothing here keeps them consistent with each other.
 */
public class MatchStats  {
	
	final SetupMap owner;
	
	public MatchStats(SetupMap owner)
	{
		this.owner = owner;
	};
		
	public int rank;
	public String tag;
	public int attempts;
	public int successes;
	public int failures;
	public int hits;
	public int misses;
}
