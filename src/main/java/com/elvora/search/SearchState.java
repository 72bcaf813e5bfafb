/*
 * Lists the states a search can take, from Idle through PerfectMatch.
 */
package com.elvora.search;

public enum SearchState {
	Idle, Searching, Candidate, Failed, FailedMaxTests, BestMatch, BestMatchMaxTests, PerfectMatch;	
}
