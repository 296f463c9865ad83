package belnefen.classifier;

/**
 * 
 * This class defines a random tree in more detail.
 *
 */
public class RTree {
	
	/**
	 * the maximum level at which a node is splittable
	 */
	private final int maxLevel;
	
	/**
	 * the overall size of all nodes combined
	 */
	private final int size;
	
	/**
	 * the corresponding label
	 */
	private final int label;
	
	/**
	 * the subset of labels that are not used in building the tree
	 */
	private final int[] excludeValues;
	
	/**
	 * Constructor
	 * @param numValues
	 * @param maxLevel
	 * @param label
	 * @param excludeLabelIndices
	 */
	public RTree (	int numValues, int maxLevel, int label, int[] excludeLabelIndices ) {
		this.maxLevel		= maxLevel;
		this.label			= label;

		// The copy keeps later changes to the caller's array out of the tree. The getter hands out
		// this copy itself.
		this.excludeValues	= new int[excludeLabelIndices.length];
		for ( int i = 0; i < this.excludeValues.length; i++ )
			this.excludeValues[i] = excludeLabelIndices[i];
		
		// 2^{maxLevel+1}-1 complete binary tree
		this.size =	(int)Math.pow( 2, this.maxLevel+1)-1;
	}

	/**
	 * @return this.label
	 */
	public int getLabel			() { return this.label; }
	
	/**
	 * @return the excludeValues
	 */
	public int[] getExcludedValues ()
	{
		return this.excludeValues;
	}

	/**
	 * @return this.maxLevel
	 */
	public int getMaxLevel		() { return this.maxLevel; }
	
	/**
	 * @return this.size
	 */
	public int totalSize		() { return this.size; }
	
	/**
	 * @return this.size
	 */
	public int size				() { return this.size; }
	
}
