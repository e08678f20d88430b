// Stand-in for the palette's design model (EMF): its metamodel; builds the EPackage and EFactory of the model with Ecore.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Holds the metamodel as two singletons: PACKAGE lists one EClass per model type, and FACTORY
 * builds the matching implementation class. The static block fills PACKAGE with the classes and
 * their features, then links package and factory to each other. Every Impl constructor looks up
 * its EClass in PACKAGE, so that block has run before the first model object exists.
 */
public final class BcsrModel {
    /** The package: one EClass per model interface. */
    public static final class BcsrPackageImpl extends EPackageImpl implements BcsrPackage {
        /**
         * Sets only the name, namespace URI and prefix, from the constants of BcsrPackage; the
         * classifiers are added later by the static block.
         */
        BcsrPackageImpl() {
            setName(eNAME);
            setNsURI(eNS_URI);
            setNsPrefix(eNS_PREFIX);
        }

        /**
         * Casts the classifier of that name to EClass. For example, getClass("BCSchema") returns
         * the class made for bcschema, and a name the static block never added gives null. This
         * overloads Object.getClass() by its parameter; it does not override it.
         */
        public EClass getClass(String name) {
            return (EClass) getEClassifier(name);
        }
    }

    /** The factory: creates the implementation of each class. */
    public static final class BcsrFactoryImpl extends EFactoryImpl implements BcsrFactory {
        /**
         * Dispatches on the EClass name alone, so an EClass from another package that has one of
         * these names also gets a typed object; the seven branches mirror the seven classes added
         * in the static block.
         */
        public EObject create(EClass c) {
            if (c.getName().equals("BCConnection")) {
                return new BCConnectionImpl();
            }
            if (c.getName().equals("BCAEInfo")) {
                return new BCAEInfoImpl();
            }
            if (c.getName().equals("BCCertificate")) {
                return new BCCertificateImpl();
            }
            if (c.getName().equals("BCOperation")) {
                return new BCOperationImpl();
            }
            if (c.getName().equals("BCOperationInfo")) {
                return new BCOperationInfoImpl();
            }
            if (c.getName().equals("BCSchema")) {
                return new BCSchemaImpl();
            }
            if (c.getName().equals("BCSchemaInfo")) {
                return new BCSchemaInfoImpl();
            }
            // Any other name ends in this exception instead of a dynamic object, including a class
            // added to PACKAGE without a matching branch here.
            throw new IllegalArgumentException("No class " + c.getName());
        }

        /**
         * Each typed create method returns the same implementation that create gives for the class
         * of that name, without going through the EClass.
         */
        public BCConnection createBCConnection() {
            return new BCConnectionImpl();
        }

        public BCAEInfo createBCAEInfo() {
            return new BCAEInfoImpl();
        }

        public BCCertificate createBCCertificate() {
            return new BCCertificateImpl();
        }

        public BCOperation createBCOperation() {
            return new BCOperationImpl();
        }

        public BCOperationInfo createBCOperationInfo() {
            return new BCOperationInfoImpl();
        }

        public BCSchema createBCSchema() {
            return new BCSchemaImpl();
        }

        public BCSchemaInfo createBCSchemaInfo() {
            return new BCSchemaInfoImpl();
        }
    }

    /**
     * By textual order this is built before FACTORY and before the static block runs, so the block
     * can add classifiers to it.
     */
    public static final BcsrPackageImpl PACKAGE = new BcsrPackageImpl();
    public static final BcsrFactoryImpl FACTORY = new BcsrFactoryImpl();

    static {
        // Every EClass is created and registered before the first feature, because the references
        // further down take those classes as their types.
        EcoreFactory f = EcoreFactory.eINSTANCE;
        EClass bcconnection = f.createEClass();
        bcconnection.setName("BCConnection");
        PACKAGE.getEClassifiers().add(bcconnection);
        EClass bcaeinfo = f.createEClass();
        bcaeinfo.setName("BCAEInfo");
        PACKAGE.getEClassifiers().add(bcaeinfo);
        EClass bccertificate = f.createEClass();
        bccertificate.setName("BCCertificate");
        PACKAGE.getEClassifiers().add(bccertificate);
        EClass bcoperation = f.createEClass();
        bcoperation.setName("BCOperation");
        PACKAGE.getEClassifiers().add(bcoperation);
        EClass bcoperationinfo = f.createEClass();
        bcoperationinfo.setName("BCOperationInfo");
        PACKAGE.getEClassifiers().add(bcoperationinfo);
        EClass bcschema = f.createEClass();
        bcschema.setName("BCSchema");
        PACKAGE.getEClassifiers().add(bcschema);
        EClass bcschemainfo = f.createEClass();
        bcschemainfo.setName("BCSchemaInfo");
        PACKAGE.getEClassifiers().add(bcschemainfo);
        // Each call declares one feature by name; the string keys in the Impl getters and setters
        // must match these names exactly.
        attribute(bcconnection, "installationName", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "protocol", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "ppTransport", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "smartId", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jdbcType", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jdbcDriver", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jdbcUrl", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jdbcUsername", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jdbcPassword", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsInstallationName", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsInstallationPrefix", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsJndiContextFactory", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsJndiContextUrl", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsJndiUsername", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsJndiPassword", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsJmsUsername", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsJmsPassword", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsQueueConnectionFactory", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsTopicConnectionFactory", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "jmsExpectedJmsServerHostName", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvInstallationName", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvSubjectPrefix", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvService", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvNetwork", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvDaemon", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvQualityService", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvLocalCmName", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvPreregisteredBCQueueName", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvFileBasedLedger", EcorePackage.Literals.ESTRING, false);
        attribute(bcconnection, "rvLocalDistributedQueueName", EcorePackage.Literals.ESTRING, false);
        // EBoolean attributes read back as false and EInt attributes as 0 until set, since Ecore
        // uses the primitive defaults of those types.
        attribute(bcconnection, "useSmartId", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "updatePPTransport", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsSecured", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsStrongCiphersOnly", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsUseTrace", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsVerifyJmsServer", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsReconnect", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsAutoConfirm", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsAutoCreateDestinations", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "rvAutoConfirm", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "rvUseProcessBasedLedger", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "rvQueueSettings", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "supportsTid", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcconnection, "jmsReconnectMaxDuration", EcorePackage.Literals.EINT, false);
        attribute(bcconnection, "rvSchedulerActivation", EcorePackage.Literals.EINT, false);
        attribute(bcconnection, "rvSchedulerHeartbeat", EcorePackage.Literals.EINT, false);
        attribute(bcconnection, "rvSchedulerWeight", EcorePackage.Literals.EINT, false);
        attribute(bcconnection, "rvWorkerCompleteTime", EcorePackage.Literals.EINT, false);
        attribute(bcconnection, "rvWorkerTasks", EcorePackage.Literals.EINT, false);
        attribute(bcconnection, "rvWorkerWeight", EcorePackage.Literals.EINT, false);
        // This is the only many-valued attribute: with upper bound -1, its eGet returns a list of
        // strings instead of one string.
        attribute(bcconnection, "protocols", EcorePackage.Literals.ESTRING, true);
        // Every reference is containment, so the operations, AE infos, schemas, operation infos
        // and certificates added to these lists are owned by the connection. Adding one of them to
        // another container moves it out of this list.
        reference(bcconnection, "importedOperations", bcoperation, true);
        reference(bcconnection, "aeInfoList", bcaeinfo, true);
        reference(bcconnection, "schemaList", bcschema, true);
        reference(bcconnection, "opInfoList", bcoperationinfo, true);
        reference(bcconnection, "jmsTrustedJmsServerCertificates", bccertificate, true);
        attribute(bcaeinfo, "name", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "aeClassName", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "baseType", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "subject", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "closureFld", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "messageIDFld", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "operationIDFld", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "payLoadFld", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "protocolIDFld", EcorePackage.Literals.ESTRING, false);
        attribute(bcaeinfo, "fromBC", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcaeinfo, "miscMsg", EcorePackage.Literals.EBOOLEAN, false);
        // Holds a single BCSchemaInfo, while BCOperationInfo below keeps lists of them for its
        // input and output schemas. All of these are contained, so one BCSchemaInfo object can sit
        // in only one of these places at a time.
        reference(bcaeinfo, "aeSchemaDetails", bcschemainfo, false);
        attribute(bccertificate, "data", EcorePackage.Literals.ESTRING, false);
        attribute(bcoperation, "name", EcorePackage.Literals.ESTRING, false);
        attribute(bcoperationinfo, "name", EcorePackage.Literals.ESTRING, false);
        attribute(bcoperationinfo, "notify", EcorePackage.Literals.EBOOLEAN, false);
        reference(bcoperationinfo, "inputSchemas", bcschemainfo, true);
        reference(bcoperationinfo, "outputSchemas", bcschemainfo, true);
        attribute(bcschema, "name", EcorePackage.Literals.ESTRING, false);
        attribute(bcschema, "content", EcorePackage.Literals.ESTRING, false);
        attribute(bcschema, "compressed", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcschema, "parseSchema", EcorePackage.Literals.EBOOLEAN, false);
        attribute(bcschemainfo, "schemaName", EcorePackage.Literals.ESTRING, false);
        attribute(bcschemainfo, "rootElementName", EcorePackage.Literals.ESTRING, false);
        attribute(bcschemainfo, "schemaNamespace", EcorePackage.Literals.ESTRING, false);
        attribute(bcschemainfo, "validationType", EcorePackage.Literals.ESTRING, false);
        // Its type is Ecore's EObject, so the list accepts objects of any EClass, not only classes
        // of this package; those objects also become contained by the connection.
        reference(bcconnection, "substitutionBindings", EcorePackage.Literals.EOBJECT, true);
        // Links package and factory both ways, so PACKAGE.getEFactoryInstance().create(c) goes
        // through create above and returns the typed Impl instead of a plain dynamic object.
        PACKAGE.setEFactoryInstance(FACTORY);
        FACTORY.setEPackage(PACKAGE);
    }

    /**
     * Not instantiable; only the static members are used.
     */
    private BcsrModel() {
    }

    /**
     * Adds a new attribute to c. A true many gives upper bound -1, Ecore's unbounded value, and
     * false gives 1; for example, attribute(bcschema, "compressed", EBOOLEAN, false) declares a
     * single boolean.
     */
    private static void attribute(EClass c, String name, EDataType type, boolean many) {
        EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
        a.setName(name);
        a.setEType(type);
        a.setUpperBound(many ? -1 : 1);
        c.getEStructuralFeatures().add(a);
    }

    /**
     * Works like attribute, but declares a reference whose values are objects of the given type.
     */
    private static void reference(EClass c, String name, EClassifier type, boolean many) {
        EReference r = EcoreFactory.eINSTANCE.createEReference();
        r.setName(name);
        r.setEType(type);
        // Each reference is made containment with no opposite: the referenced object gets the
        // holder as its eContainer, and removing or moving it changes that ownership.
        r.setContainment(true);
        r.setUpperBound(many ? -1 : 1);
        c.getEStructuralFeatures().add(r);
    }
}
