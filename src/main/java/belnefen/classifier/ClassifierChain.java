package belnefen.classifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class defines a chain of random forests. Each random forest is trained with
 * respect to the preceding and following labels.
 * 
 *
 */
public class ClassifierChain {
	
	/**
	 * the maximum level at which a node is splittable
	 */
	private final int maxLevel;
	
	/**
	 * the tree size as given by the maximum level
	 */
	private final int treeSize;
	
	/**
	 * the forest size
	 */
	private final int forestSize;
	
	/**
	 * the number of forests in the chain
	 */
	private final int chainSize;
	
	/**
	 * all nodes combined
	 */
	private final int totalSize;
	
	/**
	 * the random forests
	 */
	private final List<RForest> forests;
	
	/**
	 * the label order
	 */
	private final int[] orderedLabels;
	
	/**
	 * Constructor
	 * @param numValues
	 * @param orderedLabels
	 * @param maxLevel
	 * @param forestSize
	 */
	public ClassifierChain ( int numValues, int[] orderedLabels, int maxLevel, int forestSize ) {
		// Each forest of the chain predicts one label, taken in the order given; orderedLabels is
		// kept, not copied.
		this.maxLevel 	= maxLevel;
		this.forestSize	= forestSize;
		this.chainSize	= orderedLabels.length;
		this.orderedLabels = orderedLabels;
		this.forests	= new ArrayList<RForest>();

		// initialize the forests in the given order
		List<Integer> excludeLabels = new ArrayList<>();
		for ( int exclude : this.orderedLabels )
			excludeLabels.add( exclude );

		for ( int label = 0; label < this.orderedLabels.length; label++ ) {
			
			// Each forest gets its own array, so later removals from the list do not reach forests
			// already built.
			int []exclusions = new int[excludeLabels.size()];
			for ( int i = 0; i < exclusions.length; i++ )
				exclusions[i]	= excludeLabels.get( i );
			
			RForest forest	= new RForest( numValues, maxLevel, orderedLabels[label], exclusions, forestSize );
			this.forests.add(forest);
			
			// Boxing makes this remove the label value, not the element at that position. Forest k
			// therefore excludes the labels at positions k..n-1, its own label included. For order
			// {2,0,1} the exclusions are {2,0,1}, {0,1}, {1}.
			excludeLabels.remove( new Integer(orderedLabels[label]) );
		}

		// Node count of a complete binary tree, e.g. maxLevel 3 gives 2^4-1 = 15.
		this.treeSize	= (int)Math.pow( 2, this.maxLevel+1)-1;
		// E.g. 10 trees of 15 nodes over 4 labels gives 600.
		this.totalSize	= this.forestSize*this.treeSize*this.chainSize;
	}
	
	/**
	 * 
	 * @param numValues
	 * @param numLables
	 * @param maxLevel
	 * @param forestSize
	 */
	public ClassifierChain ( int numValues, int numLables, int maxLevel, int forestSize ) {
		// Labels are chained in index order 0..numLables-1.
		this( numValues, standardLabelOrder( numLables ), maxLevel, forestSize );
	}
	
	/**
	 * @return the forests in the chain
	 */
	public List<RForest> getForests	() { return this.forests; }
	
	/**
	 * @return the label order
	 */
	public int[] getLabelOrder		() { return this.orderedLabels; }
	
	/**
	 * @return the maxLevel of all trees
	 */
	public int getMaxLevel			() { return this.maxLevel; }
	
	/**
	 * @return the treeSize
	 */
	public int treeSize				() { return this.treeSize; }
	
	/**
	 * @return the forestSize
	 */
	public int forestSize			() { return this.forestSize; }
	
	/**
	 * @return the chainSize
	 */
	public int chainSize			() { return this.chainSize; }
	
	/**
	 * @return the totalSize
	 */
	public int totalSize			() { return this.totalSize; }
	
	/**
	 * @return the size
	 */
	public int size					() {
		// Same product as totalSize, computed again on each call.
		return this.forestSize * this.treeSize * this.chainSize;
	}
	
	
	/**
	 * @param numLabels
	 * @return a standard label order
	 */
	private static int[] standardLabelOrder ( int numLabels ) {
		int[] labels = new int[numLabels];
		
		for ( int label = 0; label < labels.length; label++ )
			labels[label] = label;
		
		return labels;
	}

}
