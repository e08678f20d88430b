package com.tibco.ax.fw.xml5.legacy;

/**
 * Gettable class - if a complex object has data / class elements which can be 'Pathized' then it
 * can implement this and enable a proper 'pathic' addressing
 */
public interface Gettable
{
    /**
     * @return object that is part of the path, from the current object. returns null if no such
     *         child element exists
     */
    public Object get(Path path);
}
