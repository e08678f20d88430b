package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.xml5.XMLException;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.InputStream;
import java.util.Map;

/**
 * Specializes document insertion/extraction based on SAX
 * parsing given input stream.
 */
public abstract class OmSaxHandler
	extends OmXmlHandler
	implements BCConstants
{
	/**
	 * Full version
	 *
	 * @param item owner item
	 * @param backToHandler 
	 * @param atts starting attributes
	 */
	protected OmSaxHandler(
		OmStoreItem item,
		XmlHandlerBase backToHandler,
		Map atts)
	{
		super(item, backToHandler, atts);
	}

	/**
	 * Variant
	 *
	 * @param backToHandler 
	 * @param atts starting attributes
	 */
	protected OmSaxHandler(XmlHandlerBase backToHandler, Map atts) {
		// The item-less forms pass null as the owner item.
		this(null, backToHandler, atts);
	}

	/**
	 * Constructor for SAX based item parse
	 *
	 * @param item owner item
	 */
	protected OmSaxHandler(OmStoreItem item) {
		super(item);
	}

	/**
	 * Variant
	 */
	protected OmSaxHandler() {
		this(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
  public XmlHandlerBase parse(InputStream stream) {
		// Parses the whole stream into this handler and returns it. XML errors come out as the
		// unchecked BCObjectModelException.
		try {
			readXml(
				XmlParserUtil.createInputSource(stream), null, 0);
			return this;
		} catch (XMLException e) {
			throw new BCObjectModelException(e);
		}
	}
}
