/*
 * Builds an XSD schema for one side of an operation's message: a root element whose sequence holds
 * a header copied from the AE root element's type, followed by a body. configure must run first.
 * generate then fills the header, records hidden field paths in the filter, and, when operation
 * schemas resolve, adds placeholder body children "dependent-0", "dependent-1" and so on while
 * collecting the real elements in dependences. resolve later swaps each placeholder for a
 * reference to the element with the same index. The payload field's minOccurs, read while building
 * the header, decides whether the body is optional, so the header is built before the body.
 */
package com.tibco.bw.sharedresource.bc.design.schemas;

import com.tibco.bw.core.design.model.util.CacheServiceHelper;
import com.tibco.bw.design.util.ModelHelper;
import com.tibco.bw.design.util.ModuleProperty;
import com.tibco.bw.design.util.XSDUtility;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCAEInfo;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCOperationInfo;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCSchemaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDComplexTypeContent;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDForm;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDWildcard;

/**
 * BCSchema is used to generate schemas for operations:
 * include:
 * <li> BC Input schema
 * <li> BC Output schema
 * <li> BC Head schema
 * <li> BC Input Body schema
 * <li> BC output Body schema
 * 
 * BCSchemas is a container of BCSchema.
 * BCSchemas has a shared AE schemas and really implements for resolve body schemas.
 * BCSchema use {@link #generate(String,String)} to create Body schema, 
 * and use {@link #resolve(XSDSchema,String)} to resolve body schema.
 * 
 * generate strategy: add AE fields to this element included fields and body.
 *  
 *  Use {@link #getFilter()} to know the hidden fields.
 */

public class BCIOSchema {
	
	/**
	 * Namespace and attribute on the AE root type's schema element that may carry the name
	 * returned by getRealName.
	 */
	private static final String AE_META_NAMESPACE = "http://www.tibco.com/ns/aemeta"; //$NON-NLS-1$
	private static final String AE_META_ATTRIBUTE_AELOCAL = "aeLocal"; //$NON-NLS-1$
	private static final String MODULE_PROPERTY_SHOW_911 = "bc.palette.show911"; //$NON-NLS-1$
	
	private static final String ELEMENT_BODY="body";
	private static final String ELEMENT_DEPENDENT_PREFIX="dependent-";
	
	private BCSchemas bcSchemas;
	private XSDSchema aeSchema;
	private BCAEInfo aeInfo;
	private BCOperationInfo operationInfo;
	/**
	 * When set, generate tries to build the body from the operation's schemas; otherwise a default
	 * string body is used.
	 */
	private boolean body;
	/**
	 * Async output keeps only the message ID field in the header, and yields an empty schema
	 * unless generateId is set.
	 */
	private boolean asyncoutput;
	private boolean generateId;
	private boolean input;
	
	private boolean show911;
	
	/**
	 * Defaults to true, so the body is optional when the AE type has no payload field.
	 */
	private boolean payloadOptional=true;
	private String realName;
	/**
	 * True only when the body was built from operation schemas, which is the case resolve acts on.
	 */
	private boolean bodySchema;
	
	//output data
	/**
	 * recode the hided AE filed path list.
	 */
	private List<String> filter;
	/**
	 * recode the body resolved dependent elements.
	 */
	private List<XSDElementDeclaration> dependences;
	/**
	 * recode the schema is empty.
	 */
	private boolean empty=true;
	
	/**
	 * Instances are created bare; configure supplies every input before generate is used.
	 */
	BCIOSchema(){
		
	}
	
	/**
	 * Configuration BCSchema.
	 * 
	 * @param bcSchemas
	 * @param aeSchema
	 * @param aeInfo
	 * @param operationInfo
	 * @param body
	 * @param asyncoutput
	 * @param generateId
	 * @param input
	 */
	void configure(
		BCSchemas bcSchemas,
		XSDSchema aeSchema,
		BCAEInfo aeInfo,
		BCOperationInfo operationInfo,
		boolean body,
		boolean asyncoutput,
		boolean generateId,
		boolean input){
		this.bcSchemas=bcSchemas;
		this.aeSchema=aeSchema;
		this.aeInfo=aeInfo;
		this.operationInfo=operationInfo;
		this.body=body;
		this.asyncoutput=asyncoutput;
		this.generateId=generateId;
		this.input=input;
		
		// A missing property means false. A present value is parsed with Boolean.valueOf, so only
		// "true", in any letter case, turns it on.
		ModuleProperty show911Property = ModelHelper.INSTANCE.getModuleProperty(bcSchemas.getBcConnection(), MODULE_PROPERTY_SHOW_911);
		if (show911Property != null) {
			this.show911 = Boolean.valueOf(show911Property.getValue());
		} else {
			this.show911 = false;
		}
		
		XSDElementDeclaration aeElement=aeSchema.resolveElementDeclaration(aeInfo.getAeSchemaDetails().getRootElementName());
		// Reads the aeLocal attribute from the DOM element of the AE root type; an empty or absent
		// value falls back to the AE info name.
		String realName = aeElement.getTypeDefinition().getElement().getAttributeNS(AE_META_NAMESPACE, AE_META_ATTRIBUTE_AELOCAL);
		if (realName == null || "".equals(realName)) { //$NON-NLS-1$
			realName = aeInfo.getName();
		}
		this.realName = realName;
	}
	
	/**
	 * get hide filed list.
	 * @return hide field path list.
	 */
	public List<String> getFilter(){
		// filter and dependences stay null until generate runs, and each generate call replaces
		// both lists.
		if(filter!=null)return filter;
		throw new RuntimeException("please generate schema first.");
	}
	
	/**
	 * return the depend xsd element list.
	 * @return XSDElementDeclaration, dependence element declaration.
	 */
	public List<XSDElementDeclaration> getDependences(){
		if(dependences==null){
			throw new RuntimeException("please generate schema first.");
		}
		return dependences;
	}
	
	/**
	 * the schema is empty.
	 * @return boolean, is empty.
	 */
	public boolean isEmpty(){
		return empty;
	}
	
	/**
	 * return the real name of element.
	 * @return String, real name.
	 */
	public String getRealName() {
		return realName;
	}
	
	public boolean isBodySchema(){
		return bodySchema;
	}

	/**
	 * <msg>
	 * 	<header>
	 * 	</header>
	 * 	<body>
	 *  </body>
	 * </msg>
	 * @param ns
	 * @param root
	 */
	public XSDSchema generate(String ns, String root){
		// create schema.
		XSDSchema schema=XSDUtility.createSchema(ns);
		schema.setElementFormDefault(XSDForm.QUALIFIED_LITERAL);
		schema.setAttributeFormDefault(XSDForm.UNQUALIFIED_LITERAL);
		// add input type
		XSDModelGroup rootType=XSDUtility.addComplexTypeElement(schema, root, root+"Type", XSDCompositor.SEQUENCE_LITERAL);
		filter=new ArrayList<String>();
		dependences=new ArrayList<XSDElementDeclaration>();
		// The schema keeps only the bare root element in these cases: schemas or AE info are
		// missing, this is the output of a notify operation, or this is async output without
		// generated IDs.
		if(bcSchemas==null||aeSchema==null||aeInfo==null||(!input&&operationInfo!=null&&operationInfo.isNotify())||(asyncoutput&&!generateId)){
			// nothing to do. 
			bodySchema=false; empty=true;
		} else {
			empty=false;
			// The header goes first because it sets payloadOptional, which generateBody uses for
			// the body's minOccurs.
			generateHead(rootType);
			generateBody(rootType);
		}
		schema.setSchemaForSchemaQNamePrefix("xs");
		return schema;
	}
	
	/**
	 * resolve the body reference.
	 * @param schema
	 * @param root
	 */
	public void resolve(XSDSchema schema, String root){
		// Acts only after generate built a body from operation schemas, and the given schema must
		// be one produced by generate under the same root name. Placeholder "dependent-N" is
		// matched to the N-th entry of dependences, because buildBody created both in the same
		// iteration order.
		if(bodySchema){
			XSDElementDeclaration resultInputType=schema.resolveElementDeclaration(root);
			XSDElementDeclaration bodyElementDeclaration = XSDUtility.getChildElement(resultInputType, ELEMENT_BODY);
			int index=0;
			for(XSDElementDeclaration dependenteElementDeclaration:dependences){
				String bodyChildElementDeclarationName=ELEMENT_DEPENDENT_PREFIX+(index++);
				XSDElementDeclaration bodyChildElementDeclaration=XSDUtility.getChildElement(bodyElementDeclaration, bodyChildElementDeclarationName);
				if(bodyChildElementDeclaration!=null){
					// Clearing the name and type turns the local placeholder into a reference to
					// the resolved element.
					bodyChildElementDeclaration.setName(null);
					bodyChildElementDeclaration.setTypeDefinition(null);
					bodyChildElementDeclaration.setResolvedElementDeclaration(dependenteElementDeclaration);
				}
			}
		}
	}
	
	/**
	 * add header parts
	 * @param rootType
	 */
	private void generateHead(XSDModelGroup rootType){
		XSDElementDeclaration aeElement=aeSchema.resolveElementDeclaration(aeInfo.getAeSchemaDetails().getRootElementName());
		// The header element is named after the AE info and occurs exactly once. The hidden path
		// starts at "", so a hidden top-level field is recorded as "/name".
		buildHeadElement(rootType, aeElement, aeInfo.getName(), 1, 1, "");
	}
	
	/**
	 * Only complex-typed AE elements can be copied; a simple type ends in an exception.
	 */
	private void buildHeadElement(XSDModelGroup root, XSDElementDeclaration aeElement, String name, int minOccurs, int maxOccurs, String hidepath){
		XSDTypeDefinition aeTypeDefinition=aeElement.getTypeDefinition();
		if(aeTypeDefinition instanceof XSDComplexTypeDefinition){
			XSDComplexTypeDefinition aeType=(XSDComplexTypeDefinition)aeTypeDefinition;
			buildHeadComplexType(root, aeType, name, minOccurs, maxOccurs, hidepath);
		} else {
			XSDSimpleTypeDefinition aeSimpleTypeDefinition=(XSDSimpleTypeDefinition)aeTypeDefinition;
			throw new RuntimeException("AE element must be a instance of XSDComplexTypeDefinition. not a "+aeSimpleTypeDefinition);
		}
	}
	
	/**
	 * Accepts only a complex type whose content is a particle holding a model group. The copy
	 * keeps that group's compositor and uses the occurrence bounds passed in.
	 */
	private void buildHeadComplexType(XSDModelGroup root, XSDComplexTypeDefinition aeComplexTypeDefinition, String name, int minOccurs, int maxOccurs, String hidepath){
		XSDComplexTypeContent aeComplexTypeContent=aeComplexTypeDefinition.getContent();
		if(aeComplexTypeContent instanceof XSDSimpleTypeDefinition){
			throw new RuntimeException("AE XSDComplexTypeDefinition not support including XSDSimpleTypeDefinition");
		}else{
			XSDParticle aeParticle=(XSDParticle)aeComplexTypeContent;
			
			XSDParticleContent aeParticleContent=aeParticle.getContent();
			if(aeParticleContent instanceof XSDModelGroupDefinition){
				throw new RuntimeException("AE XSDComplexTypeDefinition not support including XSDModelGroupDefinition");
			} else {
				XSDTerm aeTerm=(XSDTerm)aeParticleContent;
				if(aeTerm instanceof XSDElementDeclaration){
					throw new RuntimeException("AE XSDComplexTypeDefinition can't including XSDElementDeclaration");
				} else if(aeTerm instanceof XSDWildcard){
					throw new RuntimeException("AE XSDComplexTypeDefinition can't including XSDWildcard");
				} else {
					XSDModelGroup aeModelGroup=(XSDModelGroup)aeTerm;
					XSDModelGroup include=XSDUtility.addComplexTypeElement(root, name, name+"Type", minOccurs, maxOccurs, aeModelGroup.getCompositor());
					// must be get all ElementDeclarations and include base type.
					List<XSDParticle> particles=new ArrayList<XSDParticle>();
					XSDTypeDefinition anyType = aeModelGroup.getSchema().getSchemaForSchema().resolveTypeDefinition("anyType");
					// For a derived type, the particles of the base type's model group are placed
					// before the type's own, so inherited fields come first in the copy.
					if(aeComplexTypeDefinition.getBaseType().equals(anyType)){
						particles.addAll(aeModelGroup.getContents());
					} else {
						XSDTypeDefinition baseType = aeComplexTypeDefinition.getBaseType();
						if(baseType instanceof XSDComplexTypeDefinition){
							XSDComplexTypeContent baseComplexTypeContent =((XSDComplexTypeDefinition)baseType).getContent();
							if(baseComplexTypeContent instanceof XSDParticle){
								XSDParticleContent baseParticleContent = ((XSDParticle)baseComplexTypeContent).getContent();
								if(baseParticleContent instanceof XSDModelGroup){
									particles.addAll(((XSDModelGroup)baseParticleContent).getContents());
								}
							}
						}
						particles.addAll(aeModelGroup.getContents());
					}
					buildHeadModelGroup(include, aeModelGroup, particles, hidepath);
				}
			}
		}
	}
	
	/**
	 * Walks the collected particles in order, copying wildcards and elements into root and
	 * skipping fields by the rules below. Nested model groups and group references throw.
	 */
	private void buildHeadModelGroup(XSDModelGroup root, XSDModelGroup aeModelGroup, List<XSDParticle> particles, String hidepath){
		for(XSDParticle aeChildParticle:particles){
			XSDParticleContent aeChildParticleContent=aeChildParticle.getContent();
			if(aeChildParticleContent instanceof XSDModelGroupDefinition){
				throw new RuntimeException("AE XSDModelGroup not support including XSDModelGroupDefinition");
			} else {
				XSDTerm aeChildTerm=(XSDTerm)aeChildParticleContent;
				if(aeChildTerm instanceof XSDModelGroup){
					throw new RuntimeException("AE XSDModelGroup not support including XSDModelGroup");
				} else if(aeChildTerm instanceof XSDWildcard){
					XSDWildcard aeChildWildcard=(XSDWildcard)aeChildTerm;
					// A new wildcard and particle are built so the AE schema's own particles stay
					// where they are. Process contents, namespace constraint and occurrences are
					// copied over.
					XSDWildcard wildcard=XSDFactory.eINSTANCE.createXSDWildcard();
					wildcard.setProcessContents(aeChildWildcard.getProcessContents());
					wildcard.setNamespaceConstraintCategory(aeChildWildcard.getNamespaceConstraintCategory());
					wildcard.getNamespaceConstraint().addAll(aeChildWildcard.getNamespaceConstraint());
					
					XSDParticle particle = XSDFactory.eINSTANCE.createXSDParticle();
					particle.setContent(wildcard);
					particle.setMinOccurs(aeChildParticle.getMinOccurs());
					particle.setMaxOccurs(aeChildParticle.getMaxOccurs());
					root.getContents().add(particle);
				} else {
					XSDElementDeclaration aeChildElementDeclaration=(XSDElementDeclaration)aeChildTerm;
					String name = aeChildElementDeclaration.getName();
					
					// unless show911 is set, fields with maxOccurs 911 are hidden and recorded in the filter
					if(!show911){
						// For example, a field "x" under hidepath "/a" with maxOccurs 911 is left
						// out, and "/a/x" is added to the filter.
						if(aeChildParticle.getMaxOccurs() == 911){
							filter.add(hidepath+"/"+name);
							continue;
						}
					}
					
					// For async output only the message ID field is copied, as a required single
					// element, and every other field is dropped.
					if(asyncoutput){
						if(name.equalsIgnoreCase(aeInfo.getMessageIDFld())){
							XSDUtility.addSimpleTypeElement(root, name, aeChildElementDeclaration.getType().getName(), 1, 1);
						}
						continue;
					} else{
						if(name.equalsIgnoreCase(aeInfo.getPayLoadFld())){
							// the body is optional when the AE payload field is optional.
							payloadOptional= ((aeChildParticle.getMinOccurs() == 0) ? true : false);
							continue;
						} else if(name.equalsIgnoreCase(aeInfo.getClosureFld())){
							// A closure field whose type is not xs:string is copied as optional
							// and single. A string-typed closure falls through and is copied like
							// any other field.
							if(!((XSDTypeDefinition)aeChildElementDeclaration.getType()).equals(aeModelGroup.getSchema().getSchemaForSchema().resolveSimpleTypeDefinition("string"))){
								XSDUtility.addSimpleTypeElement(root, name, aeChildElementDeclaration.getType().getName(), 0, 1);
								continue;
							}
						}
					}
					
					// Operation and protocol ID fields are dropped unless the AE info comes from
					// BC.
					if (!aeInfo.isFromBC() && (name.equals(aeInfo.getOperationIDFld())
						|| name.equals(aeInfo.getProtocolIDFld()))) {
						continue;
					}
					
					if(aeChildElementDeclaration.getType() instanceof XSDSimpleTypeDefinition){
						XSDUtility.addSimpleTypeElement(root, aeChildElementDeclaration.getName(), aeChildElementDeclaration.getType().getName(), aeChildParticle.getMinOccurs(), aeChildParticle.getMaxOccurs());
					} else {
						// Complex children recurse with the path extended: for example, "/a" plus
						// "b" gives "/a/b".
						buildHeadElement(root, aeChildElementDeclaration, aeChildElementDeclaration.getName(), aeChildParticle.getMinOccurs(), aeChildParticle.getMaxOccurs(), hidepath+"/"+aeChildElementDeclaration.getName());
					}
				}
			}
		}
	}
	
	private void generateBody(XSDModelGroup rootType){
		if(body){
			bodySchema=buildBody(rootType);
		} else {
			bodySchema=false;
		}
		if(!bodySchema){
			// create default body element.
			XSDModelGroup bodyModelGroup=XSDUtility.addComplexTypeElement(rootType, ELEMENT_BODY, ELEMENT_BODY+"Type", payloadOptional?0:1, 1, XSDCompositor.SEQUENCE_LITERAL);
			XSDUtility.addSimpleTypeElement(bodyModelGroup, "stringData", "string", 1, 1);
		}
	}
	
	private boolean buildBody(XSDModelGroup rootType){
		if(operationInfo==null){
			return false;
		}
		// The input flag chooses between the operation's input and output schemas.
		EList list=input?operationInfo.getInputSchemas():operationInfo.getOutputSchemas();
		if(list.size()==0){
			return false;
		}
		// Several schemas become a choice, so two schemas give a body holding either dependent-0
		// or dependent-1; a single schema gives a sequence.
		XSDCompositor compositor=list.size()>1?XSDCompositor.CHOICE_LITERAL:XSDCompositor.SEQUENCE_LITERAL;
		// collect the root elements of the operation schemas, keyed by root element name.
		Map<String, XSDElementDeclaration> elements=new HashMap<String, XSDElementDeclaration>();
		for(Iterator iterator=list.iterator();iterator.hasNext();){
			BCSchemaInfo schemaInfo=(BCSchemaInfo)iterator.next();
			String rootElementName=schemaInfo.getRootElementName();
			XSDElementDeclaration newElementDeclaration=getOperationSchemaElement(schemaInfo);
			XSDElementDeclaration oldElementDeclaration=(XSDElementDeclaration)elements.get(rootElementName);
			// Root elements are keyed by name, so a later schema with the same root element name
			// replaces an earlier one. Schemas that do not resolve are skipped.
			if(oldElementDeclaration==null||newElementDeclaration!=oldElementDeclaration){
				if(newElementDeclaration!=null)
					elements.put(rootElementName, newElementDeclaration);
			}
		}
		// If no schema resolves, returning false makes generateBody add the default body.
		if(elements.size()==0){
			return false;
		} else {
			// placeholder children, replaced by references in resolve.
			XSDModelGroup modelGroup=XSDUtility.addComplexTypeElement(rootType, ELEMENT_BODY, ELEMENT_BODY+"Type", payloadOptional?0:1, 1, compositor);
			int index=0;
			for(Map.Entry<String,XSDElementDeclaration> elementEntry:elements.entrySet()){
				dependences.add(elementEntry.getValue());
				// Each placeholder is a string element only until resolve replaces it with a
				// reference to the collected element.
				XSDUtility.addSimpleTypeElement(modelGroup, ELEMENT_DEPENDENT_PREFIX+(index++), "string" , 1, 1); 
			}
			return true;
		}
	}
	
	// Returns the root element of the user-defined schema, or null if it cannot be resolved.
	private XSDElementDeclaration getOperationSchemaElement(BCSchemaInfo schemaInfo){
		// For example, project "P" and schema name "S/a.xsd" give "platform:/resource/P/S/a.xsd",
		// resolved against the connection's resource.
		String location = "platform:/resource/"+bcSchemas.getProject().getName()+"/"+schemaInfo.getSchemaName();
		XSDSchema schema = null;
		try{
			schema = CacheServiceHelper.INSTANCE.resolveSchema(bcSchemas.getBcConnection().eResource(), location);
		}catch(Exception e){
			// schema does not exist or cannot be parsed.
		}
		// Any exception while resolving leaves schema null, so buildBody skips this operation
		// schema.
		return schema==null?null:schema.resolveElementDeclaration(schemaInfo.getRootElementName());
	}
}
