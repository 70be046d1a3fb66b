package waba.util;

import waba.sys.Time;

/*	Portable random number generator based on Numerical
	Recipes: The Art of Scientific Computing in C.
	 <p>
	Naturally requires a seed to produce predictable results.  This can be passed
	in, or else the Random will derive it from the system time.  If no seed is
	passed in, Random objects created in quick succession may get the same seed.
	Therefore, if you instantiate multiple, fast Random objects, you should pass
	in a seed of your own.
*/

public class Random
{
	/**
	 * These are Park-Miller constants with IQ = IM / IA and IR = IM % IA (16807 * 127773 + 2836 =
	 * 2147483647), which Schrage's method below relies on.
	 */
	public static final int IM = 2147483647;
	public static final int IA = 16807;
	public static final int IQ = 127773;
	public static final int IR = 2836;
	public static final int ZERO_SEED_REPLACEMENT = 234123;

	private int seed;

	public Random(int seed)
	{
		// Clears the sign bit so the state is non-negative. Zero is replaced because a zero state
		// would stay zero forever.
		this.seed = (seed<<1)>>>1;
		if (this.seed == 0) this.seed = ZERO_SEED_REPLACEMENT;
	}

	public Random()
	{
		Time t = new Time();
		// Seeds from the time of day, so objects built in the same millisecond share a sequence.
		seed = t.hour*60*60 + t.minute*60 + t.second + (t.millis * 100);
	}

	/**
	 * Advances the seed and returns its upper bitsNeeded bits.
	 */
	protected int next(int bitsNeeded)
	{
		// Schrage's method computes IA * seed mod IM without 32-bit overflow. A negative
		// intermediate is folded back by adding IM.
		seed = IA * (seed % IQ) - IR * (seed / IQ);

		if (seed < 0) seed += IM;
		// The state fits in 31 bits, so shifting by 31 - bitsNeeded keeps its top bitsNeeded bits.
		// next(24) is in 0..16777215.
		return (seed >> (31-bitsNeeded));
	}

	/**
	 * Get the next float value.  Values are uniformally distributed
	 * in the range [0..1)
	 *
	 */
	public float nextFloat()
	{
		int v = next(24);
		// Dividing by 2^24 maps 0..16777215 onto [0, 1).
		return (float)v / (float)(1<<24);
	}

	/**
	 * Get the next double value.  Values are uniformally distributed
	 * in the range [0..1)
	 *
	 */
	public double nextDouble()
	{
		double v = next(24);
		return v / (double)(1<<24);
	}
	
	public int getRandom(int max) {
		return nextInt(max);
	}
	
	/**
	 * Get the next integer value.  Values are uniformally distributed
	 * in the range [0..<maxValue)
	 *
	 */
	public int nextInt(int maxValue)
	{
		// A non-positive bound returns -1 instead of throwing.
		if (maxValue <= 0) return -1;

		while (true)
		{
			// Rejects draws whose block low..low + maxValue - 1 overflows int, so every remainder
			// stays equally likely.
			int i = next(31);
			int ret = i % maxValue;
			int low = (i - ret);
			int high = low + (maxValue - 1);
			if (high >= 0) return ret;
		}
	}
	
	public char rand(char first, char last) {
		return (char)rand((int)first, (int)last);
	}
	
	public int rand(int first, int last) {
		int b, min, max;
		
		// Bounds may arrive in either order. Equal bounds widen max by one.
		if (first > last) {
			min = last;
			max = first;
		} else {
			if (first == last) {last++;}
			min = first;
			max = last;
		}
		// nextInt excludes max, so results fall in min..max-1. rand(3, 7) yields 3 to 6, and
		// rand(5, 5) yields 5.
		b = (max > 0) ? nextInt(max) : min + nextInt(max - min);
		// retry until the value lies between min and max
		while ((b < min) || (b > max)) { 
				b = (max > 0) ? nextInt(max) : min + nextInt(max - min);
		}
		return b;
	}
}
