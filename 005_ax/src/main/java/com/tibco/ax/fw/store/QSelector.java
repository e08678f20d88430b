/*
 * A group of query conditions. Each add binds a property to a value or an array of values,
 * optionally with an int condition code, and returns the selector so calls can be chained; values,
 * properties and conditions can then be read back by property or by moniker.
 */
package com.tibco.ax.fw.store;

import com.tibco.ax.fw.model.MProperty;

import java.util.Map;

/**
 * <p>Distint Conditions and Values for a Query</p>
 */
public interface QSelector {

    public QSelector add(MProperty prop, Object beststar);

    public QSelector add(MProperty prop, Object beststar, int condition);

    public QSelector add(MProperty prop, Object[] beststar);

    public QSelector add(MProperty prop, Object[] beststar, int condition);

    public Map getValues();

    public Map getProps();

    public Map getConditions();

    public Object getValue(MProperty prop);

    public Object getValue(String moniker);

    public MProperty getProp(String moniker);

    public int getCondition(String moniker);

    public int size();

    public void reset();
}

// EOF
