package belnefen.misc;

import belnefen.classifier.ECCData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * This class is a collection of static methods that the program uses, like
 * {@code randomElement(list)} which
 * return a random element of a list.
 */
public class Util {
	
	/** Random number generator that is used by all functions. */
	public static final Random RANDOM = new Random();
	
	/** Private constructor to prevent instantiation. */
	private Util() {}
	
	
	/**
	 * Generates a {@code int} that's at least {@code min} and less than
	 * {@code max}.
	 * @param min Minimum of generated number
	 * @param max Maximum of generated number
	 * @return Random {@code int} between {@code min} (inclusive) and
	 * {@code max} (exclusive)
	 */
	public static int randomInt(int min, int max) {
		// Draws from [0, max) and redraws anything below min. min must be less than max, or no
		// draw is ever accepted and the loop never ends. max must be positive for nextInt.
		int rnd = RANDOM.nextInt(max);
		while (rnd < min) rnd = RANDOM.nextInt(max);
		return rnd;
	}

	/**
	 * Generates a {@code int} that's less than
	 * {@code bound}.
	 * @param bound Maximum of generated number
	 * @return Random {@code int} between 0 (inclusive) and
	 * {@code bound} (exclusive)
	 */
	public static int randomInt(int bound) {
		return RANDOM.nextInt(bound);
	}

	/**
	 * Generates a {@code int} that is less than {@code bound}, but not
	 * in {@code exclude}.
	 * @param bound Maximum of generated number
	 * @param exclude An array of integers which should not be drawn
	 * @return Random {@code int} between 0 (inclusive) and
	 * {@code bound} (exclusive)
	 */
	public static int randomInt(int bound, int... exclude) {
		int rnd = RANDOM.nextInt(bound);
		boolean contains = true;
		// After a hit the new draw is checked against every excluded value again from the start.
		// If exclude covers all of [0, bound), this never terminates.
		while (contains) {
			contains = false;
			for (int e : exclude) {
				if (e == rnd) {
					contains = true;
					rnd = RANDOM.nextInt(bound);
					break;
				}
			}
		}
		return rnd;
	}

	/**
	 * Generates a {@code int} that is less than {@code bound}, but not
	 * in {@code exclude}.
	 * @param bound Maximum of generated number
	 * @param exclude A collection of integers which should not be drawn
	 * @return Random {@code int} between 0 (inclusive) and
	 * {@code bound} (exclusive)
	 */
	public static int randomInt(int bound, Collection<Integer> exclude) {
		int rnd = RANDOM.nextInt(bound);
		boolean contains = true;
		while (contains) {
			contains = false;
			// Unboxing a null element of exclude throws NullPointerException.
			for (int e : exclude) {
				if (e == rnd) {
					contains = true;
					rnd = RANDOM.nextInt(bound);
					break;
				}
			}
		}
		return rnd;
	}
	
	/**
	 *  Chooses a random index from the collection
	 * @param collection The collection
	 * @return Random index of collection ({@code int})
	 */
	public static int randomIndex(Collection collection) {
		// An empty collection makes nextInt(0) throw IllegalArgumentException.
		return RANDOM.nextInt(collection.size());
	}


	/**
	 *  Chooses a random index from the collection,
	 *  but does not choose any index from exclude.
	 * @param collection The collection
	 * @param exclude An array of integers of indices that should not be drawn
	 * @return Random index of collection ({@code int})
	 */
	public static int randomIndex(Collection collection, int... exclude) {
		return randomInt(collection.size(), exclude);
	}

	/**
	 *  Chooses a random index from the collection,
	 *  but does not choose any index from exclude.
	 * @param collection The collection
	 * @param exclude A collection of integers of indices that should not be drawn
	 * @return Random index of collection ({@code int})
	 */
	public static int randomIndex(Collection collection, Collection<Integer> exclude) {
		return randomInt(collection.size(), exclude);
	}

	/**
	 * Returns a random element from the list.
	 * @param list The list to choose from.
	 * @return The chosen element.
	 */
	public static <E> E randomElement(List<E> list) {
		return list.get(randomIndex(list));
	}

	/**
	 * Returns a random element from the list, but only chooses from elements
	 * that at {@code onlyFrom} positions, i.e.
	 * {@code list.get(onlyFrom[0])}, {@code list.get(onlyFrom[1])}, etc.
	 * @param list The list to choose from
	 * @param onlyFrom Array of indices of list to choose from
	 * @return The chosen element
	 */
	public static <E> E randomElement(List<E> list, int... onlyFrom) {
		// Each position in onlyFrom is equally likely, so an index listed twice is drawn twice as
		// often. An empty onlyFrom makes nextInt(0) throw.
		return list.get(onlyFrom[RANDOM.nextInt(onlyFrom.length)]);
	}

	/**
	 * Returns a random element from the list, but only chooses from elements
	 * that at {@code onlyFrom} positions, i.e.
	 * {@code list.get(onlyFrom.get(0))}, {@code list.get(onlyFrom.get(1))}, etc.
	 * @param list The list to choose from
	 * @param onlyFrom List of indices of list to choose from
	 * @return The chosen element
	 */
	public static <E> E randomElement(List<E> list, List<Integer> onlyFrom) {
		return list.get(onlyFrom.get(RANDOM.nextInt(onlyFrom.size())));
	}

	/**
	 * Returns a subset of {@code size} in the list. The user can allow
	 * duplicates.
	 * @param list The list to choose from
	 * @param size The size of the output list
	 * @param allowDuplicates {@code true} to allow duplicates, {@code false}
	 *                                    to prohibit duplicates
	 * @return A list of size {@code size}
	 */
	public static <E> List<E> randomSubset(List<E> list, int size,
		boolean allowDuplicates) {

		if (allowDuplicates) {
			List<E> newList = new ArrayList<>();
			for (int counter = 0; counter < size; counter++) {
				newList.add(list.get(randomIndex(list)));
			}
			return newList;

		} else {
			// Works on a copy so the caller's list keeps its elements.
			List<E> oldList = new ArrayList<>(list);
			List<E> newList = new ArrayList<>();
			for (int counter = 0; counter < size; counter++) {
				// Removing each pick makes a position unusable twice. Equal values at different
				// positions can still both appear. A size above list.size() empties the copy, and
				// nextInt(0) then throws.
				newList.add(oldList.remove(randomIndex(oldList)));
			}
			return newList;
		}
	}

	/**
	 * Returns the elements of the list at the positions in {@code onlyFrom},
	 * i.e. {@code list.get(onlyFrom[0])}, {@code list.get(onlyFrom[1])}, etc.,
	 * in random order.
	 * @param list The list
	 * @param onlyFrom An array of indices of the list (0 is the first element)
	 * @return The chosen sublist
	 */
	public static <E> List<E> randomSubset(List<E> list, int... onlyFrom) {
		List<Integer> indices = new ArrayList<>();
		for (int i : onlyFrom) {
			indices.add(i);
		}
		List<E> newList = new ArrayList<>();
		for (int i = 0; i<onlyFrom.length; i++) {
			// Removing each drawn index yields a random permutation of onlyFrom. An index repeated
			// in onlyFrom gives a repeated element.
			int index = indices.remove(randomIndex(indices));
			newList.add(list.get(index));
		}
		return newList;
	}

	/**
	 * Returns a subset of {@code size} in the list.
	 * Duplicates are only allowed if the list is too small to create
	 * the subset.
	 * @param list The list to choose from
	 * @param size The size of the output list
	 * @return A list of size {@code size}
	 */
	public static <E> List<E> randomSubset(List<E> list, int size) {
		// Only when too few elements exist does it fall back to drawing with replacement.
		if (size > list.size()) return randomSubset(list, size, true);
		return randomSubset(list, size, false);
	}

	/**
	 * Suggests {@code m}, according to
	 * m = 1.3 * ceil( log_2( {@code data.getNumAttributes()} ) )
	 * @param data The data
	 */
	public static int suggestMaxLevel(ECCData data) {
		// Rounds up before scaling, so 10 attributes give log2 = 3.32, ceil 4, times 1.3 = 5.2,
		// cast down to 5. One attribute gives 0.
		return (int)(Math.ceil(Math.log(data.getNumAttributes())/Math.log(2))*1.3);
	}

	/**
	 * Suggests {@code a} attributes that are allowed in a rule, according to
	 * {@code a} = 2 * sqrt({@code data.getNumValues()})
	 * @param data The data
	 */
	public static int suggestMaxAttributes(ECCData data) {
		// The square root is truncated before doubling, so 10 values give sqrt 3.16, then 3, then
		// 6, and the result is always even.
		return ((int)Math.sqrt(data.getNumValues()))*2;
	}

}
