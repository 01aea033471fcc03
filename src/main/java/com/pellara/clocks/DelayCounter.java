/*
 * Keeps the last size integers in a ring and averages them with integer division.
 */
package com.pellara.clocks;

public class DelayCounter {
	private final int[] array;
	private int index;
	private boolean filled = false;

	public DelayCounter( int size ) {
		array = new int[size];
		index = 0;
	}

	public void add( int number ) {
		// With size 3, adding 5, 7, 9 averages 7; adding 11 overwrites 5 and gives 9.
		index %= array.length;
		array[index] = number;
		index++;
		if( !filled && index == array.length ) {
			filled = true;
		}
	}

	public int getAverage() {
		int sum = 0;
		for( int number : array ) {
			sum += number;
		}
		return filled ? sum / array.length : sum / index;
	}
}
