package belnefen.classifier;

/**
 * 
 * An instance used in building the ECCLs.
 *
 */
public class SimpleMultilabelInstance {
	
	/**
	 * the values array
	 */
	private final double[] values; 
	
	/**
	 * the number of attributes
	 */
	private int numAttributes;
	
	/**
	 * the number of labels
	 */
	private int numLabels;
	
	/**
	 * the average of all attributes
	 */
	private double avg;

	/**
	 * Constructor
	 * @param attributes
	 * @param labels
	 */
	public SimpleMultilabelInstance	( double[] attributes, double[] labels ) {
		// Attributes and labels share one array, with attributes first; label i is at
		// numAttributes+i.
		this.numAttributes	= attributes.length;
		this.numLabels		= labels.length;
					
		this.values		= new double[attributes.length+labels.length];
		avg				= 0;
		
		for ( int index = 0; index < attributes.length; index++ ) {
			this.values[index] = attributes[index];
			avg += attributes[index];
		}
		// The average is computed only here, so setValue and labelsToAttributes do not update it.
		// With no attributes it is 0/0, which is NaN.
		avg	/= attributes.length;
		
		for ( int index = 0; index < labels.length; index++ )
			this.values[index+attributes.length] = labels[index];
	}
	
	/**
	 * 
	 * @param values
	 * @param labels
	 */
	public SimpleMultilabelInstance	( double[] values, int labels ) {
		// The last labels entries are the labels. The input array is copied.
		this.numAttributes	= values.length - labels;
		this.numLabels		= labels;
		
		this.values	= new double[values.length];
		avg			= 0;
		
		for ( int index = 0; index < values.length; index++ ) {
			this.values[index] = values[index];
			
			if ( index < values.length-labels )
				avg += values[index];
		}
		avg	/= values.length-labels;
	}

	/**
	 * @return the number of attributes
	 */
	public int getNumAttributes () { return this.numAttributes; }
	
	/**
	 * @return all attribute values in a new array
	 */
	public double[] getAttributes () {
		double[] attributes = new double[this.numAttributes];
		
		for ( int i = 0; i < this.numAttributes; i++)
			attributes[i] = this.values[i];
		
		return attributes;
	}

	/**
	 * @return the number of values
	 */
	public int getNumValues () { return this.values.length; }
	
	/**
	 * @param index
	 * @return the value at given index
	 */
	public double getValue	( int index ) { return this.values[index]; }
	
	/**
	 * @return all values in a new array
	 */
	public double[] getValues () {
		double[] retValues = new double[this.values.length];
		
		for ( int i = 0; i < this.values.length; i++ )
			retValues[i] = this.values[i];
			
		return retValues;
	}
	
	/**
	 * @param index
	 * @param value
	 */
	public void setValue ( int index, double value ) {
		this.values[index] = value;
	}
	
	/**
	 * @return the average of all attributes
	 */
	public double getAverageValue () {
		return this.avg;
	}
	
	/**
	 * @return the number of labels
	 */
	public int getNumLabels () { return this.numLabels; }
	
	/**
	 * @param index
	 * @return the index'th label
	 */
	public double getLabel ( int index ) { return this.values[this.numAttributes+index]; }
	
	/**
	 * 
	 * @return the label values in a new array
	 */
	public double[] getLabels () {
		double[] labels = new double[this.numLabels];
		
		for ( int i = 0; i < this.numLabels; i++ )
			labels[i] = this.values[this.numAttributes+i];
		
		return labels;
	}
	
	/**
	 * @param index
	 * @param value
	 */
	public void setLabel ( int index, double value ) { this.values[this.numAttributes+index] = value; }
	
	/**
	 * @param label
	 * @return 1 if the label has the value 1, -1 if it has the value 0, otherwise 0
	 */
	public int sign ( int label ) {
		// Exact comparison: 1.0 gives 1, 0.0 gives -1, and any other value such as NaN gives 0.
		if ( getLabel( label ) == 1 )
			return 1;
		else
			if ( getLabel( label ) == 0 )
				return -1;
			else
				return 0;
	}
	
	/**
	 * moves labels to attributes
	 * @param labels
	 */
	public void labelsToAttributes ( int labels ) {
		// Only the attribute/label boundary moves; values and the average stay as they are. With 5
		// attributes and 3 labels, labelsToAttributes(1) turns label 0 into attribute 5, and
		// getLabel(0) then reads index 6.
		this.numLabels		-= labels;
		this.numAttributes	+= labels;
	}

}
