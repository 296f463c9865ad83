package belnefen.classifier;

import belnefen.misc.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mulan.data.MultiLabelInstances;

import weka.core.Instance;
import weka.core.Instances;

/**
 * 
 * Defines a data set used for training and evaluation purposes. A list of all
 * instances is built.
 *
 */
public class ECCData {
		
	/**
	 * the number of attributes
	 */
	private int numAttributes;
	
	/**
	 * the number of labels
	 */
	private int numLabels;
	
	/**
	 * the list of instances
	 */
	private final List<SimpleMultilabelInstance> instances;
	
	/**
	 * the indices of all instances
	 */
	private final List<Integer> allInstanceIndices;
	
	/**
	 * combine different ECCLs to one
	 * @param data
	 */
	public ECCData ( ECCData ...data ) {
		// Dimensions come from the first argument, so at least one is needed. The assert runs only
		// with assertions enabled.
		this.numAttributes	= data[0].getNumAttributes();
		this.numLabels		= data[0].getNumLabels();
		this.instances		= new ArrayList<SimpleMultilabelInstance>( data[0].size()*data.length );
		this.allInstanceIndices	= new ArrayList<Integer>();
		
		int index = 0;
		
		for ( ECCData singleData : data ) {
			assert singleData.getNumAttributes() == this.numAttributes && singleData.getNumLabels() == this.numLabels;
			
			for ( SimpleMultilabelInstance instance : singleData.getInstances() ) {
				// Values are copied into new instances, and indices are renumbered 0, 1, 2, ...
				// across all inputs in argument order.
				this.instances.add( new SimpleMultilabelInstance( instance.getValues(), numLabels ) );
				this.allInstanceIndices.add( index );
				index++;
			}
		}
	}
	
	/**
	 * combine different ECCLs to one
	 * @param data
	 */
	public ECCData ( Collection<ECCData> data ) {
		// The capacity counts data sets, not instances, and only presizes the list.
		this.instances		= new ArrayList<SimpleMultilabelInstance>( data.size() );
		this.allInstanceIndices	= new ArrayList<Integer>();
		
		int index = 0;
		
		// An empty collection leaves the attribute and label counts at 0.
		boolean firstInstance = true;
		
		for ( ECCData singleData : data ) {
			if ( firstInstance ) {
				this.numAttributes	= singleData.getNumAttributes();
				this.numLabels		= singleData.getNumLabels();
				firstInstance		= false;
			} else
				assert singleData.getNumAttributes() == this.numAttributes && singleData.getNumLabels() == this.numLabels;
			
			for ( SimpleMultilabelInstance instance : singleData.getInstances() ) {
				this.instances.add( new SimpleMultilabelInstance( instance.getValues(), numLabels ) );
				this.allInstanceIndices.add( index );
				index++;
			}
		}
	}

	/**
	 * Import data from weka instance
	 * @param mli
	 */
	public ECCData ( MultiLabelInstances mli ) {
		// Feature columns must come first, followed by the label columns. With 5 features and 3
		// labels the labels are read from columns 5, 6 and 7.
		Instances data = mli.getDataSet();
		this.numAttributes		= mli.getFeatureAttributes().size();
		this.numLabels			= mli.getNumLabels();
		this.instances			= new ArrayList<SimpleMultilabelInstance>();
		this.allInstanceIndices	= new ArrayList<Integer>();
		
		int index = 0;
		
		for ( Instance instance : data ) {			
			double[] attributes 	= new double[this.numAttributes];
			double[] labels			= new double[this.numLabels];
			
			for ( int attribute = 0; attribute < this.numAttributes; attribute++ )
				attributes[attribute] = instance.value( attribute );
			
			for ( int label = this.numAttributes; label < this.numAttributes+this.numLabels; label++ )
				labels[label-this.numAttributes] = instance.value( label );
			
			this.instances.add( new SimpleMultilabelInstance( attributes, labels ) );
			this.allInstanceIndices.add( index );
			index++;
		}
	}

	/**
	 * Import data from array
	 * @param allValues
	 * @param allLabels
	 */
	public ECCData ( double[][] allValues, double[][] allLabels ) {
		// The assert runs only with assertions enabled. Empty arrays leave both counts at 0.
		assert allValues.length == allLabels.length;
		
		this.instances	= new ArrayList<SimpleMultilabelInstance>();
		this.allInstanceIndices	= new ArrayList<Integer>();
		
		// take the dimensions from the first instance
		if ( allValues.length > 0 && allLabels.length > 0 ) {
			// Only the first row's widths are used; later rows keep their own lengths.
			this.numAttributes	= allValues[0].length;
			this.numLabels		= allLabels[0].length;
		}
		
		for ( int index = 0; index < allValues.length; index++ ) {
			double [] values = allValues[index];
			double [] labels = allLabels[index];
			
			this.instances.add( new SimpleMultilabelInstance( values, labels ) );
			this.allInstanceIndices.add( index );
		}
	}

	/**
	 * Import data from array
	 * @param allValues
	 * @param allLabels
	 * @param numInstances
	 */
	public ECCData ( double[] allValues, double[] allLabels, int numInstances ) {
		// Both arrays are flat and row-major. With numInstances 3 and 12 values there are 4
		// attributes, and instance 2 reads values 8..11. Integer division drops any trailing
		// entries, and numInstances 0 throws ArithmeticException.
		this.numAttributes	= allValues.length / numInstances;
		this.numLabels		= allLabels.length / numInstances;
		this.allInstanceIndices	= new ArrayList<Integer>();
		this.instances		= new ArrayList<SimpleMultilabelInstance>();
		
		for ( int instance = 0; instance < numInstances; instance++ ) {			
			double[] values 	= new double[this.numAttributes];
			double[] labels		= new double[this.numLabels];
			
			for ( int index = 0; index < this.numAttributes; index++ )
				values[index] = allValues[instance*this.numAttributes+index];
			
			for ( int index = 0; index < this.numLabels; index++ )
				labels[index] = allLabels[instance*this.numLabels+index];

			this.instances.add( new SimpleMultilabelInstance( values, labels ) );
			this.allInstanceIndices.add( instance );
		}
		
	}

	/**
	 * Manual construction of ECCData
	 * @param numAttributes
	 * @param numLabels
	 */
	public ECCData ( int numAttributes, int numLabels ) {
		this.numAttributes	= numAttributes;
		this.numLabels		= numLabels;
		this.instances		= new ArrayList<SimpleMultilabelInstance>();
		this.allInstanceIndices	= new ArrayList<Integer>();
	}
	
	/**
	 * Manual construction of ECCData
	 * @param numAttributes
	 * @param numLabels
	 * @param capacity
	 */
	public ECCData ( int numAttributes, int numLabels, int capacity ) {
		this.numAttributes	= numAttributes;
		this.numLabels		= numLabels;
		this.instances		= new ArrayList<SimpleMultilabelInstance>( capacity );
		this.allInstanceIndices	= new ArrayList<Integer>();
	}

	/**
	 * Manual construction of ECCData
	 * @param instances
	 */
	public ECCData ( List<SimpleMultilabelInstance> instances ) {
		// The list must not be empty. It is kept as given, so changes to it show up here too.
		this.numAttributes		= instances.get(0).getNumAttributes();
		this.numLabels			= instances.get(0).getNumLabels();
		this.instances			= instances;
		this.allInstanceIndices	= new ArrayList<Integer>();
		
		for ( int index = 0; index < this.instances.size(); index++ )
			this.allInstanceIndices.add( index );
	}

	/**
	 * @return a copy of the data
	 */
	public ECCData copy () {
		// Deep copy. add rebuilds the index list, and the label count is kept so the
		// attribute/label split is the same.
		ECCData copy = new ECCData( this.numAttributes, this.numLabels );
		
		for ( SimpleMultilabelInstance instance : this.instances ) {
			double[] new_values = new double[instance.getNumValues()];
			
			for ( int v = 0; v < new_values.length; v++ )
				new_values[v] = instance.getValue( v );
			
			copy.add( new SimpleMultilabelInstance( new_values, this.numLabels ) );
		}

		return copy;
	}

	/**
	 * divide into k equal sub-list
	 * @param k
	 * @return the list of instances
	 */
	public List<ECCData> divide ( int k ) {
		// Parts hold consecutive instances and share the instance objects with this set. If size()
		// is not a multiple of k, the rest is left out: 10 instances with k 3 give three parts of
		// 3. k 0 throws ArithmeticException.
		assert this.size() % k == 0;
		
		List<ECCData> list		= new ArrayList<ECCData>();
		int list_size			= this.size()/k;
		
		for ( int listCounter = 0; listCounter < k; listCounter++ ) {
			ECCData tmp = new ECCData( this.numAttributes, this.numLabels );
			
			for ( int elementCounter = 0; elementCounter < list_size; elementCounter++ )
				tmp.add( get( listCounter*list_size+elementCounter ) );
			
			list.add( tmp );
		}
		return list;
	}
	
	/**
	 * split into sub-lists of the given size
	 * @param size
	 * @return the list of instances
	 */
	public List<ECCData> split ( int size ) {
		// Consecutive chunks of copied instances; the last may be shorter, e.g. 10 instances with
		// size 4 give 4, 4 and 2. size must be positive for the loop to end.
		List<ECCData> list	= new ArrayList<ECCData>();
		int remaining		= this.size();
		int index			= 0;
		ECCData temp;
		
		while ( remaining > 0 ) {
			temp = new ECCData( this.numAttributes, this.numLabels );
			
			for ( int i = 0; i < size && index < this.size(); i++ ) {
				SimpleMultilabelInstance instance = get( index );
				temp.add( new SimpleMultilabelInstance( instance.getAttributes(), instance.getLabels() ) );
				index++;
			}
			
			list.add( temp );
			remaining -= temp.size();
		}
		
		return list;
	}
	
	/**
	 * @return a randomly chosen SimpleMultilabelInstance
	 */
	public SimpleMultilabelInstance getRandomInstance () {
		return	Util.randomElement( this.instances );
	}

	/**
	 * @return a SimpleMultilabelInstance randomly chosen from the given indices
	 */
	public SimpleMultilabelInstance getRandomInstance ( List<Integer> onlyFrom ) {
		// onlyFrom holds positions in the instance list.
		return this.instances.get( Util.randomElement( onlyFrom ) );
	}
	
	/**
	 * @return a new data set of given size with randomly chosen instances
	 */
	public ECCData getRandomizedSet ( int size ) {
		// A non-positive size returns this set itself, not a copy.
		if ( size <= 0 )
			return this;
		
		// The chosen instances are shared with this set, not copied.
		List<SimpleMultilabelInstance> smi = new ArrayList<SimpleMultilabelInstance>();
		
		for ( int tmp = 0; tmp < size; tmp++ )
			smi.add( Util.randomElement( this.instances ) );
			
		// Throws if size is positive but this set is empty, because the constructor reads the
		// first instance.
		return new ECCData( smi );
	}
	
	/**
	 * @param instance
	 * @return true if the instance was added
	 */
	public boolean add ( SimpleMultilabelInstance instance ) {
		// The index is recorded before adding, so it equals the new instance's position.
		this.allInstanceIndices.add( this.instances.size() );
		return this.instances.add( instance );
	}

	/**
	 * @param index
	 * @return SimpleMultilabelInstance for given index
	 */
	public SimpleMultilabelInstance get	( int index ) {
		return this.instances.get( index );
	}

	/**
	 * @return all indices as List<Integer>
	 */
	public List<Integer> allInstanceIndices () {
		// Returns the live list.
		return this.allInstanceIndices;
	}

	/**
	 * @param index
	 * @return removes an instance at given index
	 */
	public SimpleMultilabelInstance remove ( int index ) {
		// The indices are positions, so the last one goes and the rest still match the list.
		this.allInstanceIndices.remove( this.allInstanceIndices.size() - 1 );
		return this.instances.remove( index );
	}
	
	/**
	 * @return number of instances
	 */
	public int size () {
		return this.instances.size();
	}

	/**
	 * @return number of attributes
	 */
	public int getNumAttributes () {
		return this.numAttributes;
	}

	/**
	 * @return number of labels
	 */
	public int getNumLabels () {
		return this.numLabels;
	}

	/**
	 * @return the sum of attributes and labels
	 */
	public int getNumValues () {
		return this.numAttributes+this.numLabels;
	}
	
	/**
	 * @return the whole data structure
	 */
	public List<SimpleMultilabelInstance> getInstances () {
		return this.instances;
	}
	
}
