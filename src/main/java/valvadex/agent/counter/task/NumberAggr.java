package valvadex.agent.counter.task;

import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.Value;

/**
 * A sum that stays a long until a float is added.
 */
public class NumberAggr {
	/**
	 * The long and float sums are kept apart so that a long total stays exact until a float is
	 * added.
	 */
	private long longSum;
	private double floatSum;
	private boolean isFloat;

	public void add(long v) {
		longSum += v;
	}

	public void add(float v) {
		floatSum += v;
		isFloat = true;
	}

	public Value asValue() {
		// Both sums are added as double and then narrowed to float, so add(3) with add(0.5f) gives
		// 3.5.
		return isFloat ? new FloatValue((float) (longSum + floatSum)) : new LongValue(longSum);
	}
}
