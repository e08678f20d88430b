package com.tibco.ax.fw.xml5.legacy;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Contains an array for NamedObjects.
 * <p/>
 * In this implementation, an optional 'most recently used (MRU)' algorithm is used for searching.
 * By using this mechanism, recently searched items can be located faster. To prevent items from
 * sinking to the bottom area of the list, a 'find and move-up' mechanism is used. If an item is
 * found during a search, it is moved up by one or two slots. So with each search operation, items
 * referred most often tend to stabilize in the first few top locations.
 */
public final class ArrayOfNamed implements Cloneable, Serializable {
    private static final long serialVersionUID = 8722676053834569248L;

    /**
     * Slots 0..cnt-1 are the entries; slots from cnt on are spare capacity, which the remove
     * methods keep null.
     */
    NamedObject[] array;
    int cnt;
    /**
     * How far an MRU hit moves up; it alternates between 1 and 2 after each move.
     */
    int step = 1;
    /**
     * Index of the last entry found or added. It is only a hint, always rechecked by name before
     * use, so a stale value after removals or set() just costs a full scan.
     */
    int lastIndex = -1;
    static final int ARRAY_INC = 8;
    boolean mru;
    /**
     * When set, add replaces an entry of the same name instead of appending a second one.
     */
    boolean unique;

    /**
     * Constructs an array, with no built-in MRU search mechanism and with unique items
     */
    public ArrayOfNamed() {
        this(false, true);
    }

    /**
     * Constructs an array, with unique items
     */
    public ArrayOfNamed(boolean mru) {
        this(mru, true);
    }

    /**
     * Constructs an array
     */
    public ArrayOfNamed(boolean mru, boolean unique) {
        this.mru = mru;
        this.unique = unique;
        array = new NamedObject[ARRAY_INC];
        cnt = 0;
    }

    /**
     * Constructs an array having the size specified; all of its slots are counted as entries
     */
    public ArrayOfNamed(int size, boolean mru, boolean unique) {
        // All size slots count as entries and start null; searches skip null slots, and set()
        // fills them.
        this.mru = mru;
        this.unique = unique;
        array = new NamedObject[size];
        cnt = size;
    }

    /**
     * Add an entry to the list. If the list holds unique items and the item already exists, then
     * the new value replaces the old value
     */
    public NamedObject add(NamedObject o) {
        NamedObject tmp;

        if (null == o)
            return null;

        // Names are matched by reference, so o.name must be the same String instance as the stored
        // name (for example both interned) for a replace to happen.
        if (unique) {
            // first check if the entry is already there, if so, replace it
            int index = getIndex(o.name);
            if (0 <= index) {
                tmp = array[index];
                array[index] = o;
                return tmp;
            }
        }

        // got here, so this is a new entry

        // check if array is initialized
        if (null == array)
            array = new NamedObject[ARRAY_INC];

        // check if the entry array needs to be increased
        else if (cnt >= array.length) {
            // Capacity doubles, e.g. 8 full slots become 16.
            NamedObject[] old = array;
            array = new NamedObject[Math.max(cnt * 2, ARRAY_INC)];
            for (int i = 0; i < cnt; i++)
                array[i] = old[i];
        }

        // increase count and add to the end
        array[cnt] = o;
        // Remember the new slot so a following lookup of the same name hits the hint.
        lastIndex = cnt;
        cnt++;

        return null;
    }

    /**
     * Replaces an existing entry with the same name, or adds a new value if object not found
     */
    public NamedObject replace(NamedObject o) {

        // Unlike add, this replaces even when the list is not unique; only the first entry of that
        // name is replaced.
        if (null == o)
            return null;

        // first check if the entry is already there, if so, replace it
        int index = getIndex(o.name);
        if (0 <= index) {
            NamedObject tmp = array[index];
            array[index] = o;
            return tmp;
        }

        // got here, so this is a new entry

        // check if array is initialized
        if (null == array)
            array = new NamedObject[ARRAY_INC];

        // check if the entry array needs to be increased
        else if (cnt >= array.length) {
            NamedObject[] tmp = array;
            array = new NamedObject[Math.max(cnt * 2, ARRAY_INC)];
            for (int i = 0; i < cnt; i++)
                array[i] = tmp[i];
        }

        // increase count and add to the end
        array[cnt] = o;
        lastIndex = cnt;
        cnt++;

        return null;
    }

    /**
     * Sets a value at a particular location. Non-checked call
     */
    public void set(int i, NamedObject o) {
        // No range or uniqueness check: i must be below the array length, and a duplicate name
        // placed here is not detected.
        array[i] = o;
    }

    /**
     * Removes an item from the list if it exists
     */
    public NamedObject remove(String name) {
        return remove(name, true);
    }

    /**
     * Removes an item from the list by the index
     */
    public NamedObject remove(int index) {
        // index must be in 0..cnt-1; later entries shift down one slot and the freed last slot is
        // cleared.
        NamedObject tmp;

        if (null != array) {
            tmp = array[index];
            // reduce the count and shift the elements
            cnt--;
            for (; index < cnt; index++)
                array[index] = array[index + 1];
            array[cnt] = null;
            return tmp;
        }

        return null;
    }

    /**
     * Removes an item from the list if it exists using the interning flag
     */
    public NamedObject remove(String name, boolean use_intern) {
        return remove(name, use_intern, -1);
    }

    /**
     * Removes an item from the list, considering the skip count
     *
     * @param use_intern use intern mechanism, this will tend to slow down the things, but any
     *                   equalsIgnoreCase style method will not be needed and a straight == would do
     * @param skip       number of exactly matching entries to skip before finding a match. If less
     *                   than 0, all entries will be scanned and the first match is removed and
     *                   returned
     */
    public NamedObject remove(String name, boolean use_intern, int skip) {
        NamedObject tmp;

        // first make sure the array is not null and parameter validity
        if (null != array && null != name) {
            if (use_intern)
                name = name.intern();
            // run thru the list and find the first entry and remove it
            for (int i = 0; i < cnt; i++) {
                tmp = array[i];
                // skip counts matches passed over, e.g. skip 1 removes the second entry of that
                // name; a negative skip acts like 0.
                if (null != tmp && (tmp.name == name)) {
                    if (0 >= skip) {
                        cnt--;
                        for (; i < cnt; i++)
                            array[i] = array[i + 1];
                        array[cnt] = null;
                        return tmp;
                    } else
                        skip--;
                }
            }
        }

        return null;
    }

    /**
     * Removes all items from the list which matches the name
     *
     * @param use_intern use intern mechanism, this will tend to slow down the things, but any
     *                   equalsIgnoreCase style method will not be needed and a straight == would do
     */
    public void removeAll(String name, boolean use_intern) {
        NamedObject tmp;

        // first make sure the array is not null and parameter validity
        if (null != array && null != name) {
            if (use_intern)
                name = name.intern();
            // run thru the list and remove every matching entry
            for (int i = cnt - 1; 0 <= i; i--) {
                tmp = array[i];
                if (null != tmp && (tmp.name == name)) {
                    // reduce the count and shift the elements
                    cnt--;
                    for (int j = i; j < cnt; j++)
                        array[j] = array[j + 1];
                    array[cnt] = null;
                }
            }
        }
    }

    /**
     * Removes all items from the list
     */
    public void removeAll() {
        // Capacity is kept; only the references are cleared.
        if (null != array) {
            for (int i = cnt - 1; 0 <= i; i--)
                array[i] = null;
        }
        cnt = 0;
    }

    /**
     * Get an entry from the list.
     *
     * @param name the string name
     */
    public NamedObject get(String name) {
        return get(name, true);
    }

    /**
     * Get an entry from the list using the interning flag
     *
     * @param name       the string name
     * @param use_intern indicates if the name should be interned
     */
    public NamedObject get(String name, boolean use_intern) {
        return get(name, use_intern, 0);
    }

    /**
     * Gets an item from the list, considering the skip count
     *
     * @param use_intern use intern mechanism, this will tend to slow down the things, but any
     *                   equalsIgnoreCase style method will not be needed and a straight == would do
     * @param skip       number of exactly matching entries to skip before finding a match
     */
    public NamedObject get(String name, boolean use_intern, int skip) {
        NamedObject current, previous;
        int ni;

        // first make sure the array is not null and parameter validity
        if (null != array && null != name) {
            if (use_intern)
                name = name.intern();
            // first check the last get entry
            if (unique && 0 < lastIndex && lastIndex < cnt
                    && (current = array[lastIndex]) != null
                    && current.name == name) {
                // swap this element if items are not close enough
                if (mru && step <= lastIndex) {
                    // make a new position and swap
                    ni = lastIndex - step;
                    previous = array[ni];
                    array[ni] = current;
                    array[lastIndex] = previous;
                    // switch step
                    step = (1 == step) ? 2 : 1;
                    // update new position
                    lastIndex = ni;
                }

                return current;
            } else {
                // run thru the list and find the first entry
                for (int i = 0; i < cnt; i++) {
                    current = array[i];
                    if (null != current && (current.name == name)) {
                        if (0 >= skip) {
                            // Entries closer to the top than step stay in place; lastIndex just
                            // records where the hit is.
                            if (mru && step <= i) {
                                // make a new position and swap
                                ni = i - step;
                                previous = array[ni];
                                array[ni] = current;
                                array[i] = previous;
                                // switch step
                                step = (1 == step) ? 2 : 1;
                                // update new position
                                lastIndex = ni;
                            } else
                                lastIndex = i;
                            return current;
                        } else
                            skip--;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Method for debugging
     */
    public void list() {
        list(new PrintWriter(System.out, true));
    }

    /**
     * System.out could be sent as the parameter
     */
    public void list(PrintStream out) {
        list(new PrintWriter(out, true));
    }

    /**
     * System.out could be sent as the parameter. Also an indent can be specified
     */
    public void list(PrintStream out, String indent) {
        list(new PrintWriter(out, true), indent);
    }

    /**
     * System.out could be sent as the parameter
     */
    public void list(PrintWriter out) {
        list(out, "");
    }

    /**
     * System.out could be sent as the parameter. Also an indent can be specified
     */
    public void list(PrintWriter out, String indent) {
        if (null == array)
            out.println(indent + "null");
        out.println(indent + "[");
        for (int i = 0; i < cnt; i++)
            out.println(indent + "  " + array[i]);
        out.println(indent + "]");
    }

    /**
     * Returns the index of an item in the list. This method is used internally by the class
     */
    int getIndex(String name) {
        // Unlike get, the name is never interned here; callers must pass the stored String
        // instance.
        NamedObject tmp;

        // first make sure the array is not null
        if (null != array) {
            // first check the last get entry
            if ((0 < lastIndex) && (lastIndex < cnt)
                    && (tmp = array[lastIndex]) != null
                    && tmp.name == name)
                return lastIndex;
            else {
                // run thru the list and find the first entry
                for (int i = 0; i < cnt; i++) {
                    tmp = array[i];
                    if (null != tmp && (tmp.name == name)) {
                        lastIndex = i;
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Returns the entry at the given index. Non-checked call
     */
    public NamedObject get(int index) {
        return array[index];
    }

    /**
     * Trim down the list to the current length. Note that the array may become null if the count is
     * zero
     */
    public void trimToSize() {
        // A zero count drops the array; the next add allocates ARRAY_INC slots again.
        if (0 >= cnt) {
            array = null;
            return;
        } else if (null != array && cnt != array.length) {
            NamedObject[] tmp = array;
            array = new NamedObject[cnt];
            for (int i = 0; i < cnt; i++)
                array[i] = tmp[i];
        }
    }

    /**
     * Checks if any of the entries in the list points to the specified object
     */
    public boolean contains(NamedObject object) {
        if (null != array) {
            // Compares references, not names.
            for (int i = cnt - 1; 0 <= i; i--)
                if (array[i] == object)
                    return true;
        }

        return false;
    }

    /**
     * Returns the number of entries in the list
     */
    public int getSize() {
        return cnt;
    }

    /**
     * Returns the number of identical entries in the list matching the name
     */
    public int count(String name) {
        return count(name, true);
    }

    /**
     * Returns the number of identical entries in the list matching the name
     *
     * @param use_intern if true, will perform name intern. If false, name is assumed to be already
     *                   interned
     */
    public int count(String name, boolean use_intern) {
        NamedObject tmp;
        int matchCnt = 0;

        // first make sure the array is not null and parameter validity
        if (null != array && null != name) {
            if (use_intern)
                name = name.intern();
            // run thru the list and count the matching entries
            for (int i = cnt - 1; 0 <= i; i--) {
                tmp = array[i];
                if (null != tmp && (tmp.name == name))
                    matchCnt++;
            }
        }

        return matchCnt;
    }

    /**
     * Gets an array containing all entries in the same order
     */
    public NamedObject[] getArrayCopy() {
        if (null == array)
            return null;
        NamedObject[] a = new NamedObject[cnt];
        System.arraycopy(array, 0, a, 0, cnt);
        return a;
    }

    /**
     * Copies all items from this array into the destination array sent as a parameter
     */
    public void copyInto(NamedObject[] a) {
        // a must hold at least cnt elements.
        if (null != array)
            System.arraycopy(array, 0, a, 0, cnt);
    }

    /**
     * Makes a copy. The new array refers to the same elements as the old object list
     */
    public Object clone() {
        // Shallow copy sized to exactly cnt, so the next add on the copy grows it; step and
        // lastIndex take the constructor defaults instead of being copied.
        ArrayOfNamed a = new ArrayOfNamed();
        a.cnt = cnt;
        a.mru = mru;
        a.unique = unique;
        if (0 >= cnt)
            a.array = null;
        else {
            a.array = new NamedObject[cnt];
            for (int i = cnt - 1; 0 <= i; i--)
                a.array[i] = array[i];
        }
        return a;
    }

    public boolean isMru() {
        return mru;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * Fields must be read in the order writeObject writes them; step and lastIndex are not part of
     * the stream.
     */
    private void readObject(java.io.ObjectInputStream s)
            throws java.io.IOException, ClassNotFoundException {
        cnt = s.readInt();
        array = (NamedObject[])s.readObject();
        mru = s.readBoolean();
        unique = s.readBoolean();
    }

    private void writeObject(java.io.ObjectOutputStream s)
            throws java.io.IOException {
        s.writeInt(cnt);
        // The whole backing array is written, spare null slots included.
        s.writeObject(array);
        s.writeBoolean(mru);
        s.writeBoolean(unique);
    }
}
