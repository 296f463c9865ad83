package belnefen.classifier;

import belnefen.misc.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Defines an ensemble of classifier chains.
 *
 */
public class EnsembleOfClassifierChains {
	
	/**
	 * the number of values
	 */
	private final int numValues;
	
	/**
	 * the number of attributes
	 */
	private final int numAttributes;
	
	/**
	 * the number of labels
	 */
	private final int numLabels;
	
	/**
	 * the maximum level at which a node can be splittet
	 */
	private final int maxLevel;
	
	/**
	 * the tree size as given by the maximum level
	 */
	private final int treeSize;
	
	/**
	 * the forest size - i.e. the number of trees in a forest
	 */
	private final int forestSize;
	
	/**
	 * the number of forests in a chain
	 */
	private final int chainSize;
	
	/**
	 * the number of chains in the ensemble
	 */
	private final int ensembleSize;
	
	/**
	 * the total size of all nodes combined
	 */
	private final int totalSize;
	
	/**
	 * the size of the instance subset defined by the ensemble
	 */
	private final int ensembleSubSetSize;
	
	/**
	 * the size of the instance subset defined by the forest
	 */
	private final int forestSubSetSize;
	
	/**
	 * the classifier chains
	 */
	private final List<ClassifierChain> chains;
	
	/**
	 * Constructor
	 * @param numValues
	 * @param numLabels
	 * @param maxLevel
	 * @param forestSize
	 * @param ensembleSize
	 * @param ensembleSubSetSize
	 * @param forestSubSetSize
	 */
	public EnsembleOfClassifierChains ( int numValues, int numLabels, int maxLevel, int forestSize, int ensembleSize, int ensembleSubSetSize, int forestSubSetSize ) {

		this.numValues			= numValues;
		// numValues counts attributes and labels together.
		this.numAttributes		= this.numValues-numLabels;
		this.numLabels			= numLabels;
		this.maxLevel			= maxLevel;
		this.forestSize			= forestSize;
		// A chain has one forest per label.
		this.chainSize			= this.numLabels;
		this.ensembleSize		= ensembleSize;
		// E.g. maxLevel 2 gives 7 nodes per tree.
		this.treeSize			= (int)Math.pow( 2, this.maxLevel+1 )-1;
		// E.g. 7 nodes, 10 trees, 3 labels and 5 chains give 1050.
		this.totalSize			= this.treeSize*this.forestSize*this.chainSize*this.ensembleSize;		// number of all nodes
		this.ensembleSubSetSize	= ensembleSubSetSize;
		this.forestSubSetSize	= forestSubSetSize;
		this.chains				= new ArrayList<ClassifierChain>();
		
		// create a list of chains with random label order
		for ( int ensemble = 0; ensemble < ensembleSize; ensemble++ ) {
			// Labels are drawn without replacement, so each chain gets a permutation in which
			// every label appears once.
			int[] randomLabelOrder = new int[numLabels];
			
			List<Integer> labels = new ArrayList<Integer>();
			for ( int label = 0; label < numLabels; label++ )
				labels.add( label );
			
			for ( int label = 0; label < randomLabelOrder.length; label++ )
				randomLabelOrder[label] = labels.remove( Util.randomIndex( labels ) );
			
			this.chains.add( new ClassifierChain( numValues, randomLabelOrder, maxLevel, forestSize) );
		}
	}

	/**
	 * @param maxIndex
	 * @return random subsets of instance indices
	 */
	public List<List<Integer>> partitionInstanceIndices ( int maxIndex ) {
		// Returns ensembleSize*chainSize*forestSize lists, one per tree, ordered by chain, then
		// forest, then tree. Example: 2 chains with 3 labels and 4 trees give 24 lists.
		List<List<Integer>> instances	= new ArrayList<List<Integer>>( this.ensembleSize );
		
		for ( int ensemble = 0; ensemble < ensembleSize(); ensemble++ ) {
			List<Integer> ensembleIndices = new ArrayList<Integer>( this.ensembleSubSetSize );
			
			for ( int i = 0; i < this.ensembleSubSetSize; i++ )
				ensembleIndices.add( Util.randomInt( maxIndex, ensembleIndices ) );

			for ( int chain = 0; chain < chainSize(); chain++ ) {
				
				for ( int tree = 0; tree < forestSize(); tree++ ) {
					// Each tree works on its own copy, so the shared ensemble subset stays whole
					// for the next tree.
					List<Integer> treeInstances = new ArrayList<Integer>( ensembleIndices );
					// Indices are removed until fewer than forestSubSetSize remain. From 100
					// indices with forestSubSetSize 60, a tree keeps 59; a subset already smaller
					// is kept whole.
					while ( treeInstances.size() >= this.forestSubSetSize )
						treeInstances.remove( Util.randomIndex( treeInstances ) );

					instances.add( treeInstances );
				}
			}
		}
		
		return instances;
	}
	
	/**
	 * @return the list of chains
	 */
	public List<ClassifierChain> getChains () {
		return this.chains;
	}
	
	/**
	 * @return the numValues
	 */
	public int getNumValues() { return this.numValues; }
	
	/**
	 * @return the numAttributes
	 */
	public int getNumAttributes() { return this.numAttributes; }
	
	/**
	 * @return the numLabels
	 */
	public int getNumLabels() { return this.numLabels; }
	
	/**
	 * @return the size of the instance subset defined by the ensemble
	 */
	public int getEnsembleSubSetSize() {
		return this.ensembleSubSetSize;
	}
	
	/**
	 * @return the size of the instance subset defined by the forest
	 */
	public int getForestSubSetSize() {
		return this.forestSubSetSize;
	}
	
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
	 * @return the ensembleSize
	 */
	public int ensembleSize			() { return this.ensembleSize; }
	
	/**
	 * @return the totalSize
	 */
	public int totalSize			() { return this.totalSize; }
	
	/**
	 * @return the size
	 */
	public int size					() {
		return this.forestSize * this.treeSize * this.chainSize * this.ensembleSize;
	}
	
}
