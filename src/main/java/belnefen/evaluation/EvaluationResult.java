/*
 * Collects evaluation entries in insertion order and filters them by validation string, fold,
 * repetition, label, measure name or exact result. Each filter scans the whole list and returns a
 * new list, so changes to a filtered list do not touch the stored entries.
 */
package belnefen.evaluation;

import java.util.ArrayList;
import java.util.List;

public class EvaluationResult {
	private final List<EvaluationEntry> entries;
	
	public EvaluationResult(){
		entries = new ArrayList<EvaluationEntry>();
	}
	
	public void addEntry(EvaluationEntry entry){
		entries.add(entry);
	}
	
	public void addEntry(String validation, String measureName, int splitting, int repetition, int label, double result){
		entries.add(new EvaluationEntry(validation, measureName, splitting, repetition, label, result));
	}
	
	/**
	 * Matching uses equals, so the string must be exact, including any fold number appended to it.
	 */
	public List<EvaluationEntry> getEntries(String validation){
		List<EvaluationEntry> tmp = new ArrayList<EvaluationEntry>();
		for(EvaluationEntry entry : entries)
			if(entry.getValidationString().equals(validation))
				tmp.add(entry);
		
		return tmp;
	}
	
	public List<EvaluationEntry> getEntriesForSplitting(int split){
		List<EvaluationEntry> tmp = new ArrayList<EvaluationEntry>();
		for(EvaluationEntry entry : entries)
			if(entry.getSplitting() == split)
				tmp.add(entry);
		
		return tmp;
	}
	
	public List<EvaluationEntry> getEntriesForRepetition(int repit){
		List<EvaluationEntry> tmp = new ArrayList<EvaluationEntry>();
		for(EvaluationEntry entry : entries)
			if(entry.getRepitition() == repit)
				tmp.add(entry);
		
		return tmp;
	}

	/**
	 * All four keys must match; the validation string is not checked.
	 */
	public List<EvaluationEntry> getEntriesFor(int split, int repit, int label, String name){
		List<EvaluationEntry> tmp = new ArrayList<EvaluationEntry>();
		for(EvaluationEntry entry : entries)
			if(entry.getRepitition() == repit && entry.getSplitting() == split && entry.getLabel() == label && entry.getMeasureName().equals(name))
				tmp.add(entry);
		
		return tmp;
	}
	
	public List<EvaluationEntry> getEntriesForLabel(int label){
		List<EvaluationEntry> tmp = new ArrayList<EvaluationEntry>();
		for(EvaluationEntry entry : entries)
			if(entry.getLabel() == label)
				tmp.add(entry);
		
		return tmp;
	}
	
	/**
	 * Uses an exact == comparison, so a NaN result never matches and values that are only close do
	 * not count.
	 */
	public List<EvaluationEntry> getEntries(double result){
		List<EvaluationEntry> tmp = new ArrayList<EvaluationEntry>();
		for(EvaluationEntry entry : entries)
			if(entry.getResult() == result)
				tmp.add(entry);
		
		return tmp;
	}
	
	/**
	 * Returns the stored list itself, not a copy; adding to it changes this result.
	 */
	public List<EvaluationEntry> getEntries(){		
		return entries;
	}
	
	/**
	 * Writes one line per entry, each ended by a newline.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder();
		for(EvaluationEntry entry : entries)
			builder.append(entry.toString()).append("\n");
		
		return builder.toString();
	}
	
	
}
