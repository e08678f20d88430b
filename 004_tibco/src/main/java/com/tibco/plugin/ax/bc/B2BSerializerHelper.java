/*
 * Writes indented XML and formats atomic values through the shared XPath 1.0 serializer. It
 * registers itself as its own atomic value serializer and forwards each formatting call to that
 * single static instance.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.data.primitive.XmlAtomicValueSerializer;
import com.tibco.xml.serialization.DefaultXmlContentSerializer;
import com.tibco.xml.xpath.serialization.XPath10Serializer;

import java.io.Writer;
import java.math.BigDecimal;

public class B2BSerializerHelper extends DefaultXmlContentSerializer implements XmlAtomicValueSerializer
{
    private static XmlAtomicValueSerializer sAtomSer = XPath10Serializer.getInstance();

    public B2BSerializerHelper(Writer wr, String encoding) {
        super(wr, encoding);
        // Registering itself here means the parent sends atomic values to the forwarding methods
        // below.
        super.setAtomicValueSerializer(this);
        setIndent(new Boolean(true));
    }

    public String formatDecimal(BigDecimal number) 
    { 
        return sAtomSer.formatDecimal(number); 
    }

    public String formatDouble(double number)  
    { 
        return sAtomSer.formatDouble(number); 
    }

    public String formatFloat(float number)    
    { 
        return sAtomSer.formatFloat(number); 
    }

    public String getSerializedForm(XmlAtomicValue atom, SerializationContext context) 
    { 
        return sAtomSer.getSerializedForm(atom, context); 
    }
}
