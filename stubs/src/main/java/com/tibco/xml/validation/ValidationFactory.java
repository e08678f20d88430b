// Stand-in for the maker's XML library class com.tibco.xml.validation.ValidationFactory: makes validators and schema maps.
package com.tibco.xml.validation;

import com.tibco.xml.validation.impl.SchemaMapImpl;
import com.tibco.xml.validation.impl.XMLValidatorImpl;

import org.xml.sax.XMLReader;

public final class ValidationFactory {
    private ValidationFactory() {
    }

    /** A validator reading through that reader (or filter). */
    public static XMLValidator createValidator(XMLReader reader) {
        return new XMLValidatorImpl(reader);
    }

    public static SchemaMap createSchemaMap() {
        return new SchemaMapImpl();
    }
}
