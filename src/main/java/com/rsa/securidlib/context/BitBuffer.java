package com.rsa.securidlib.context;

/**
 * Represents a fixed-size bit buffer for manipulating bit arrays.
 * Provides functionality to pack bits into byte arrays with offset and size parameters.
 * Supports string representation.
 */
public final class BitBuffer {

	// ============================================================================
	// Instance Variables
	// ============================================================================

	/** Size of the bit buffer in bits */
	private int size;

	/** Array of boolean values representing bits */
	public boolean bitValues[];

	/** Flag that is always false */
	private boolean flag;

	// ============================================================================
	// Constructors
	// ============================================================================

	/**
	 * Creates a new BitBuffer with default size of 128 bits.
	 * Initializes all bits to zero.
	 */
	public BitBuffer(){
		this.flag = false;
		this.size = 8 * 16;
		this.bitValues = new boolean[this.size];
		clear();
	}

	/**
	 * Creates a new BitBuffer with specified size.
	 * Initializes all bits to zero.
	 * 
	 * @param size the size of the buffer in bits
	 */
	public BitBuffer(int size){
		this.flag = false;	
		this.size = size;
		this.bitValues = new boolean[size];
		clear();
	}

	// ============================================================================
	// Private Methods
	// ============================================================================

	/**
	 * Clears all bits in the buffer by setting them to false.
	 */
	private void clear(){
		for (int i = 0; i < size; i++){
			bitValues[i] = false;
		}
	}

	// ============================================================================
	// Public Methods
	// ============================================================================

	/**
	 * Packs bits from the buffer into a byte array.
	 * Starts at the specified offset and packs the specified number of bits.
	 * Bits are packed from MSB to LSB into bytes.
	 * 
	 * @param offset starting bit position in the buffer
	 * @param bits number of bits to pack
	 * @return byte array containing the packed bits
	 */
	public final byte[] packBits(int offset, int bits){

		// Rounds up to whole bytes: 12 bits give 2 bytes. A negative count throws
		// NegativeArraySizeException.
		byte packed[] = new byte[bits / 8 + (bits % 8 > 0 ? 1 : 0)];

		int bit = 0;
		int mask = 128;
		int i = offset;

		// Stops at the end of the buffer, so any requested bits past size stay zero in the output.
		// offset must not be negative.
		while (bits > 0 && i < this.size){
			if (mask == 0){
				mask = 128;
				++bit;
			}

			if (bitValues[i++]){
				// The compound assignment narrows to byte, so adding 128 gives 0x80. Each bit
				// position is added once to a zero byte, so no carries occur. For example, bits
				// 1,0,1 pack to 0xA0.
				packed[bit] += mask;
			}

			mask /= 2;
			--bits;
		}

		return packed;
	}

	/**
	 * Returns a string representation of the bit buffer.
	 * Shows each bit as 0 or 1, with spaces between groups of 4 bits.
	 * 
	 * @return string representation of the buffer
	 */
	@Override
	public final String toString(){

		// Example: size 8 holding 00001111 gives "8:  0000 1111", with two spaces because a group
		// space is also added before bit 0.
		String l = this.size + ": ";
		for (int i = 0; i < this.size; i++){
			if (i % 4 == 0){
				l = l + " ";
			}
			l = l + (bitValues[i] ? "1" : "0");
		}

		return l;
	} 
}
