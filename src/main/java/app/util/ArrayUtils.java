package app.util;

import java.lang.reflect.Array;

/**
 * Null-tolerant array helpers. A null array behaves as an empty one: searches return
 * INDEX_NOT_FOUND and emptiness checks return true.
 */
public class ArrayUtils {

    public static final int INDEX_NOT_FOUND = -1;
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    public ArrayUtils() {
        super();
    }

    /**
     * @return The length of the array, <code>0</code> if null array is passed
     */
    public static int getLength(Object array) {
        if (array == null) {
            return 0;
        }
        // Array.getLength accepts an array of any component type, primitive or reference. A
        // non-array argument throws IllegalArgumentException.
        return Array.getLength(array);
    }

    /**
     * <p>
     * Checks if the value is in the given array.
     * </p>
     *
     * <p>
     * The method returns <code>false</code> if a <code>null</code> array is passed in.
     * </p>
     *
     * @param array
     *     the array to search through
     * @param valueToFind
     *     the int to find
     *
     * @return <code>true</code> if the array contains the object
     */
    public static boolean contains(int[] array, int valueToFind) {
        return indexOf(array, valueToFind) != INDEX_NOT_FOUND;
    }

    /**
     * <p>
     * Find the index of the given value in the array.
     * </p>
     *
     * <p>
     * This method returns <code>-1</code> if the array is <code>null</code>.
     * </p>
     *
     * @param array
     *     the array to search through for the object
     * @param valueToFind
     *     the value to find
     *
     * @return the index of the object within the array, <code>-1</code> if not found or <code>null</code> array input
     */
    public static int indexOf(int[] array, int valueToFind) {
        return indexOf(array, valueToFind, 0);
    }

    /**
     * <p>
     * Find the index of the given value in the array starting at the given index.
     * </p>
     *
     * <p>
     * This method returns <code>-1</code> if the array is <code>null</code>.
     * </p>
     *
     * <p>
     * A negative startIndex is treated as zero. A startIndex larger than the array length will return <code>-1</code>.
     * </p>
     *
     * @param array
     *     the array to search through for the object
     * @param valueToFind
     *     the value to find
     * @param startIndex
     *     the index to start searching at
     *
     * @return the index of the object within the array starting at the index, <code>-1</code> if not found or <code>null</code> array input
     */
    public static int indexOf(int[] array, int valueToFind, int startIndex) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }
        // A negative start is clamped to 0. A start at or past the length skips the loop, so
        // startIndex 5 on a 3-element array returns -1.
        if (startIndex < 0) {
            startIndex = 0;
        }
        for (int i = startIndex; i < array.length; i++) {
            if (valueToFind == array[i]) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * <p>
     * Find the index of the given value within a array.
     * </p>
     *
     * <p>
     * This method returns <code>-1</code> if the array is <code>null</code>.
     * </p>
     *
     * @param array
     *     the array to search through for the object, may be <code>null</code>
     * @param objectToFind
     *     the object to find, may be <code>null</code>
     *
     * @return the index of the object within the array, <code>-1</code> if not found or <code>null</code> array input
     */
    public static int indexOf(Object[] array, Object objectToFind) {
        return indexOf(array, objectToFind, 0);
    }

    /**
     * <p>
     * Find the index of the given value in the array starting at the given index.
     * </p>
     *
     * <p>
     * This method returns <code>-1</code> if the array is <code>null</code>.
     * </p>
     *
     * <p>
     * A negative startIndex is treated as zero. A startIndex larger than the array length will return <code>-1</code>.
     * </p>
     *
     * @param array
     *     the array to search through
     * @param objectToFind
     *     the object to find, may be <code>null</code>
     * @param startIndex
     *     the index to start searching at
     *
     * @return the index of the object within the array starting at the index, <code>-1</code> if not found or <code>null</code> array input
     */
    public static int indexOf(Object[] array, Object objectToFind, int startIndex) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        // A null target is matched by identity, so equals is never called on a null receiver.
        // Otherwise objectToFind.equals decides, and null elements in the array are passed over
        // without error.
        if (objectToFind == null) {
            for (int i = startIndex; i < array.length; i++) {
                if (array[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = startIndex; i < array.length; i++) {
                if (objectToFind.equals(array[i])) {
                    return i;
                }
            }
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * <p>
     * Checks if an array of primitive ints is empty or <code>null</code>.
     * </p>
     *
     * @param array
     *     the array to test
     *
     * @return <code>true</code> if the array is empty or <code>null</code>
     */
    public static boolean isEmpty(int[] array) {
        return getLength(array) == 0;
    }

    /**
     * <p>
     * Checks if an array of Objects is empty or <code>null</code>.
     * </p>
     *
     * @param array
     *     the array to test
     *
     * @return <code>true</code> if the array is empty or <code>null</code>
     */
    public static boolean isEmpty(Object[] array) {
        return getLength(array) == 0;
    }

    /**
     * <p>
     * Checks if an array of primitive ints is neither empty nor <code>null</code>.
     * </p>
     *
     * @param array
     *     the array to test
     *
     * @return <code>true</code> if the array is neither empty nor <code>null</code>
     */
    public static boolean isNotEmpty(int[] array) {
        return (!isEmpty(array));
    }

    /**
     * <p>
     * Checks if an array of Objects is neither empty nor <code>null</code>.
     * </p>
     *
     * @param array
     *     the array to test
     *
     * @return <code>true</code> if the array is neither empty nor <code>null</code>
     */
    public static <T> boolean isNotEmpty(T[] array) {
        // Resolves to the Object[] overload of isEmpty, so any reference array type works.
        return (!isEmpty(array));
    }

}
