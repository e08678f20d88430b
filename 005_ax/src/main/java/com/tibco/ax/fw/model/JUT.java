/*
 * Exercises a loaded model by reading the model named by bc.model.rc from a local file. It creates
 * one Protocols instance and three Protocol instances renamed i1 to i3, adds them to the
 * container's Protocol relation, and reads the items back, discarding the results. Any failure is
 * printed, and the process then exits with status 0.
 */
package com.tibco.ax.fw.model;

import java.util.Properties;

public class JUT
{
    public JUT() {}

    public static void main(String args[])
    {
        try {
            Properties props = new Properties();
            props.put("bc.model.rc", "file:///c:/temp/jm.xml");
            MModel.realize(props);
            MTypeFactory fac = MModel.dft();
            MUserDefined ud1 = fac.getTypeByName("Protocols");
            MUserDefined ud2 = fac.getTypeByName("Protocol");
            MDynaObj protocols = fac.createInstance(ud1);
            MDynaObj item1 = fac.createInstance(ud2);
            MDynaObj item2 = fac.createInstance(ud2);
            MDynaObj item3 = fac.createInstance(ud2);
            item1.rename("i1");
            item2.rename("i2");
            item3.rename("i3");
            protocols.rel("Protocol").addItem(item1);
            protocols.rel("Protocol").addItem(item2);
            protocols.rel("Protocol").addItem(item3);
            protocols.rel("Protocol").getItems();
            protocols.rel("Protocol").getItemByName("i2");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(0);
    }
}
