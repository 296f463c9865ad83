package belnefen.classifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class defines a random forest. All trees within the forest are trained
 * for the same label.
 *
 */
public class RForest {
	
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
	 * all nodes combined
	 */
	private final int totalSize;
	
	/**
	 * the corresponding label
	 */
	private final int label;
	
	/**
	 * the excluded labels of the forest
	 */
	private final int[] excludeLabels;
	
	/**
	 * the random forest
	 */
	private final List<RTree> forest;
	
	/**
	 * Constructor
	 * @param numValues
	 * @param maxLevel
	 * @param label
	 * @param excludeLabelIndices
	 * @param forestSize
	 */
	public RForest ( int numValues, int maxLevel, int label, int[] excludeLabelIndices, int forestSize ) {
		// All trees share this label and exclusion list. The forest keeps the array as passed,
		// while each tree copies it.
		this.maxLevel		= maxLevel;
		this.label			= label;
		this.excludeLabels	= excludeLabelIndices;
		this.forestSize		= forestSize;
		this.forest			= new ArrayList<RTree>();
		// Same node count as each tree, e.g. maxLevel 3 gives 15.
		this.treeSize		= (int)Math.pow( 2, this.maxLevel+1)-1;
		// E.g. 20 trees of 15 nodes give 300.
		this.totalSize		= this.treeSize*this.forestSize;
		
		// initialize the trees
		for ( int index = 0; index < this.forestSize; index++ ) {
			RTree tree = new RTree( numValues, maxLevel, label, excludeLabelIndices );
			this.forest.add( tree );
		}
	}

	/**
	 * @return all trees
	 */
	public List<RTree> getTrees () { return this.forest; }

	/**
	 * @return this.maxLevel
	 */
	public int getMaxLevel		() { return this.maxLevel; }
	
	/**
	 * @return this.treeSize
	 */
	public int treeSize			() { return this.treeSize; }
	
	/**
	 * @return this.forestSize
	 */
	public int forestSize		() { return this.forestSize; }
	
	/**
	 * @return this.totalSize
	 */
	public int totalSize		() { return this.totalSize; }
	
	/**
	 * @return this.forestSize*this.treeSize
	 */
	public int size				() { return this.forestSize*this.treeSize; }
	
	/**
	 * @return this.label
	 */
	public int getLabel			() { return this.label; }
	
	/**
	 * @return the excludeLabels
	 */
	public int[] getExcludedLabels ()
	{
		return this.excludeLabels;
	}
	
}
