/*
 * Implements a Map that keeps entries in insertion order by storing them in one Vector and finding
 * keys with a linear equals scan, so get, put, containsKey and remove take time proportional to
 * the size. Null keys are never stored: put and remove ignore them, and lookups with null report
 * absence. The key set, values and entry set are views created on first use over the same Vector.
 * Their iterators read it directly, using a saved size to notice changes made around them.
 */
package com.tibco.ax.fw.util;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * <p>
 * This class extends AbstractMap to provide an ordered map implementation backed
 * by java.util.Vector. The Vector holds Entry objects, each with a reference to
 * the key and value, so entries keep their insertion order.
 * </p>
 * <p>
 * <i><b>Note:</b> This implementation does not use synchronized blocks of its
 * own; only the single Vector operations are synchronized, so compound
 * operations of the map are not atomic.</i>
 * </p> 
 */
public class VectorMap extends AbstractMap implements Map, Cloneable, Serializable
{
  private static final long serialVersionUID = -1278400220332725775L;

  /**
   * Each key occurs at most once, because put replaces the value of an existing key and renameKey
   * refuses a key already present.
   */
  private Vector      table;     // Vector of Entry objects

  public VectorMap(int initialCapacity)
  {
    if (initialCapacity < 0)
    {
      throw new IllegalArgumentException("Illegal Initial Capacity: "
              + initialCapacity);
    }

    // A zero request, as from copying an empty map, still starts the Vector with room for one
    // entry.
    if (initialCapacity == 0)
    {
      initialCapacity = 1;
    }

    this.table = new Vector(initialCapacity);
  }

  public VectorMap()
  {
    this(11);
  }

  /**
   * The Vector is sized to the source map, then entries are added in the source's iteration order;
   * an entry with a null key is dropped by put.
   */
  public VectorMap(Map t)
  {
    this(t.size());
    putAll(t);
  }

  public int size()
  {
    return this.table.size();
  }

  public boolean isEmpty()
  {
    return this.table.size() == 0;
  }

  public boolean containsValue(Object value)
  {
    int i;
    int size = this.table.size();
    Entry e;
    
    if (value == null)
    {
      for (i = 0; i < size; i++)
      {
        e = (Entry) this.table.elementAt(i);
        if (e.value == null)
        {
          return true;
        }
      }
    }
    else
    {
      for (i = 0; i < size; i++)
      {
        e = (Entry) this.table.elementAt(i);
        if (value.equals(e.value))
        {
          return true;
        }
      }
    }
    return false;
  }

  public boolean containsKey(Object key)
  {
    // No entry ever has a null key, so a null lookup can end at once.
    if (key == null)
    {
      return false;
    }
    else 
    {
      int size = this.table.size();
      Entry e;
      for (int i = 0; i < size; i++)
      {
        e = (Entry) this.table.elementAt(i);
        if (key.equals(e.key))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns null both for an absent key and for a key mapped to null; containsKey tells the two
   * apart.
   */
  public Object get(Object key)
  {
    if (key == null)
    {
      return null;
    }
    else 
    {
      int size = this.table.size();
      Entry e;
      for (int i = 0; i < size; i++)
      {
        e = (Entry) this.table.elementAt(i);
        if (key.equals(e.key))
        {
          return e.value;
        }
      }
    }
    return null;
  }


  /**
   * An existing key gets its value replaced in place, keeping its position, and a new key is
   * appended at the end; e.g. putting key1 again into [key3, key2, key1] leaves the order
   * unchanged and returns key1's previous value.
   */
  public Object put(Object key, Object value)
  {
    Object oldValue = null;

    if (key == null)
    {
      // A null key is not stored and nothing changes; the caller gets null as if there were no
      // previous value.
      return null;
    }

    // If the key is already in the Vector, replace its value.

    int i;
    int size = this.table.size();
    Entry e;
    for (i = 0; i < size; i++)
    {
      e = (Entry) this.table.elementAt(i);
      if (key.equals(e.key))
      {
        oldValue = e.value;
        e.value = value;
        return oldValue;
      }
    }
    
    e = new Entry(key, value);
    this.table.add(e);     

    return oldValue;
  }

  /**
   * Removal shifts every later entry down one slot, keeping the remaining order. The result is
   * null when the key is absent or was mapped to null.
   */
  public Object remove(Object key)
  {
    Object oldValue = null;
    
    if (key == null)
    {
      return null;
    }
    else
    {
      int size = this.table.size();
      Entry e;
      for (int i = 0; i < size; i++)
      {
        e = (Entry) this.table.elementAt(i);
        if (key.equals(e.key))
        {
          oldValue = e.value;
          // The loop must stop here: indexes have shifted and size is now one too large, and keys
          // are unique so nothing more can match.
          this.table.removeElementAt(i);
          // removed entry, return
          break;
        }
      }
    }
    
    return oldValue;
  }
  
  /**
   * Changes the key of an entry while keeping its value and position. It returns false when either
   * key is null, when the key is absent, or when newKey is already present, which includes
   * renaming a key to itself.
   */
  public boolean renameKey(Object key, Object newKey)
  {
    if (key == null || newKey == null || containsKey(newKey))
      return false;
  
    int size = this.table.size();
    Entry e;
    for (int i = 0; i < size; i++)
    {
      e = (Entry) this.table.elementAt(i);
      if (key.equals(e.key))
      {
        e.key = newKey;
        return true;
      }
    }
    return false;
  }

  public void putAll(Map t)
  {
    // Each pair goes through put, so keys already here keep their position and only take the new
    // value.
    Iterator i = t.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry e = (Map.Entry) i.next();
      put(e.getKey(), e.getValue());
    }
  }

  public void clear()
  {
    this.table.clear();
  }

  public Object clone()
  {
    try
    {
      // Vector.clone copies only references, so each Entry is copied as well. Keys and values
      // themselves are shared, but changes to the entries of one map do not show in the other.
      VectorMap t = (VectorMap) super.clone();
      t.table = (Vector) this.table.clone();
      for (int i = 0; i < t.table.size(); i++)
      {
        t.table.setElementAt(((Entry) t.table.elementAt(i)).clone(), i);
      }
      return t;
    }
    catch (CloneNotSupportedException e)
    {
      // super.clone cannot fail here because the class implements Cloneable.
      throw new InternalError();
    }
  }

  /**
   * Views are created on first request and then reused; being transient, they are left null after
   * deserialization and rebuilt when asked for.
   */
  private transient Set keySet = null;
  private transient Set entrySet = null;
  private transient Collection values = null;

  /**
   * Codes telling a VectorIterator whether next returns the key, the value or the Entry itself.
   */
  private final static int KEYS = 0;
  private final static int VALUES = 1;
  private final static int ENTRIES = 2;

  public Set keySet()
  {
    if (this.keySet == null)
    {
      this.keySet = new AbstractSet()
      {
        public Iterator iterator()
        {
          return getVectorIterator(KEYS);
        }
        
        public int size()
        {
          return VectorMap.this.size();
        }

        public boolean contains(Object o)
        {
          return containsKey(o);
        }

        // Success is judged by the size change, because remove on the map also returns null when
        // the key was present with a null value.
        public boolean remove(Object o)
        {
          int oldSize = size();
          VectorMap.this.remove(o);
          return size() != oldSize;
        }

        public void clear()
        {
          VectorMap.this.clear();
        }
      };
    }
    return this.keySet;
  }

  public Collection values()
  {
    if (this.values == null)
    {
      // No remove is defined here, so AbstractCollection.remove walks this iterator and removes
      // the first entry holding an equal value through the iterator's remove.
      this.values = new AbstractCollection()
      {
        public Iterator iterator()
        {
          return getVectorIterator(VALUES);
        }

        public int size()
        {
          return VectorMap.this.size();
        }

        public boolean contains(Object o)
        {
          return containsValue(o);
        }

        public void clear()
        {
          VectorMap.this.clear();
        }
      };
    }
    return this.values;
  }

  public Set entrySet()
  {
    if (this.entrySet == null)
    {
      // Membership and removal go through the Vector, which calls equals of the argument on each
      // Entry, so an entry matches only when both key and value are equal; an entry with the right
      // key but another value is neither found nor removed.
      this.entrySet = new AbstractSet()
      {
        public Iterator iterator()
        {
          return getVectorIterator(ENTRIES);
        }

        public boolean contains(Object o)
        {
          return table.contains(o);
        }

        public boolean remove(Object o)
        {
          return table.remove(o);
        }

        public int size()
        {
          return VectorMap.this.size();
        }

        public void clear()
        {
          VectorMap.this.clear();
        }
      };
    }
    return this.entrySet;
  }

  
  /**
   * An empty map hands out one shared iterator that never has elements, so an iterator taken while
   * the map is empty stays empty even if entries are added later, and it never signals a
   * concurrent change.
   */
  private Iterator getVectorIterator(int type)
  {
      if (size() == 0)
      {
         return emptyVectorIterator;
      }
      else
      {
         return new VectorIterator(type);
      }
  }

  /**
   * <p>
   * VectorMap Entry class.
   * </p>
   * <p>
   * <i><b>Note:</b> The class is not immutable. There are methods 
   * to change the key and the value of the Entry.</i>
   * </p>
   */
  private static class Entry implements Map.Entry, Serializable
  {
    Object key;

    Object value;

    Entry(Object key, Object value)
    {
      this.key = key;
      this.value = value;
    }

    protected Object clone()
    {
      return new Entry(this.key, this.value);
    }

    public Object getKey()
    {
      return this.key;
    }

    public Object getValue()
    {
      return this.value;
    }

    public Object setKey(Object newKey)
    {
      Object oldKey = this.key;
      this.key = newKey;
      return oldKey;
    }

    public Object setValue(Object value)
    {
      Object oldValue = this.value;
      this.value = value;
      return oldValue;
    }

    /**
     * Compares against any Map.Entry, not only this class, with a null key or value equal only to
     * null.
     */
    public boolean equals(Object o)
    {
      if (!(o instanceof Map.Entry)) return false;
      Map.Entry e = (Map.Entry) o;
      return
              (this.key == null ? e.getKey() == null : this.key.equals(e.getKey())) &&
                      (this.value == null ? e.getValue() == null : this.value.equals(e.getValue()));
    }

    /**
     * Key and value hashes are combined by XOR with null counted as zero; for key "a" and a null
     * value the result is just "a".hashCode().
     */
    public int hashCode()
    {
      return (this.key == null ? 0 : this.key.hashCode())
              ^ (this.value == null ? 0 : this.value.hashCode());
    }

    public String toString()
    {
      return this.key + "=" + this.value;
    }
  }

  private static EmptyVectorIterator emptyVectorIterator = new EmptyVectorIterator();

  /**
   * Empty Vector Iterator.
   */
  private static class EmptyVectorIterator implements Iterator
  {
    EmptyVectorIterator()
    {
    }

    public boolean hasNext()
    {
      return false;
    }

    public Object next()
    {
      throw new NoSuchElementException();
    }

    public void remove()
    {
      throw new IllegalStateException();
    }
  }

  /**
   * Walks the map's Vector by index; the kind given at creation picks what next returns.
   */
  private class VectorIterator implements Iterator
  {
    Vector  table = VectorMap.this.table;

    /**
     * Expected size, taken at creation; any size change not made through this iterator, such as a
     * put of a new key, a remove or clear, makes hasNext and next throw
     * ConcurrentModificationException, while replacing a value or renaming a key goes unnoticed.
     */
    int     size = this.table.size();

    int     index = 0;

    Entry   entry = null;

    /**
     * Set by next and cleared by remove, so remove is allowed once per next.
     */
    Entry   lastReturned = null;

    int     type;

    VectorIterator(int type)
    {
      this.type = type;
    }

    public boolean hasNext()
    {
        if (this.size != this.table.size())
        {
           throw new ConcurrentModificationException();
        }
        if (this.index < this.size)
        {
           return true;
        }
        return false;
    }

    public Object next()
    {
       Object ret = null;
       // The index check comes first, so past the end next throws NoSuchElementException even if
       // the map has changed size.
       if (this.index < this.size)
       {
          if (this.size != this.table.size())
          {
             throw new ConcurrentModificationException();
          }
          this.entry = (Entry) this.table.elementAt(this.index);
          this.index++;
          this.lastReturned = this.entry;
          ret = (this.type == KEYS ? this.entry.key : (this.type == VALUES ? this.entry.value: this.entry));
       }
       else
       {
          throw new NoSuchElementException();
       }
       
       return ret;
    }

    public void remove()
    {
      if (this.lastReturned == null)
      {
        throw new IllegalStateException();
      }
      // The last returned element sits at index - 1. Lowering index and size together keeps the
      // next read on the element that shifted into the freed slot and keeps the size check
      // passing; e.g. with [a, b, c], after next returns a, index is 1, the removal leaves [b, c],
      // index 0 and size 2, and next returns b.
      this.table.removeElementAt(this.index - 1);

      this.index--;
      this.size--;
      this.lastReturned = null;
    }
  }

  public static void main(String[] args) throws Exception
  {
    try
    {
      VectorMap map = new VectorMap();
      
      System.out.println("\n/****** test addition *******/");
      map.put("key3", "value3");
      map.put("key2", "value2");
      map.put("key1", "value1");
      if (map.containsKey("key1"))
      {
        System.out.println("--------------------- key1 exists");
      }
      else
      {
        System.out.println("--------------------- key1 does not exist");
      }
      if (map.containsValue("value1"))
      {
        System.out.println("--------------------- value1 exists");
      }
      else
      {
        System.out.println("--------------------- value1 does not exist");
      }
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test duplicate addition *******/");
      Object o3 = map.put("key1", "value1");
      if (o3 == null) {
        System.out.println("--------------------- object not added");
      } else
        System.out.println("--------------------- object added");
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test existing object removal *******/");
      o3 = map.remove("key1");
      if (o3 == null) {
        System.out.println("--------------------- object not removed: key1");
      } else
        System.out.println("--------------------- object removed: key1");
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test non-existing object removal *******/");
      o3 = map.remove("key5");
      if (o3 == null) {
        System.out.println("--------------------- object not removed: key5");
      } else
        System.out.println("--------------------- object removed: key5");
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test other Map appending ignore duplicates *******/");
      VectorMap newMap = new VectorMap();
      newMap.put("nk1", "nv1");
      newMap.put("nk2", "nv2");
      newMap.put("key3", "value3");
      System.out.println("Map to be added: " + newMap.toString());
      // nk1 and nk2 are appended, while key3 keeps its first position and takes the equal value
      // again.
      map.putAll(newMap);
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test non-duplicate appending *******/");
      o3 = map.put("nk3", "nv3");
      if (o3 == null) {
        System.out.println("--------------------- object not appended: nk3");
      } else
        System.out.println("--------------------- object appended: nk3");
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test duplicate appending *******/");
      o3 = map.put("nk3", "nv3");
      if (o3 == null) {
        System.out.println("--------------------- object not appended: nk3");
      } else
        System.out.println("--------------------- object appended: nk3");
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test getting ordered keys and values *******/");
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test getting the keys *******/");
      Set set = map.keySet();
      Iterator i = set.iterator();
      while (i.hasNext())
      {
        System.out.println(" ---- " + i.next());
      }
      
      System.out.println("/****** test getting the entrySet *******/");
      set = map.entrySet();
      i = set.iterator();
      while (i.hasNext())
      {
        System.out.println(" ---- " + i.next());
      }
      
      System.out.println("/****** test getting the values *******/");
      Collection c = map.values();
      if (c instanceof Vector)
      {
        Vector v = (Vector) c;
        Enumeration e = v.elements();
        while (e.hasMoreElements())
        {
          System.out.println(" ---- " + e.nextElement().toString());
        }
      }
      
      System.out.println("/****** test cloning *******/");
      VectorMap clone = (VectorMap) map.clone();
      System.out.println(clone.toString() + "\n---------------------------------------------\n");
      System.out.println(map.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** empty cloned map *******/");
      System.out.println(" original Size: " + clone.size());
      System.out.println(" isEmpty      : " + clone.isEmpty());
      System.out.println(clone.toString());
      // The clone has its own Vector and Entry copies, so clearing it leaves the original's
      // entries in place.
      clone.clear();
      System.out.println(" final Size: " + clone.size());
      System.out.println(" isEmpty      : " + clone.isEmpty());
      System.out.println(map.toString());
      System.out.println(clone.toString() + "\n---------------------------------------------\n");
      
      System.out.println("/****** test remove in iterator by key *******/");
      set = map.keySet();
      i = set.iterator();
      while (i.hasNext())
      {
        System.out.println(" ---- " + i.next());
        // Each removal lowers the iterator's index back to 0, so every entry is visited and
        // removed and the map ends empty.
        i.remove();
      }
      System.out.println(map.toString());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
