/*
 * Holds a table of code sets, each a named row whose mapping string has one character per test
 * function, and runs a step-by-step search that narrows which code set applies by testing one
 * function at a time and being told whether the outcome matched. It loads and saves the table in a
 * compact binary layout, optionally dropping code sets by a name filter or by first character, and
 * marks a primary code set to try first. A search starts with reset, then alternates nextStep,
 * which names the code set and function to test, with advance, which takes the outcome and moves
 * the state, the current row and column, the matched prefix and the candidate list forward. A
 * tilde marks a column with no mapped function, and it counts as agreeing with any character in
 * non-strict prefix comparisons. validate replays the search against every code set and reports
 * how each one is resolved.
 */
package com.elvora.search;

import com.elvora.util.AppLogger;
import com.elvora.util.FileUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The search code compares SearchState ordinals: states before Failed are still running, and
 * validate counts states at or after BestMatch as a resolved match.
 */
public class SetupMap 
{
	public static final byte DEFAULT_BYTE = 0;
	/**
	 * Marks a column where a code set has no function; isAllowedChar never offers it for testing,
	 * and non-strict prefixMatches treats it as matching anything.
	 */
	public static final char WILDCARD_CHAR = '~';
	public static final String WILDCARD_STRING = "~";
	public static final int NO_INDEX = -1;
	public static final int DEFAULT_INDEX = 0;
	
	/**
	 * Shared by all instances and filled only by the no-argument constructor, so expandMnemonics
	 * changes nothing until some instance has been built that way.
	 */
	private static final Map MNEMONIC_MAP = new HashMap();

	/**
	 * Parallel tables: functions holds the column names, and codeSetNames and mappings are indexed
	 * alike, with mappings[i].charAt(f) being the character code set i has for function f.
	 */
	private ArrayList<String> functions = null;
	private ArrayList<String> codeSetNames = null;
	private ArrayList<String> mappings = null;

	private byte version = DEFAULT_BYTE;
	private SearchState state = SearchState.Idle;
	/**
	 * Row the search last committed to or backtracked to; advance reports its name as the result.
	 */
	private int candidateIndex = DEFAULT_INDEX;
	/**
	 * Column of the last committed match; the next distinguishing column is searched for from
	 * matchPosition + 1.
	 */
	private int matchPosition = DEFAULT_INDEX;
	/**
	 * currentIndex and charIndex are the row and column that nextStep will test next.
	 */
	private int currentIndex = DEFAULT_INDEX;
	private int charIndex = DEFAULT_INDEX;
	/**
	 * Mapping characters confirmed so far, from column 0 through matchPosition; it may hold tildes
	 * after a backtrack.
	 */
	private String matchedPrefix = "";
	/**
	 * Characters already tested at the current column; rows sharing one are skipped because they
	 * would give the same answer. Cleared whenever the column changes.
	 */
	private ArrayList<Character> excludedChars = new ArrayList<Character>();
	private ArrayList<SearchInfo> history = new ArrayList<SearchInfo>();
	/**
	 * Rows still consistent with matchedPrefix; empty until the first match or backtrack fills it.
	 */
	private ArrayList<Integer> candidates = new ArrayList<Integer>();
	/**
	 * tryCount counts every advance call and searchCount only matched ones; checkLimits compares
	 * them with maxTests and maxSearches, where zero means no limit.
	 */
	private int tryCount = DEFAULT_INDEX;
	private int searchCount = DEFAULT_INDEX;
	private int maxTests = 0;
	private int maxSearches = 0;
	private int maxDepth = 0;
	/**
	 * Row tried first after reset; NO_INDEX when none is set or when the stored primary was not
	 * kept on load.
	 */
	private int primaryIndex = NO_INDEX;
	private boolean hasPrimary = false;
	/**
	 * Number of rows still possible, recomputed after each step so callers can show it.
	 */
	private int candidateCount = 0;
	/**
	 * An unfiltered load drops any code set whose first name character appears anywhere in this
	 * string; for example "XY" drops "X12" and "Y3".
	 */
	private String excludedPrefixes = "";
	private String preferredCodeSet = "";
	/**
	 * Exact names to keep on load; when it is set and non-empty it replaces excludedPrefixes
	 * entirely.
	 */
	private ArrayList codeSetFilter = null;


	/**
	 * Builds tables of the given sizes with null entries, ready for set calls; the mnemonic table
	 * is not filled here.
	 */
	public SetupMap(int functionCount, int codeSetCount) {
		super();
		initialize(functionCount, codeSetCount);
	}

	/**
	 * Leaves all tables null, so load or loadFromFile must succeed before any search or count
	 * method is called.
	 */
	public SetupMap() {
		super();
		// Substitutions applied to function names when a map is loaded
		MNEMONIC_MAP.put("@", "+");
		MNEMONIC_MAP.put("&", "<");
		MNEMONIC_MAP.put("!", ">");
	}

	// Little-endian base-128 varint: a set high bit means more bytes follow
	private int readVarInt(DataInputStream dataInputStream) throws IOException {
		int value = 0;
		int shift = 0;
		boolean lastByte = false;
		while(!lastByte) {
			byte current = dataInputStream.readByte();
			// A sign check on the signed byte: bytes 0x80 and above are negative and shift to -1,
			// not 0. Example: 0xAC then 0x02 gives 44 + (2 << 7) = 300.
			lastByte = (current >> 7) == 0;
			value += (current & Byte.MAX_VALUE) << (7 * shift);
			shift++;
		}
		return value;
	}

	/**
	 * Reads a varint byte length, then that many bytes decoded as UTF-8; writeString produces the
	 * same layout.
	 */
	private String readString(DataInputStream dataInputStream) throws IOException {
		byte[] bytes = new byte[readVarInt(dataInputStream)];
		{
			for(int i = 0; i< bytes.length ; i++)
			{
				bytes[i] = dataInputStream.readByte();
			}
		}
		return new String(bytes,"UTF8");
	}

	// Only the first mnemonic found in the name is expanded
	private String expandMnemonics(String name) {
		String result = name;
		if(result != null && result.length() > 0) {
			Iterator keys = MNEMONIC_MAP.keySet().iterator();
			while(keys.hasNext()) {
				String key = (String) keys.next();
				if(result.indexOf(key) != -1) {
					// The key is used as a regular expression, but none of the three keys or their
					// replacements has a special meaning there. When a name holds several keys,
					// HashMap iteration order decides which one is expanded.
					result = result.replaceAll(key, (String) MNEMONIC_MAP.get(key));
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Writes seven bits at a time, lowest first, with the high bit set on every byte except the
	 * last. Example: 300 is written as 0xAC, 0x02.
	 */
	private void writeVarInt(DataOutputStream dataOutputStream, int i) throws IOException {
		
		while(i >= 128)
		{
			dataOutputStream.write((byte)(0x80 | i));
			i = i >> 7;
		}
		dataOutputStream.write((byte)i);
		
	}

	/**
	 * The length prefix counts UTF-8 bytes, not characters, so it matches what readString
	 * allocates.
	 */
	private void writeString(DataOutputStream dataOutputStream, String s) throws IOException {
		int length;
		{
			byte[] bytes = s.getBytes("UTF8");
			length = bytes.length;
			this.writeVarInt(dataOutputStream, length);
			for(int i = 0; i< length ; i++)
			{
				dataOutputStream.writeByte(bytes[i]);
			}
		}
	}

	/**
	 * Compares two strings over the length of the shorter one, after swapping so that s is the
	 * longer; an empty shorter string always matches. With strict false a tilde on either side
	 * counts as equal, so "A~C" matches "ABCD"; with strict true the same pair fails at index 1.
	 */
	public static boolean prefixMatches(String s, String other, boolean strict) {
		boolean matches = false;
		if(s.length() <= other.length()) {
			String temp = other;
			other = s;
			s = temp;
		}
		{
			int i = 0;
			while(i < other.length()) {
				if(other.charAt(i) != s.charAt(i) && (strict || (other.charAt(i) != WILDCARD_CHAR) && (s.charAt(i) != WILDCARD_CHAR)))
					return matches;
				i = i + 1;
			}
			matches = true;
		}
		return matches;
	}

	/**
	 * Exact, case-sensitive name lookup; false when no filter is set.
	 */
	private boolean isInFilter(String s) {
		if(this.codeSetFilter != null) {
			Iterator it = codeSetFilter.iterator();
				while(it.hasNext()) {
					String filterName = (String)it.next();
					if((filterName != null) && (filterName.compareTo(s) == 0))
						{
							return true;
						}		
					}
		}
		return false;
	}

	

	/**
	 * Resolved states report the candidate list size, or when that list is empty, the rows from
	 * currentIndex onward (at least 1). Failures report 0, Candidate reports the list size, and
	 * Idle or Searching report all rows or those from currentIndex on.
	 */
	private void updateCandidateCount() {
		switch(this.getState()) {
			case BestMatch: 
			case BestMatchMaxTests:
			case PerfectMatch: {
				if(this.candidates.size() > 0)
				{
					this.candidateCount = this.candidates.size();
					StringBuilder builder = new StringBuilder();
					builder.append("----- SetupMap Candidate: ");
					for(Integer candidate : this.candidates)
					{
						builder.append(this.codeSetNames.get(candidate)+" ");
					}
					AppLogger.getInstance().developer(builder.toString());
				}
				else if(this.codeSetNames.size() > this.currentIndex)
					this.candidateCount = this.codeSetNames.size() - this.currentIndex;
				else
					this.candidateCount = 1;
				break;
			}
				
			case Failed:
			case FailedMaxTests:
				this.candidateCount = 0;
				break;
				
			case Searching: {
				if(this.hasPrimary) {
					this.candidateCount = this.getCodeSetCount();
				}else if(this.currentIndex < this.getPrimaryIndex())
					this.candidateCount = this.getCodeSetCount() - this.currentIndex;
				else
					this.candidateCount = this.getCodeSetCount() - this.currentIndex;
				break;
			}
			case Candidate:
				this.candidateCount = this.countCandidates();
				break;
			case Idle:
				this.candidateCount = this.getCodeSetCount();
				break;
			default:
				this.candidateCount = this.codeSetNames.size() - this.currentIndex;
				break;
		}
		
		AppLogger.getInstance().developer("---- Set candidates count = " + candidateCount);
	}

	public byte getVersion() {
		return this.version;
	}

	public int getCodeSetCount() {
		return this.codeSetNames.size();
	}

	/**
	 * Returns NO_INDEX for a null name or before any tables exist; otherwise returns the first
	 * position of an equal name, or -1.
	 */
	public int indexOfFunction(String name) {
		if(name == null || functions == null)
			return NO_INDEX;
		else 
			return  functions.indexOf(name);	
	}

	/**
	 * Names the test for the current row and column without moving either; the caller tests
	 * functionName for code set name and passes the outcome to advance. The tested character is
	 * recorded as excluded, so no later row with the same character at this column is offered.
	 */
	public SearchInfo nextStep() {
		if(this.getState() == SearchState.Idle) {
			this.setState(SearchState.Searching);
		}
		
		String s = (String) this.getCodeSetNames().get(this.currentIndex);
			String functionName = (String) this.getFunctions().get(this.charIndex);
			char c = ((String) this.getMappings().get(this.currentIndex)).charAt(this.charIndex);
			this.excludeChar(c);
			SearchInfo info = new SearchInfo(this);
			info.codeSetIndex = this.currentIndex;
			info.name = s;
			info.functionName = functionName;
			info.state = this.getState();
			this.updateCandidateCount();
			return info;
	}

	/**
	 * On a match, commits the tested prefix and narrows the candidates. It then declares
	 * PerfectMatch when at most one candidate is left or no later column tells them apart;
	 * otherwise it moves charIndex to the first such column. On a miss while Searching it moves to
	 * the next untried row, and on a miss among candidates to the next untried candidate, ending
	 * in Failed or BestMatch when none is left.
	 */
	public SearchInfo advance(boolean matched) {
		SearchInfo info = new SearchInfo(this);
		decided:
		{
			onMatch:
			{
				this.tryCount = this.tryCount + 1;
				if(!matched)
					break onMatch;
				// Read before commitMatch, which turns Searching into Candidate, so only the first
				// match is narrowed strictly.
				boolean wasSearching = this.getState() == SearchState.Searching;
				this.searchCount = this.searchCount + 1;
				this.commitMatch();
				this.narrowCandidates(wasSearching);
				if(this.countCandidates() <= 1) {
					this.setState(SearchState.PerfectMatch);
				}
				else if(!this.extendCommonPrefix(false))
					this.setState(SearchState.PerfectMatch);
				break decided;
			}
			if(this.getState() == SearchState.Searching) {
				if(this.hasPrimary) {
					this.hasPrimary = false;
					// Leaving the primary row: -1 makes searchForward restart from row 0, so the
					// rows before the primary are tried too.
					this.currentIndex = -1;
				}
				if(!this.searchForward())
					this.setState(SearchState.Failed);
				break decided;
			}
			if(!this.searchAnyCandidate())
				this.setState(SearchState.BestMatch);
		}
		// Reports candidateIndex, the row last matched or backtracked to, as the result.
		// checkLimits runs after the move, so a limit turns the new state into its MaxTests
		// variant.
		info.name = (String) this.getCodeSetNames().get(this.candidateIndex);
		info.codeSetIndex = this.currentIndex;
		this.checkLimits();
		info.state = this.getState();
		this.updateCandidateCount();
		return info;
	}

	public SearchState getState() {
		return this.state;
	}

	/**
	 * Runs a full simulated search with every row as the target and counts how each one ends. Each
	 * test is answered by comparing the target's character with the tested row's character at the
	 * tested column, so here tildes match only tildes. A resolved result is perfect when it names
	 * the target, compatible when the two mappings agree under non-strict prefixMatches, and
	 * incompatible otherwise. Any other end state counts as a mismatch. The search state is left
	 * at the last target's end, so call reset before a real search.
	 */
	public MatchStats validate(OutputStream stream) {
		MatchStats stats = new MatchStats(this);
		StringBuilder theBuilder = new StringBuilder();
		stats.perfectMatches = 0;
		stats.compatibleMatches = 0;
		stats.incompatibleMatches = 0;
		stats.mismatches = 0;
		stats.bestMatchesAtLimit = 0;
		stats.failuresAtLimit = 0;
		theBuilder.append("\nValidating Setup Map...\n");
		if(this.getPrimaryIndex() != NO_INDEX)
		{
			theBuilder.append(String.format("Primary Code Set - [%d] : %s\n", this.getPrimaryIndex(),this.codeSetNames.get(this.getPrimaryIndex())));
		}
		theBuilder.append("Total # of Codes = "+this.getCodeSetCount()+", Total # of Functions = "+this.functions.size());
		theBuilder.append("\n");
		theBuilder.append("\n"+"DXXXX"+" ");
		for(int i = 0; i < this.functions.size(); i++)
		{
			theBuilder.append(this.functions.get(i)+" ");
		}
		theBuilder.append("\n");
		for(int i = 0; i < this.getCodeSetCount(); i++)
		{
			theBuilder.append(this.codeSetNames.get(i)+" ");
			String theMapping = (String) this.getMappings().get(i);
			for(int c = 0; c < theMapping.length(); c++)
			{
				theBuilder.append(" "+theMapping.charAt(c)+"  ");
			}
			theBuilder.append("\n");
		}
		theBuilder.append("\n\n");
		for(int i = 0; i < this.getCodeSetCount(); i++)
		{
			String theTargetCodeID = this.codeSetNames.get(i);
			theBuilder.append("\n\nTesting setup of "+theTargetCodeID);
			theBuilder.append("\n");
			SearchInfo result = new SearchInfo(this);
			result.state = SearchState.Idle;
			this.reset();
			int testCount = 0;
			// Loops while the state is still one of the running ones, before Failed in ordinal
			// order.
			while(result.state.ordinal() < SearchState.Failed.ordinal()) {
				testCount++;
						
				SearchInfo step = nextStep();
				
				// Looks up rows and columns by name, so duplicate names resolve to their first
				// occurrence.
				int codeSetIdx = this.codeSetNames.indexOf(step.name);
				int functionIdx = this.functions.indexOf(step.functionName);
				
				theBuilder.append("\t"+String.format("%d",testCount)+"  "+ step.name+":"+codeSetIdx+" , "+step.functionName+":"+functionIdx+" - CC = "+ this.candidateCount +" , CF = "+this.matchedPrefix.length());
				theBuilder.append("\n");
				
				boolean matches = this.mappings.get(i).charAt(functionIdx)==this.mappings.get(codeSetIdx).charAt(functionIdx);
				
				theBuilder.append(" --- [Test] "+this.mappings.get(codeSetIdx).charAt(functionIdx)+" , [Target] "+this.mappings.get(i).charAt(functionIdx)+" = "+matches);
				theBuilder.append("\n");
				
				result = advance(matches);
			}
			theBuilder.append("CC = "+this.candidateCount +" , CF = "+this.matchedPrefix.length());
			theBuilder.append("\t{"+result.state+"} Best Match Code Set ID = "+ result.name);
			theBuilder.append("\n");
			
			if(result.state.ordinal() >= SearchState.BestMatch.ordinal())
			{
				if(result.name.compareTo(theTargetCodeID) == 0)
				{
					stats.perfectMatches++;
					theBuilder.append("\tSUCCESS: Perfect Match\n");
				} else 
				{
					String theCodeSet = this.mappings.get(i);
					int bestIdx = this.codeSetNames.indexOf(result.name);
					String theBestMatch = this.mappings.get(bestIdx);
					if(prefixMatches(theCodeSet, theBestMatch, false)) 
					{
						stats.compatibleMatches++;
						theBuilder.append("\tSUCCESS: Compatible\n");
					} else 
					{
						stats.incompatibleMatches++;
						theBuilder.append("\tSUCCESS: ***Incompatible***\n");
						if(result.state != SearchState.BestMatchMaxTests)
						{
							theBuilder.append("Incompatible Match of "+result.name+" for "+theTargetCodeID+System.getProperty("line.separator"));
							theBuilder.append("\n");
						}
					}
				}
				if(result.state == SearchState.BestMatchMaxTests)
					stats.bestMatchesAtLimit++;
			} else 
			{
				stats.mismatches++;
				theBuilder.append("\tFAILURE: Mismatch\n");
				if(result.state == SearchState.FailedMaxTests)
					stats.failuresAtLimit++;
			}
		}
		stats.report = theBuilder.toString();
		try {
			// getBytes uses the platform default charset; a write failure is printed, and the
			// stats are still returned with the report.
			stream.write(stats.report.getBytes());
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stats;
	}

	/**
	 * Empty string when no valid row is selected, for example when the index is -1.
	 */
	public String getCandidateName() {
		String s;
		if(this.candidateIndex >= 0 && this.candidateIndex < this.codeSetNames.size())
		{
			 s = this.codeSetNames.get(this.candidateIndex);
		}
		else 
		{
            	s = "";
		}
		return s;
	}

	/**
	 * Returns the live list, as getFunctions and getMappings do, so changes made by a caller alter
	 * the map itself.
	 */
	public ArrayList getCodeSetNames() 
	{
		return this.codeSetNames;
	}

	protected List<Integer> getCandidates() {
		return this.candidates;
	}

	/**
	 * Prepares a new search over the loaded tables, which must exist. The search starts from the
	 * primary row only when the primary is set, is not row 0 and has a function at column 0;
	 * otherwise it begins at row 0.
	 */
	public void reset() {
		candidateIndex = 0;
		matchPosition = 0;
		currentIndex = 0;
		charIndex = 0;
		matchedPrefix = "";
		excludedChars.clear();
		this.clearCandidates();
		tryCount = 0;
		searchCount = 0;

		candidateCount = codeSetNames.size();
		if(getPrimaryIndex() != NO_INDEX && !(getPrimaryIndex() == 0)) {
			String theMap = mappings.get(getPrimaryIndex());
			if (theMap.charAt(0) != SetupMap.WILDCARD_CHAR)
			{
				currentIndex = getPrimaryIndex();
				hasPrimary = true;
			} else 
			{
				AppLogger.getInstance().info("Ignoring primary code set due to lack of mapped function");
			}
		} else {
			hasPrimary = false;
		}
		
		setState(SearchState.Idle);
	}

	public void setVersion(byte v) {
		this.version = v;
	}

	protected void excludeChar(char c) {
		excludedChars.add(c);
	}

	/**
	 * Negative values become 0, which checkLimits treats as no depth limit; setMaxSearches and
	 * setMaxTests clamp the same way.
	 */
	public void setMaxDepth(int depth) {
		if(depth >= 0)
		{
			this.maxDepth = depth;
		} else
		{
			this.maxDepth = 0;
		}
	}


	/**
	 * Fills each list with nulls so that later set calls by index succeed; any tables already held
	 * are replaced.
	 */
	protected void initialize(int functionCount, int codeSetCount) {
		functions = new ArrayList(functionCount);
		for(int i = 0; i < functionCount; i = i + 1)
		{
			functions.add(null);
		}
		
		codeSetNames = new ArrayList(codeSetCount);
		for(int j = 0; j < codeSetCount; j++) {
			codeSetNames.add(null);
		}
		
		mappings = new ArrayList(codeSetCount);
		for(int k = 0; k < codeSetCount; k = k + 1) {
			mappings.add(null);
		}
	}

	protected void setState(SearchState newState) {
		this.state = newState;
	}

	public void setExcludedPrefixes(String prefixes) {
		this.excludedPrefixes = prefixes;
	}


	/**
	 * The first narrowing adds every row whose leading matchedPrefix.length() characters match.
	 * After that, only the existing candidates are filtered, so this method never adds to a
	 * non-empty list. strict decides whether tildes count as agreement.
	 */
	protected void narrowCandidates(boolean strict) {
		String s;
		if(this.countCandidates() == 0) {
			int k = 0;
			while(k < this.getCodeSetCount()) {
				// Assumes every mapping is at least as long as matchedPrefix; substring throws
				// otherwise.
				s = ((String) this.getMappings().get(k)).substring(0, this.matchedPrefix.length());
				if(!prefixMatches(this.matchedPrefix, s, strict))
					k = k + 1;
				else {
					this.addCandidate(k);
					k = k + 1;
				}
			}
			return;
		}
		this.filterCandidatesByPrefix(strict);
	}

	/**
	 * The first name also becomes the preferred code set, which is chosen as primary on the next
	 * filtered load. The filter takes effect only on the next load, and a null or empty array
	 * leaves the current filter in place.
	 */
	public void setFilter(String[] nameArray) {
		if(nameArray != null && nameArray.length > 0) {
			this.codeSetFilter = new ArrayList();
			codeSetFilter.addAll(Arrays.asList(nameArray));
			String preferred = nameArray[0];
			this.setPreferredCodeSet(preferred);
			Iterator listIteration = this.codeSetFilter.iterator();
			while(listIteration.hasNext()) {
				String name = (String)listIteration.next();
				AppLogger.getInstance().developer(" ---------- Setupmap: Codeset - " + name);
            }
		}
	}


	/**
	 * Example: with maxDepth 3, a Candidate search whose matchPosition reaches 2 hits the limit. A
	 * limit turns Searching into FailedMaxTests and Candidate into BestMatchMaxTests; any other
	 * running state keeps its value, though true is still returned.
	 */
	protected boolean checkLimits() {
		boolean limitReached = false;
		if(this.getState().ordinal() < SearchState.Failed.ordinal()) {
			if(this.getMaxTests() != 0 && this.getTryCount() >= this.getMaxTests())
				limitReached = true;
			if(this.getMaxSearches() != 0 && this.getSearchCount() >= this.getMaxSearches())
				limitReached = true;
			if (this.getMaxDepth() != 0 && this.getState().ordinal() >= SearchState.Candidate.ordinal())
			{
				if (this.matchPosition + 1 >= this.getMaxDepth())
				{
					limitReached = true;
				}
			}	
			if(limitReached) {
				if(this.getState() == SearchState.Searching)
					this.setState(SearchState.FailedMaxTests);
				else if(this.getState() == SearchState.Candidate)
				{
					this.setState(SearchState.BestMatchMaxTests);
				}
			}
		}
		
		return limitReached;
	}


	/**
	 * A row is worth testing at this column only if it has a function there and its character
	 * differs from every one already tried.
	 */
	protected boolean isAllowedChar(char c) {

		return (c != WILDCARD_CHAR) && (!this.excludedChars.contains(Character.valueOf(c)));
	}
	

	/**
	 * indexOf boxes the value to find the element, and remove(int) then drops it by position;
	 * passing the value straight to remove(int) would treat it as a position.
	 */
	protected boolean removeCandidate(int index) {
		int pos = candidates.indexOf(index);
		boolean removed = false;
		if(pos >= 0)
		{
			try
			{
				candidates.remove(pos);
			} catch (Exception e)
			{
				AppLogger.getInstance().error(e.toString());
			}
			removed = true;
		}
				
		return removed;
	}

	/**
	 * Any exception from reading or parsing is printed and reported as false.
	 */
	public boolean loadFromFile(String path) {
		boolean loaded;
		{
			try {
				loaded = this.load(FileUtils.readFileBytes(new File(path)));
			} catch(Exception e) {
				loaded = false;
				e.printStackTrace();
			}
		}
		return loaded;
	}

	/**
	 * Finds the next column after matchPosition where some candidate disagrees with the row at
	 * candidateIndex under non-strict matching, and sets charIndex to it. The window starts at
	 * matchPosition + 1 and widens by one each pass, so the first disagreement is always at its
	 * last column. With matchPosition 2 and a first difference at column 5, j grows to 3 and
	 * charIndex becomes 5. A column where a tilde meets any character is never chosen. With
	 * wholeMap true the whole mapping is compared once, and charIndex becomes the last column.
	 */
	protected boolean extendCommonPrefix(boolean wholeMap) {
		String s;
		int i;
		int j;
		boolean found = false;
		if(wholeMap) {
			j = this.getFunctionCount();
			i = 0;
			found = false;
		} else {
			j = 1;
			i = this.matchPosition + 1;
		}
		while(!found && i + j <= this.getFunctionCount()) {
			s = ((String) this.getMappings().get(this.candidateIndex)).substring(i,i + j);
			for(Integer candidate: this.getCandidates())
			{
				if(!prefixMatches(s, ((String) this.getMappings().get(candidate)).substring(i, i + j), false))
				{
					this.charIndex = i + j - 1;
					found = true;
					break;
				}
			}
			j = j + 1;
		}
		return found;
	}

	

	
	/**
	 * Parses the layout written by toBytes: a version byte that must be 0, a function count and
	 * names, a code set count and name/mapping pairs, then a primary index. Any other version
	 * returns false with the tables unchanged. A successful load ends with reset, leaving a fresh
	 * Idle search.
	 */
	public boolean load(byte[] data) throws IOException {
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
		this.candidateCount = 0;
		boolean include = false;
		boolean filtered = this.codeSetFilter != null && this.codeSetFilter.size() > 0;
		
		byte v = dataInputStream.readByte();	
		if(v == DEFAULT_BYTE)
		{
		setVersion(v);
		// readInt is big-endian, so reverseBytes turns the file's little-endian value into the
		// count; all the counts and the index are stored this way.
		int functionCount = Integer.reverseBytes(dataInputStream.readInt());
		ArrayList functionNames = new ArrayList();
		for(int i = 0; i< functionCount; i++)
		{
			String f = readString(dataInputStream);
			String expandedFunctionName = expandMnemonics(f);			
			functionNames.add(expandedFunctionName);
		}
		int codeSetCount = Integer.reverseBytes(dataInputStream.readInt());

		ArrayList names = new ArrayList();
		ArrayList maps = new ArrayList();
		ArrayList<Integer> kept = new ArrayList<Integer>();
		int newPriIdx = NO_INDEX;
		for(int i = 0; i < codeSetCount; i = i + 1) 
		{
			String theName = this.readString(dataInputStream);
			String theMapping = this.readString(dataInputStream);
			String theID = theName.substring(0,1);
			include = true;
			if(filtered) 
			{
				include = this.isInFilter(theName);
				if(include) 
					AppLogger.getInstance().developer(" ---------- Setupmap: find - " + theName);
			} else if(this.excludedPrefixes != null && this.excludedPrefixes.length() > 0 && this.excludedPrefixes.contains(theID))
				include = false;
			if(include)
			{
				names.add(theName);
				maps.add(theMapping);
				kept.add(i);
				// When names repeat, the last kept row with the preferred name wins.
				if(this.preferredCodeSet != null && this.preferredCodeSet.length() > 0 && this.preferredCodeSet.compareTo(theName) == 0) {
					newPriIdx = names.size() - 1;
				}
			}
		}
		
		int count = names.size();
		// The tables are rebuilt only after every entry has been read, so a read error part way
		// leaves the old tables in place.
		initialize(functionCount, count);
		for(int i = 0; i < functionCount; i++)
		{
			functions.set(i, (String)functionNames.get(i));
		}
		for(int i = 0; i< count ; i++)
		{
			codeSetNames.set(i, (String)names.get(i));
			mappings.set(i, (String)maps.get(i));
		} 
		this.candidateCount = count;
		AppLogger.getInstance().info("---- Set candidates count = " + this.candidateCount);
		// The trailing primary index is read only when unfiltered, and is turned from its position
		// in the file into its position in the kept list (-1 when excluded). When filtered, the
		// preferred code set's position in the kept list is used if present, and -1 otherwise.
		if(!filtered) {
			this.primaryIndex = kept.indexOf(Integer.reverseBytes(dataInputStream.readInt()));
			if(this.primaryIndex >= 0 && this.primaryIndex < count)
			{
				AppLogger.getInstance().info("---- PrimaryCode: " + codeSetNames.get(this.primaryIndex));
			}
		}
		else if(newPriIdx >= 0) {
			this.primaryIndex = newPriIdx;
			AppLogger.getInstance().developer("---- Overwrite PrimaryCode: " + codeSetNames.get(this.primaryIndex));
		}
		else
			this.primaryIndex = NO_INDEX;
		
	
		dataInputStream.close();
		this.reset();
		return true;
		}
		else return false;
	}

	/**
	 * Writes the layout that load reads. The primary index is written as is, so NO_INDEX is stored
	 * as -1, and a later load maps it back to NO_INDEX because no kept row has that file position.
	 */
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayStream);
		dataOutputStream.writeByte(this.getVersion());
		
		dataOutputStream.writeInt(Integer.reverseBytes(this.getFunctionCount()));
		for(String thefunction : (ArrayList<String>)this.getFunctions())
		{
            this.writeString(dataOutputStream, thefunction);
		}
		
		dataOutputStream.writeInt(Integer.reverseBytes(this.getCodeSetCount()));
		for(int j = 0; j< this.getCodeSetCount(); j++) 
		{
			String codeSetName = (String) this.getCodeSetNames().get(j);
			String codeSetMap  = (String) this.getMappings().get(j);
			this.writeString(dataOutputStream, codeSetName);
			this.writeString(dataOutputStream, codeSetMap);
		}
		dataOutputStream.writeInt(Integer.reverseBytes(this.getPrimaryIndex()));
		dataOutputStream.flush();
		dataOutputStream.close();
		return byteArrayStream.toByteArray();
	}

	protected int countCandidates() {
		return this.candidates.size();
	}

	/**
	 * Sets the primary row by name, or to -1 when the name is absent; it takes effect at the next
	 * reset.
	 */
	public int selectCodeSet(String name) {
		setPrimaryIndex(codeSetNames.indexOf(name));
		return this.primaryIndex;
	}

	/**
	 * Tab-separated dump: a header of function names, then one line per code set with its mapping
	 * characters.
	 */
	public String toTable() {
		StringBuilder builder = new StringBuilder();
		builder.append("DXXXX\t");
		for(int f = 0; f<getFunctionCount(); f++)
		{
			builder.append(this.functions.get(f)+"\t");
		}
		builder.append("\n");
		for(int row = 0; row< this.getCodeSetCount(); row++)
		{
			builder.append(this.codeSetNames.get(row)+"\t");
			for(int col = 0; col< this.getFunctionCount(); col++)
			{
				builder.append(this.mappings.get(row).charAt(col)+" \t");
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	public ArrayList getFunctions() {
		return this.functions;
	}

	/**
	 * The matched prefix becomes the current row's first charIndex + 1 characters, for example
	 * "AB" for "AB~D" at column 1, and excluded characters are cleared for the next column.
	 */
	protected void commitMatch() {
		
		if(this.getState() == SearchState.Searching)
			this.setState(SearchState.Candidate);
		this.matchedPrefix = ((String) this.getMappings().get(this.currentIndex)).substring(0, this.charIndex + 1);
		this.candidateIndex = this.currentIndex;
		this.matchPosition = this.charIndex;
		this.clearExcluded();
	}

	public void setMaxSearches(int searches) {
		this.maxSearches = (searches >= 0) ? searches:0;
	}

	public void setPreferredCodeSet(String name) {
		this.preferredCodeSet = name;
	}

	/**
	 * Removal happens after the loop because removing inside the for-each would break the
	 * iteration.
	 */
	protected void filterCandidatesByPrefix(boolean strict) {
		ArrayList<Integer> removal = new ArrayList<Integer>();
		for(Integer c: this.getCandidates())
		{
			int index = c;
			String prefix = ((String) this.getMappings().get(index)).substring(0, this.matchedPrefix.length());
			if(!prefixMatches(this.matchedPrefix, prefix, strict))
			{
				removal.add(index);
			}
		}
		for(Integer index : removal )
		{
			this.removeCandidate(index);
		}
	}

	protected int addAllCandidates() {
		for(int i = 0; i < this.getCodeSetCount(); i++)
		{
			this.addCandidate(i);
		}
		return this.candidates.size();
	}

	/**
	 * Looks for the next row after currentIndex with an untried, non-tilde character at the
	 * current column. When none is left but some row has a tilde there, it gives up on this
	 * column: backtrack fills the prefix with tildes, the candidates are narrowed strictly, and
	 * advanceMatch moves to the first later column where a candidate has a function.
	 */
	protected boolean searchForward() {
		int index = this.currentIndex + 1;
		boolean found = false;
		while(index < this.getCodeSetCount()) {
			if(this.isAllowedChar(this.mappings.get(index).charAt(this.charIndex)))
			{
				this.currentIndex = index;
				found = true;
				break;
			} else
			{
				index = index + 1;
			}
		}
		if(!found && this.hasWildcardAtPosition()) {
			this.backtrack();
			this.narrowCandidates(true);
			if(this.advanceMatch())
				found = true;
		}
		return found;
	}

	/**
	 * The stream is closed even when the write fails; any exception yields false.
	 */
	public boolean saveToFile(String path) {
		try {
			byte[] setupMapInBytes = this.toBytes();
			FileOutputStream fileStream = new FileOutputStream(path);
			try {
				fileStream.write(setupMapInBytes);
			} finally {
				fileStream.close();
			}
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false; 
	}

	public int getSearchCount() {
		return this.searchCount;
	}

	public ArrayList getMappings() {
		return this.mappings;
	}

	/**
	 * Puts a tilde at the current column of matchedPrefix. While Searching no row has matched yet,
	 * so the whole prefix becomes tildes, for example "~~~" at column 2, and the row returns to 0.
	 * Otherwise the current row's characters before the column are kept.
	 */
	protected void backtrack() {
		SearchState state = this.getState();
		if(state == SearchState.Searching) 
		{
			this.matchedPrefix = new String(new char[this.charIndex + 1]).replace("\0", WILDCARD_STRING);
			this.currentIndex = 0;
		} else 
		{
			this.matchedPrefix = ((String) this.getMappings().get(this.currentIndex)).substring(0, this.charIndex);
			this.matchedPrefix = this.matchedPrefix + SetupMap.WILDCARD_CHAR;
		}
		this.candidateIndex = this.currentIndex;
		this.matchPosition = this.charIndex;
		this.clearExcluded();
	}

	public void setMaxTests(int tests) {
		this.maxTests = (tests >= 0) ? tests:0;
	}

	/**
	 * Works like searchForward, but over the candidate list from its start and with non-strict
	 * narrowing after a backtrack; characters excluded at this column keep candidates already
	 * tried from being offered again.
	 */
	protected boolean searchAnyCandidate() {
		boolean found = false;
		Iterator iterator = this.getCandidates().iterator();
		while(iterator.hasNext()) {
			int index = (int)iterator.next();
			if(isAllowedChar(((String) this.getMappings().get(index)).charAt(this.charIndex))) 
			{
				currentIndex = index;
				found = true;
				break;
			}
		} 
		if(!found && this.findWildcardCandidate()) {
			this.backtrack();
			this.narrowCandidates(false);
			if(this.advanceMatch())
				found = true;
		}
		return found;
	}

	/**
	 * Moves the named function to column 0 and rotates each mapping so its character comes first:
	 * with index 2, "ABCD" becomes "CABD". The code sets are then reordered by ValueComparator,
	 * and the primary is looked up again by name so it stays on the same code set. Returns true
	 * when the function is already first or was moved, and false when it is unknown.
	 */
	public boolean replaceMnemonic(String mnemonic) {
		boolean remapped = false;
		int i;
		int index = indexOfFunction(mnemonic);
		if(index != NO_INDEX) 
		{
			AppLogger.getInstance().info("Remapping mnemonic " + mnemonic + " to primary.");
			if(index != 0) {
				String primaryCode = null;
				int primary = this.getPrimaryIndex();
				if(primary != NO_INDEX)
				{
					primaryCode = codeSetNames.get(primary);
				}
				functions.remove(index);
				functions.add(DEFAULT_INDEX, mnemonic);
				// Move the remapped function's column to the front of every mapping
				for(int j= 0; j< this.getCodeSetCount(); j++)
				{
					StringBuilder sb = new StringBuilder(this.getFunctionCount());
					sb.append(mappings.get(j).substring(index, index+1));
					if(index>0)
						sb.append(mappings.get(j).substring(0, index));
					if(index+1 < this.getFunctionCount())
						sb.append(mappings.get(j).substring(index + 1, this.getFunctionCount()));
					AppLogger.getInstance().developer("\t---- Replacing mnemonics: " + mappings.get(j) + " -> " + sb.toString());
					mappings.remove(j);
					mappings.add(j, sb.toString());
				}
				List codeSetsList  = new ArrayList();
				for(i = 0; i< this.getCodeSetCount(); i++)	
				{
					AbstractMap.SimpleEntry codeEntry = new AbstractMap.SimpleEntry(this.codeSetNames.get(i), this.mappings.get(i));
					codeSetsList .add(codeEntry);
					AppLogger.getInstance().developer("\t---- Adding entry: " + codeEntry.getKey() + " - " + codeEntry.getValue());
				}
				AppLogger.getInstance().developer("\t---- Sorting entries...");
				Collections.sort(codeSetsList , new ValueComparator(this));
				int count = this.getCodeSetCount();
				codeSetNames.clear();
				mappings.clear();
				for (i = 0; i <count; i++) 
				{
					codeSetNames.add((String) ((Map.Entry) codeSetsList .get(i)).getKey());
					mappings.add((String) ((Map.Entry) codeSetsList .get(i)).getValue());
					AppLogger.getInstance().developer("\t---- Sorted Entry: " + ((Map.Entry) codeSetsList.get(i)).getKey() + " - " + ((Map.Entry) codeSetsList .get(i)).getValue());
				}
				if (primaryCode != null) {
			    	this.setPrimaryIndex(codeSetNames.indexOf(primaryCode));
				}
					return true;
			}
			AppLogger.getInstance().info("No remapping needed.");
			remapped = true;
		} else {
			remapped = false;
			AppLogger.getInstance().info("Can't remap mnemonic " + mnemonic + " because it isn't in the setup map.");
		}
		
		return remapped;
	}

	

	public int getMaxDepth() {
		return maxDepth;
	}

	protected void clearCandidates() {
		this.candidates.clear();
	}

	protected void setPrimaryIndex(int index) {
		this.primaryIndex = index;
	}

	/**
	 * Side effect: currentIndex moves to the first row with a tilde at the current column.
	 */
	protected boolean hasWildcardAtPosition() {
		boolean found = false;
		int index = 0;
		while(index < this.getCodeSetCount()) {
			if(((String) this.getMappings().get(index)).charAt(this.charIndex) == WILDCARD_CHAR) 
			{
				found = true;
				this.currentIndex = index;
				break;
			}
			index = index + 1;
		}
		return found;
		
	}

	public int getMaxSearches() {
		return maxSearches;
	}

	protected void clearExcluded() {
		this.excludedChars.clear();
	}

	

	protected void addCandidate(int index) {
		this.candidates.add(index);
	}

	/**
	 * Picks the first later column at which any candidate, in list order, has a function, and
	 * makes that candidate and column the next test. Returns false when every remaining column is
	 * a tilde for all candidates.
	 */
	protected boolean advanceMatch() {
		boolean found = false;
		for(int i = matchPosition + 1; (i < this.getFunctionCount()) && (!found); i++)
		{
			for(int candidate: this.getCandidates())
			{
				if(((String) this.getMappings().get(candidate)).charAt(i) == WILDCARD_CHAR)
					continue;
				else
				{
					candidateIndex = candidate;
					matchPosition = i;
					this.currentIndex = candidateIndex;
					this.charIndex = matchPosition;
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public int getMaxTests() {
		return maxTests;
	}

	/**
	 * Side effect: currentIndex moves to the first candidate with a tilde at the current column,
	 * and backtrack keeps that row's prefix.
	 */
	protected boolean findWildcardCandidate() {
		for(int thecandidate: this.getCandidates())
		{
			if((((String) this.getMappings().get(thecandidate)).charAt(charIndex) == WILDCARD_CHAR)) 
			{
				currentIndex = thecandidate;
				return true;
			}
		}
		return false;
	}

	public int getFunctionCount() {
		return functions.size();
	}

	

	public int getPrimaryIndex() {
		return primaryIndex;
	}


	public int getTryCount() {
		return tryCount;
	}

	public int getCharIndex() {
		return charIndex;
	}

	/**
	 * Last value computed by updateCandidateCount, load or reset.
	 */
	public int getCandidateCount() {
		return this.candidateCount;
	}

}
