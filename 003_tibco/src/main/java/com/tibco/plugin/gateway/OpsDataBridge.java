/*
 * Bridges gateway service objects and the process data tree in both directions. The Class methods
 * declare schema elements for one activity's input or output, and the Data methods either fill
 * those elements from a service object or read them back into it. The four public entry points
 * dispatch on service type to a Class/Data pair for each of five service kinds. Within each pair,
 * the activity name (preProcessor, processor, postProcessor, errorProcessor, and for one kind
 * createSyncReply) selects the elements. Java objects cross the tree as string tokens returned by
 * ProcessContext.checkinObject, and are taken back with removeCheckedObject from the context first
 * and GatewayBootstrap second. Mapped error fields and mapping failures end up as a
 * ServiceException set on the service, so each Data method must keep to the element names its
 * Class method declares.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.DMZService;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBBMHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

/**
 * Holds only static members and no instance fields; every method receives the service object, tree
 * node, context and trace it works on as parameters.
 */
public class OpsDataBridge implements GatewayPluginConstants, RuntimeConstants {

  /**
   * Element names for the boolean hint flags, shared by the Class methods that declare them and
   * the Data methods that write them, so a change here renames both the declared element and the
   * written one.
   */
  public static final String HINT_HYBERNATE = "hybernate";
  public static final String HINT_SYNC_ACK = "syncAck";
  public static final String HINT_ASYNC_ACK = "asyncAck";
  public static final String HINT_CONTINUE = "continue";
  public static final String HINT_CHKPT = "checkpoint";
  public static final String HINT_EXECUTE_IN_THREAD = "executeinThread";
  public static final String HINT_LOOP = "loop";
  public static final String HINT_END = "end";
  public static final String HINT_ERROR = "error";
  public static final String HINT_ROUTE = "route";
  public static final String HINT_STREAMING = "streaming";

  /**
   * Declares the output-side elements for one activity of one service type by calling the matching
   * sAppendClassFor method with bOutput true. serviceType is compared by exact class name, so a
   * subclass name matches no branch and nothing is added. A null serviceType or name also adds
   * nothing.
   */
  public static void sAppendOpsOutputClass(
      MutableType rootType,
      String serviceType,
      String name) {
    if (serviceType == null || name == null) {
      return;
    }

    if (serviceType.equals(IBMSHService.class.getName())) {
      sAppendClassForIBMSHService(rootType, name, true);
    } else if (serviceType.equals(OBMSHService.class.getName())) {
      sAppendClassForOBMSHService(rootType, name, true);
    } else if (serviceType.equals(IBBMHService.class.getName())) {
      sAppendClassForIBBMHService(rootType, name, true);
    } else if (serviceType.equals(OBBMHService.class.getName())) {
      sAppendClassForOBBMHService(rootType, name, true);
    } else if (serviceType.equals(DMZService.class.getName())) {
      sAppendClassForDMZService(rootType, name, true);
    }
  }

  /**
   * Fills outputRoot from serviceObj for the named activity, mirroring sAppendOpsOutputClass.
   * Unlike that method it matches with instanceof, so subclasses of the five service classes are
   * handled too, and the first matching branch wins. name is not checked for null here, and every
   * per-type method calls name.equals on it, so a non-null name is a precondition whenever
   * serviceObj is one of the five types.
   */
  public static void sAppendOpsOutputData(
      ProcessContext context,
      XiNode outputRoot,
      AbstractService serviceObj,
      String name,
      BCTrace gtrc) {
    // A null root or service writes nothing. The context and trace are not checked here and are
    // used only in the branches that need them.
    if (outputRoot == null || serviceObj == null) {
      return;
    }

    if (serviceObj instanceof IBMSHService) {
      sAppendDataForIBMSHService(context, outputRoot, (IBMSHService) serviceObj, name, true, gtrc);
    } else if (serviceObj instanceof OBMSHService) {
      sAppendDataForOBMSHService(
          context,
          outputRoot,
          (OBMSHService) serviceObj,
          name,
          true,
          gtrc);
    } else if (serviceObj instanceof IBBMHService) {
      sAppendDataForIBBMHService(
          context,
          outputRoot,
          (IBBMHService) serviceObj,
          name,
          true,
          gtrc);
    } else if (serviceObj instanceof OBBMHService) {
      sAppendDataForOBBMHService(
          context,
          outputRoot,
          (OBBMHService) serviceObj,
          name,
          true,
          gtrc);
    } else if (serviceObj instanceof DMZService) {
      sAppendDataForDMZService(context, outputRoot, (DMZService) serviceObj, name, true, gtrc);
    }
  }

  /**
   * Declares the input-side elements. Before dispatching, it always adds a required element named
   * by the serviceType string itself, typed as a Java object reference. This happens even when
   * serviceType matches none of the five classes, and in that case it is the only element added.
   */
  public static void sAppendOpsInputClass(
      MutableType rootType,
      String serviceType,
      String name) {
    if (serviceType == null || name == null) {
      return;
    }

    MutableSupport.addRequiredLocalElement(
        rootType,
        "" + serviceType,
        UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);

    // Same exact-name dispatch as the output side, but with bOutput false, so each per-type method
    // takes its input branch.
    if (serviceType.equals(IBMSHService.class.getName())) {
      sAppendClassForIBMSHService(rootType, name, false);
    } else if (serviceType.equals(OBMSHService.class.getName())) {
      sAppendClassForOBMSHService(rootType, name, false);
    } else if (serviceType.equals(IBBMHService.class.getName())) {
      sAppendClassForIBBMHService(rootType, name, false);
    } else if (serviceType.equals(OBBMHService.class.getName())) {
      sAppendClassForOBBMHService(rootType, name, false);
    } else if (serviceType.equals(DMZService.class.getName())) {
      sAppendClassForDMZService(rootType, name, false);
    }
  }

  /**
   * Reads inputRoot back into serviceObj for the named activity through the per-type Data method
   * with bOutput false. This is the side where tokens become objects again and where mapped error
   * fields turn into a ServiceException.
   */
  public static void sAppendOpsInputData(
      ProcessContext context,
      XiNode inputRoot,
      AbstractService serviceObj,
      String name,
      BCTrace gtrc) {
    if (inputRoot == null || serviceObj == null) {
      return;
    }

    if (serviceObj instanceof IBMSHService) {
      sAppendDataForIBMSHService(context, inputRoot, (IBMSHService) serviceObj, name, false, gtrc);
    } else if (serviceObj instanceof OBMSHService) {
      sAppendDataForOBMSHService(
          context,
          inputRoot,
          (OBMSHService) serviceObj,
          name,
          false,
          gtrc);
    } else if (serviceObj instanceof IBBMHService) {
      sAppendDataForIBBMHService(
          context,
          inputRoot,
          (IBBMHService) serviceObj,
          name,
          false,
          gtrc);
    } else if (serviceObj instanceof OBBMHService) {
      sAppendDataForOBBMHService(
          context,
          inputRoot,
          (OBBMHService) serviceObj,
          name,
          false,
          gtrc);
    } else if (serviceObj instanceof DMZService) {
      sAppendDataForDMZService(context, inputRoot, (DMZService) serviceObj, name, false, gtrc);
    }
  }

  // ibmsh

  public static void sAppendClassForIBMSHService(
      MutableType rootType,
      String name,
      boolean bOutput) {
    // Output schema for the IBMSH activities. Object references and closures are optional because
    // the Data method writes them only when the service holds the object. Hint flags are required
    // because it always writes them, in the same order as declared here.
    if (bOutput) {
      if (name.equals("preProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        // confirmation-closure is written only alongside the SyncReply token, taken from that
        // reply's confirmation ID.
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
        MutableSupport.addRequiredLocalElement(rootType, HINT_SYNC_ACK, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        // streaming is the only flag in this group not read through isHintSet; the Data method
        // takes it from isStreamingContent.
        MutableSupport.addRequiredLocalElement(rootType, HINT_STREAMING, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("processor")) {
        // processor exposes the inbound reply context instead of a SyncReply, and it is the only
        // IBMSH activity that also reports route and hybernate.
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + IBMsgReplyContext.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
        MutableSupport.addRequiredLocalElement(rootType, HINT_ASYNC_ACK, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_ROUTE, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_HYBERNATE, XSDL.BOOLEAN);
      } else if (name.equals("postProcessor")) {
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("errorProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + ErrorReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
      }
    } else {
      // preProcessor input declares nothing, and the Data method reads nothing for it either.
      if (name.equals("preProcessor")) {}

      else if (name.equals("processor")) {
        // processor input takes back a Confirmation token plus optional error fields. An errorMsg
        // here becomes a ServiceException on the service.
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + Confirmation.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);

        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      } else if (name.equals("postProcessor")) {
        // postProcessor input takes back a SyncReply token with optional error fields. The Data
        // method type-checks the object behind it.
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);

        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      } else if (name.equals("errorProcessor")) {
        // errorProcessor input carries only the error fields, and they are applied only when the
        // service has no exception yet.
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    }
  }

  /**
   * Writes (bOutput true) or reads (bOutput false) the IBMSH elements for the named activity; an
   * unrecognised name does nothing. On output, each held object is checked into the context and
   * its token is written as text. On input, tokens are resolved back to objects, and a failure or
   * a mapped errorMsg becomes a ServiceException on serviceObj.
   */
  public static void sAppendDataForIBMSHService(
      ProcessContext context,
      XiNode root,
      IBMSHService serviceObj,
      String name,
      boolean bOutput,
      BCTrace gtrc) {
    String refToken = null;

    if (bOutput) {
      if (name.equals("preProcessor")) {
        // The SyncReply is checked into the process context, and the same token is also passed to
        // GatewayBootstrap.checkinObject, so the readers' fallback lookup through GatewayBootstrap
        // can use it.
        SyncReply msg = serviceObj.getSyncReply();
        if (msg != null) {
          refToken = context.checkinObject(msg);
          GatewayBootstrap.checkinObject(msg, refToken);
          XiChild.appendString(root, ExpandedName.makeName("" + SyncReply.class.getName()), refToken);
          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              msg.getConfirmationID());
        }

        // Each flag is isHintSet for this activity name with a fixed hint number. Across this
        // class, 2 is always written as syncAck, 4 as asyncAck, 16 as checkpoint, 32 as loop, 64
        // as end, 1 as hybernate and 1024 as route.
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_SYNC_ACK),
            serviceObj.isHintSet("preProcessor", 2));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("preProcessor", 16));
        // Unlike the other flags, streaming does not depend on the activity name passed in.
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_STREAMING),
            serviceObj.isStreamingContent());
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("preProcessor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("preProcessor", 64));
      } else if (name.equals("processor")) {
        // The reply context is cast to IBMsgReplyContext. Unlike the preProcessor SyncReply, it is
        // checked only into the process context and is not passed to GatewayBootstrap.
        IBMsgReplyContext replyCtxt = (IBMsgReplyContext) serviceObj.getMsgReplyContext();
        if (replyCtxt != null) {
          refToken = context.checkinObject(replyCtxt);
          XiChild.appendString(
              root,
              ExpandedName.makeName("" + IBMsgReplyContext.class.getName()),
              refToken);
          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              replyCtxt.getReplyClosure());
        }

        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_ASYNC_ACK),
            serviceObj.isHintSet("processor", 4));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("processor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("processor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("processor", 64));
        // route and hybernate are written only for processor in this service type, matching the
        // required elements declared for it.
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_ROUTE),
            serviceObj.isHintSet("processor", 1024));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_HYBERNATE),
            serviceObj.isHintSet("processor", 1));
      } else if (name.equals("postProcessor")) {
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("postProcessor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("postProcessor", 64));
      } else if (name.equals("errorProcessor")) {
        // The ErrorReply goes into both stores under one token. Its confirmation ID is written as
        // confirmation-closure, mirroring the preProcessor SyncReply handling.
        ErrorReply msg = serviceObj.getErrorReply();
        if (msg != null) {
          refToken = context.checkinObject(msg);
          GatewayBootstrap.checkinObject(msg, refToken);
          XiChild.appendString(root, ExpandedName.makeName("" + ErrorReply.class.getName()), refToken);
          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              msg.getConfirmationID());
        }
      }
    } else {
      if (name.equals("preProcessor")) {

      } else if (name.equals("processor")) {
        // The mapped error fields are read before the token lookup, so a mapped errorMsg takes
        // precedence over the generic placeholders set in the catch below.
        String errorMsg = null;
        String errorCode = null;
        errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));
        errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));

        refToken = XiChild.getString(root, ExpandedName.makeName("" + Confirmation.class.getName()));
        if (refToken != null) {
          try {
            // The token is removed from the process context first. If that returns null, the
            // GatewayBootstrap entry is used instead; otherwise the GatewayBootstrap entry is
            // removed as well, so neither store keeps the object. If neither store has it,
            // setDMZConfirmation receives null.
            Confirmation conf = (Confirmation) context.removeCheckedObject(refToken);
            if (conf == null) {
              conf = (Confirmation) GatewayBootstrap.removeCheckedObject(refToken);
            } else {
              GatewayBootstrap.removeCheckedObject(refToken);
            }
            serviceObj.setDMZConfirmation(conf);
          } catch (Exception e) {
            if (errorMsg == null) {
              errorMsg = "DATAMAPPING_ERRORMSG";
              errorCode = "DATAMAPPING_ERRORCODE";
            }
            gtrc.error(e);
          }
        }

        // Only errorMsg decides whether an exception is set. For example, a mapped errorCode "E1"
        // with no errorMsg sets nothing, while errorMsg "timeout" with no errorCode yields a
        // ServiceException whose code is null.
        if (errorMsg != null) {
          serviceObj.setException(new ServiceException(errorCode, errorMsg));
        }
      } else if (name.equals("postProcessor")) {
        String errorMsg = null;
        String errorCode = null;
        errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));
        errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));

        refToken = XiChild.getString(root, ExpandedName.makeName("" + SyncReply.class.getName()));
        if (refToken != null) {
          try {
            // Here the removed object is type-checked instead of cast, so a wrong type gives a
            // descriptive message naming its class and value rather than an exception. That
            // message and code overwrite any mapped error fields, whereas the catch below keeps a
            // mapped errorMsg.
            Object tempObj = context.removeCheckedObject(refToken);
            SyncReply msg = null;
            if (tempObj != null) {
              GatewayBootstrap.removeCheckedObject(refToken);
              if (tempObj instanceof SyncReply) {
                msg = (SyncReply) tempObj;
              } else {
                errorCode = "DATAMAPPING_ERRORCODE";
                errorMsg =
                    (
                      "Checked out unexpected object from BW process context, type ="
                          + tempObj.getClass().getName()
                          + "' value = "
                          + tempObj.toString()
                    );
                gtrc.error(errorMsg);
              }
            } else {
              // When the context has nothing, GatewayBootstrap is tried. A token found in neither
              // store leaves msg null and raises no error.
              tempObj = GatewayBootstrap.removeCheckedObject(refToken);
              if (tempObj != null) {
                if (tempObj instanceof SyncReply) {
                  msg = (SyncReply) tempObj;
                } else {
                  errorCode = "DATAMAPPING_ERRORCODE";
                  errorMsg =
                      (
                        "Checked out unexpected object from BC, type ="
                            + tempObj.getClass().getName()
                            + "' value = "
                            + tempObj.toString()
                      );
                  gtrc.error(errorMsg);
                }
              }
            }

            // setSyncReply is skipped when nothing usable was found, so the service keeps whatever
            // reply it already had.
            if (msg != null) {
              serviceObj.setSyncReply(msg);
            }
          } catch (Exception e) {
            if (errorMsg == null) {
              errorMsg = "DATAMAPPING_ERRORMSG";
              errorCode = "DATAMAPPING_ERRORCODE";
            }
            gtrc.error(e);
          }
        }

        if (errorMsg != null) {
          serviceObj.setException(new ServiceException(errorCode, errorMsg));
        }
      } else if (name.equals("errorProcessor")) {
        if (serviceObj.getException() == null) {
          // only set exception from data mapping if no exception was
          // set before
          String errorMsg = null;
          String errorCode = null;
          errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));
          errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));

          // A mapped errorCode without an errorMsg is ignored here, the same rule the other
          // readers follow.
          if (errorMsg != null) {
            serviceObj.setException(new ServiceException(errorCode, errorMsg));
          }
        }
      }
    }
  }

  // obmsh

  public static void sAppendClassForOBMSHService(
      MutableType rootType,
      String name,
      boolean bOutput) {
    // OBMSH output schema. The object-free activities declare only required hint flags. Only
    // postProcessor, createSyncReply and errorProcessor carry an optional SyncReply-named
    // reference.
    if (bOutput) {
      if (name.equals("preProcessor")) {
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_HYBERNATE, XSDL.BOOLEAN);
      } else if (name.equals("processor")) {
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("postProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("createSyncReply")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
        // reply-confirmation-closure is written only when a SyncReply exists and the service
        // returns a non-null reply context closure.
        MutableSupport.addOptionalLocalElement(rootType, "reply-confirmation-closure", XSDL.STRING);
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
      } else if (name.equals("errorProcessor")) {
        // For errorProcessor this element keeps the SyncReply class name, although the Data method
        // places an ErrorReply token in it.
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE); // as reply

        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    } else {
      // The input side declares elements only for errorProcessor; every other OBMSH activity takes
      // no input here.
      if (name.equals("errorProcessor")) {
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    }
  }

  /**
   * Writes or reads the OBMSH elements for the named activity. On input only errorProcessor is
   * read, matching the schema, and other names leave the service untouched.
   */
  public static void sAppendDataForOBMSHService(
      ProcessContext context,
      XiNode root,
      OBMSHService serviceObj,
      String name,
      boolean bOutput,
      BCTrace gtrc) {
    if (bOutput) {
      if (name.equals("preProcessor")) {
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("preProcessor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("preProcessor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("preProcessor", 64));
        // For this service type only preProcessor reports hybernate; processor and postProcessor
        // write checkpoint, loop and end.
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_HYBERNATE),
            serviceObj.isHintSet("preProcessor", 1));
      } else if (name.equals("processor")) {
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("processor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("processor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("processor", 64));
      } else if (name.equals("postProcessor")) {
        // The postProcessor SyncReply goes only into the process context, while createSyncReply
        // below also passes it to GatewayBootstrap.
        SyncReply msg = serviceObj.getSyncReply();
        if (msg != null) {
          String refToken = context.checkinObject(msg);
          XiChild.appendString(root, ExpandedName.makeName("" + SyncReply.class.getName()), refToken);
        }

        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("postProcessor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("postProcessor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("postProcessor", 64));
      } else if (name.equals("createSyncReply")) {
        // The closure and reply closure are written only when a SyncReply exists; the checkpoint
        // flag is written either way, matching its required schema element.
        SyncReply msg = serviceObj.getSyncReply();
        if (msg != null) {
          String refToken = context.checkinObject(msg);
          GatewayBootstrap.checkinObject(msg, refToken);
          XiChild.appendString(root, ExpandedName.makeName("" + SyncReply.class.getName()), refToken);
          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              msg.getConfirmationID());

          String replyClosure = serviceObj.getReplyMsgContextClosure();
          if (replyClosure != null) {
            XiChild.appendString(root, ExpandedName.makeName("reply-confirmation-closure"), replyClosure);
          }
        }

        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("createSyncReply", 16));
      } else if (name.equals("errorProcessor")) {
        // The ErrorReply token is stored under the SyncReply-named element. Its status code and
        // status message are also copied into errorCode and errorMsg, so the process can read them
        // as plain strings.
        ErrorReply msg = serviceObj.getErrorReply();
        if (msg != null) {
          String refToken = context.checkinObject(msg);
          XiChild.appendString(root, ExpandedName.makeName("" + SyncReply.class.getName()), refToken); // as reply

          XiChild.appendString(root, ExpandedName.makeName("errorCode"), msg.getStatusCode());
          XiChild.appendString(root, ExpandedName.makeName("errorMsg"), msg.getStatusMsg());
        }
      }
    } else {
      if (name.equals("errorProcessor")) {
        if (serviceObj.getException() == null) {
          // only set exception from data mapping if no exception was
          // set before
          String errorMsg = null;
          String errorCode = null;
          errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));
          errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));

          // A non-null errorMsg becomes the exception, with errorCode possibly null.
          if (errorMsg != null) {
            serviceObj.setException(new ServiceException(errorCode, errorMsg));
          }
        }
      }
    }
  }

  // ibbmh

  public static void sAppendClassForIBBMHService(
      MutableType rootType,
      String name,
      boolean bOutput) {
    if (bOutput) {
      // preProcessor, processor and errorProcessor each expose the inbound reply context as an
      // optional reference plus its closure. processor is the only one that carries both syncAck
      // and asyncAck.
      if (name.equals("preProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + IBMsgReplyContext.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
        MutableSupport.addRequiredLocalElement(rootType, HINT_SYNC_ACK, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("processor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + IBMsgReplyContext.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
        MutableSupport.addRequiredLocalElement(rootType, HINT_SYNC_ACK, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_ASYNC_ACK, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_HYBERNATE, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("postProcessor")) {
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("errorProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + IBMsgReplyContext.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
      }
    } else {
      // processor input requires mshClosure alongside an optional Confirmation token and error
      // fields.
      if (name.equals("processor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + Confirmation.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addRequiredLocalElement(rootType, "mshClosure", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      } else if (name.equals("postProcessor")) {
        // postProcessor input can bring back both a Confirmation and a SyncReply; the Data method
        // resolves each on its own.
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + Confirmation.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      } else if (name.equals("errorProcessor")) {
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    }
  }

  /**
   * Writes or reads the IBBMH elements for the named activity. The output side exposes the reply
   * context and hints. The input side resolves Confirmation and SyncReply tokens, applies
   * mshClosure, and turns errors into a ServiceException.
   */
  public static void sAppendDataForIBBMHService(
      ProcessContext context,
      XiNode root,
      IBBMHService serviceObj,
      String name,
      boolean bOutput,
      BCTrace gtrc) {
    if (bOutput) {
      String refToken = null;

      if (name.equals("preProcessor")) {
        // In preProcessor the reply context is checked into both stores under one token, then its
        // reply closure is written beside the token.
        IBMsgReplyContext replyCtxt = (IBMsgReplyContext) serviceObj.getMsgReplyContext();
        if (replyCtxt != null) {
          refToken = context.checkinObject(replyCtxt);
          GatewayBootstrap.checkinObject(replyCtxt, refToken);
          XiChild.appendString(
              root,
              ExpandedName.makeName("" + IBMsgReplyContext.class.getName()),
              refToken);

          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              replyCtxt.getReplyClosure());
        }

        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_SYNC_ACK),
            serviceObj.isHintSet("preProcessor", 2));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("preProcessor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("preProcessor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("preProcessor", 64));
      } else if (name.equals("processor")) {
        IBMsgReplyContext replyCtxt = (IBMsgReplyContext) serviceObj.getMsgReplyContext();

        String replyCtxtToken = null;
        if (replyCtxt != null) {
          replyCtxtToken = context.checkinObject(replyCtxt);
          // The reply context always goes into the process context, but it is passed to
          // GatewayBootstrap only when processor hint 2 is set, the same hint written as syncAck
          // below.
          if (serviceObj.isHintSet("processor", 2)) {
            GatewayBootstrap.checkinObject(replyCtxt, replyCtxtToken);
          }
          XiChild.appendString(
              root,
              ExpandedName.makeName("" + IBMsgReplyContext.class.getName()),
              replyCtxtToken);

          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              replyCtxt.getReplyClosure());
        }

        // The flags are appended in the order the schema declares them: syncAck, asyncAck,
        // checkpoint, loop, hybernate, then end.
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_SYNC_ACK),
            serviceObj.isHintSet("processor", 2));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_ASYNC_ACK),
            serviceObj.isHintSet("processor", 4));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("processor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("processor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_HYBERNATE),
            serviceObj.isHintSet("processor", 1));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("processor", 64));
      } else if (name.equals("postProcessor")) {
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("postProcessor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("postProcessor", 64));
      } else if (name.equals("errorProcessor")) {
        // errorProcessor checks the reply context into both stores unconditionally, unlike
        // processor, which does so only with hint 2 set.
        IBMsgReplyContext replyCtxt = (IBMsgReplyContext) serviceObj.getMsgReplyContext();
        String replyCtxtToken = null;
        if (replyCtxt != null) {
          replyCtxtToken = context.checkinObject(replyCtxt);
          GatewayBootstrap.checkinObject(replyCtxt, replyCtxtToken);
          XiChild.appendString(
              root,
              ExpandedName.makeName("" + IBMsgReplyContext.class.getName()),
              replyCtxtToken);

          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              replyCtxt.getReplyClosure());
        }
      }
    } else {
      if (name.equals("processor")) {
        // errorMsg, errorCode and mshClosure are all read before the token lookup, so a failure
        // while resolving the Confirmation cannot prevent them from being applied.
        String errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));
        String errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));

        String refToken = null;

        String mshClosure = XiChild.getString(root, ExpandedName.makeName("mshClosure"));

        refToken = XiChild.getString(root, ExpandedName.makeName("" + Confirmation.class.getName()));
        if (refToken != null) {
          try {
            // Same two-store removal as elsewhere: context first, GatewayBootstrap as fallback,
            // and both entries removed when the context had the object.
            Confirmation conf = (Confirmation) context.removeCheckedObject(refToken);
            if (conf == null) {
              conf = (Confirmation) GatewayBootstrap.removeCheckedObject(refToken);
            } else {
              GatewayBootstrap.removeCheckedObject(refToken);
            }
            serviceObj.setDMZConfirmation(conf);
          } catch (Exception e) {
            if (errorMsg == null) {
              errorMsg = "DATAMAPPING_ERRORMSG";
              errorCode = "DATAMAPPING_ERRORCODE";
            }
            gtrc.error(e);
          }
        }

        if (errorMsg != null) {
          serviceObj.setException(new ServiceException(errorCode, errorMsg));
        }
        // This is called on every pass. A missing mshClosure element (null) replaces whatever
        // closure the service held before.
        serviceObj.setMSHClosure(mshClosure);
      } else if (name.equals("postProcessor")) {
        // The Confirmation and the SyncReply are resolved in separate try blocks, so a failure on
        // one still lets the other be applied. The first failure sets the placeholders, and a
        // second failure leaves them alone because errorMsg is no longer null.
        String errorMsg = null;
        String errorCode = null;
        errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));
        errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));

        String refToken;
        refToken = XiChild.getString(root, ExpandedName.makeName("" + Confirmation.class.getName()));
        if (refToken != null) {
          try {
            Confirmation conf = (Confirmation) context.removeCheckedObject(refToken);
            if (conf == null) {
              conf = (Confirmation) GatewayBootstrap.removeCheckedObject(refToken);
            } else {
              GatewayBootstrap.removeCheckedObject(refToken);
            }
            serviceObj.setDMZConfirmation(conf);
          } catch (Exception e) {
            if (errorMsg == null) {
              errorMsg = "DATAMAPPING_ERRORMSG";
              errorCode = "DATAMAPPING_ERRORCODE";
            }
            gtrc.error(e);
          }
        }

        refToken = XiChild.getString(root, ExpandedName.makeName("" + SyncReply.class.getName()));
        if (refToken != null) {
          try {
            SyncReply msg = (SyncReply) context.removeCheckedObject(refToken);
            if (msg == null) {
              msg = (SyncReply) GatewayBootstrap.removeCheckedObject(refToken);
            } else {
              GatewayBootstrap.removeCheckedObject(refToken);
            }
            // setAsyncAckReply receives null when neither store holds the token.
            serviceObj.setAsyncAckReply(msg);
          } catch (Exception e) {
            if (errorMsg == null) {
              errorMsg = "DATAMAPPING_ERRORMSG";
              errorCode = "DATAMAPPING_ERRORCODE";
            }
            gtrc.error(e);
          }
        }

        if (errorMsg != null) {
          serviceObj.setException(new ServiceException(errorCode, errorMsg));
        }
      } else if (name.equals("errorProcessor")) {
        if (serviceObj.getException() == null) {
          // only set exception from data mapping if no exception was
          // set before
          String errorMsg = null;
          String errorCode = null;
          errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));
          errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));

          if (errorMsg != null) {
            serviceObj.setException(new ServiceException(errorCode, errorMsg));
          }
        }
      }
    }
  }

  // obbmh

  public static void sAppendClassForOBBMHService(
      MutableType rootType,
      String name,
      boolean bOutput) {
    if (bOutput) {
      // preProcessor exposes only an optional dmz-closure besides its flags. postProcessor is the
      // OBBMH activity that adds hybernate.
      if (name.equals("preProcessor")) {
        MutableSupport.addOptionalLocalElement(rootType, "dmz-closure", XSDL.STRING);
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
      } else if (name.equals("postProcessor")) {
        MutableSupport.addRequiredLocalElement(rootType, HINT_CHKPT, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_LOOP, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_END, XSDL.BOOLEAN);
        MutableSupport.addRequiredLocalElement(rootType, HINT_HYBERNATE, XSDL.BOOLEAN);
      } else if (name.equals("errorProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE); // as reply

        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    } else {
      // postProcessor input can carry a SyncReply or a Confirmation. The Data method consults the
      // Confirmation only when no SyncReply resolves.
      if (name.equals("postProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + Confirmation.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);

        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      } else if (name.equals("errorProcessor")) {
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    }
  }

  /**
   * Writes or reads the OBBMH elements for the named activity. On input, postProcessor prefers a
   * SyncReply over a Confirmation, and errorProcessor applies mapped error fields only when no
   * exception is set yet.
   */
  public static void sAppendDataForOBBMHService(
      ProcessContext context,
      XiNode root,
      OBBMHService serviceObj,
      String name,
      boolean bOutput,
      BCTrace gtrc) {
    if (bOutput) {
      if (name.equals("preProcessor")) {
        String dmzClosure = null;
        // The closure comes from getSyncResponseDMZClosure with the trace passed through. A null
        // result omits the optional element.
        dmzClosure = serviceObj.getSyncResponseDMZClosure(gtrc);
        if (dmzClosure != null) {
          XiChild.appendString(root, ExpandedName.makeName("dmz-closure"), dmzClosure);
        }

        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("preProcessor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("preProcessor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("preProcessor", 64));
      } else if (name.equals("postProcessor")) {
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_CHKPT),
            serviceObj.isHintSet("postProcessor", 16));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_LOOP),
            serviceObj.isHintSet("postProcessor", 32));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_END),
            serviceObj.isHintSet("postProcessor", 64));
        XiChild.appendBoolean(
            root,
            ExpandedName.makeName(HINT_HYBERNATE),
            serviceObj.isHintSet("postProcessor", 1));
      } else if (name.equals("errorProcessor")) {
        ErrorReply msg = serviceObj.getErrorReply();
        if (msg != null) {
          // As in OBMSH, the ErrorReply is checked only into the process context and stored under
          // the SyncReply-named element, with its status copied into errorCode and errorMsg.
          String refToken = context.checkinObject(msg);
          XiChild.appendString(root, ExpandedName.makeName("" + SyncReply.class.getName()), refToken); // as reply

          XiChild.appendString(root, ExpandedName.makeName("errorCode"), msg.getStatusCode());
          XiChild.appendString(root, ExpandedName.makeName("errorMsg"), msg.getStatusMsg());
        }
      }
    } else {
      if (name.equals("postProcessor")) {
        String errorMsg = null;
        String errorCode = null;
        errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));
        errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));

        // The SyncReply and Confirmation lookups share one try, so an exception in the SyncReply
        // lookup also skips the Confirmation. setSyncReply is called with the lookup result even
        // when it is null.
        try {
          String refToken = XiChild.getString(root, ExpandedName.makeName("" + SyncReply.class.getName()));
          SyncReply msg = (SyncReply) context.removeCheckedObject(refToken);
          if (msg == null) {
            msg = (SyncReply) GatewayBootstrap.removeCheckedObject(refToken);
          } else {
            GatewayBootstrap.removeCheckedObject(refToken);
          }
          serviceObj.setSyncReply(msg);

          // The Confirmation token is consulted only when no SyncReply came back. For example, a
          // mapping that supplies tokens for both applies only the SyncReply and leaves the
          // Confirmation entry in the stores.
          if (msg == null) {
            refToken = XiChild.getString(root, ExpandedName.makeName("" + Confirmation.class.getName()));
            if (refToken != null) {
              Confirmation conf = (Confirmation) context.removeCheckedObject(refToken);
              if (conf == null) {
                conf = (Confirmation) GatewayBootstrap.removeCheckedObject(refToken);
              } else {
                GatewayBootstrap.removeCheckedObject(refToken);
              }
              serviceObj.setDMZConfirmation(conf);
            }
          }
        } catch (Exception e) {
          if (errorMsg == null) {
            errorMsg = "DATAMAPPING_ERRORMSG";
            errorCode = "DATAMAPPING_ERRORCODE";
          }
          gtrc.error(e);
        }

        // Whether it came from the mapping or from the catch, a non-null errorMsg is applied after
        // the lookups.
        if (errorMsg != null) {
          serviceObj.setException(new ServiceException(errorCode, errorMsg));
        }
      } else if (name.equals("errorProcessor")) {
        if (serviceObj.getException() == null) {
          // only set exception from data mapping if no exception was
          // set before
          String errorMsg = null;
          String errorCode = null;
          errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));
          errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));

          if (errorMsg != null) {
            serviceObj.setException(new ServiceException(errorCode, errorMsg));
          }
        }
      }
    }
  }

  // dmz

  public static void sAppendClassForDMZService(
      MutableType rootType,
      String name,
      boolean bOutput) {
    if (bOutput) {
      if (name.equals("preProcessor")) {
        // dmz-closure is declared optional; the Data method appends the result of createMsgClosure
        // on each preProcessor output pass.
        MutableSupport.addOptionalLocalElement(rootType, "dmz-closure", XSDL.STRING);
      } else if (name.equals("postProcessor")) {
        // Both postProcessor output elements are declared optional, because the Data method writes
        // them only when the service holds a Confirmation.
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + Confirmation.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "confirmation-closure", XSDL.STRING);
      } else if (name.equals("errorProcessor")) {
        // As for the other outbound kinds, errorProcessor output carries an ErrorReply token under
        // the SyncReply-named element, plus its status as text.
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    } else {
      // DMZ input covers only postProcessor and errorProcessor. postProcessor takes a SyncReply
      // token but no Confirmation.
      if (name.equals("postProcessor")) {
        MutableSupport.addOptionalLocalElement(
            rootType,
            "" + SyncReply.class.getName(),
            UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);

        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      } else if (name.equals("errorProcessor")) {
        MutableSupport.addOptionalLocalElement(rootType, "errorCode", XSDL.STRING);
        MutableSupport.addOptionalLocalElement(rootType, "errorMsg", XSDL.STRING);
      }
    }
  }

  /**
   * Writes or reads the DMZ elements for the named activity. The output side creates the message
   * closure and exposes the held Confirmation or ErrorReply. The input side restores a SyncReply
   * and applies mapped errors.
   */
  public static void sAppendDataForDMZService(
      ProcessContext context,
      XiNode root,
      DMZService serviceObj,
      String name,
      boolean bOutput,
      BCTrace gtrc) {
    if (bOutput) {
      if (name.equals("preProcessor")) {
        // A closure is produced by createMsgClosure on every preProcessor output pass and written
        // as dmz-closure.
        String dmzClosure = serviceObj.createMsgClosure();
        XiChild.appendString(root, ExpandedName.makeName("dmz-closure"), dmzClosure);
      } else if (name.equals("postProcessor")) {
        // The Confirmation goes into both stores under one token. The closure written beside it
        // comes from the service's getConfirmationID rather than from the Confirmation object.
        Confirmation conf = serviceObj.getDMZConfirmation();
        if (conf != null) {
          String refToken = context.checkinObject(conf);
          GatewayBootstrap.checkinObject(conf, refToken);
          XiChild.appendString(root, ExpandedName.makeName("" + Confirmation.class.getName()), refToken);

          XiChild.appendString(
              root,
              ExpandedName.makeName("confirmation-closure"),
              serviceObj.getConfirmationID());
        }
      } else if (name.equals("errorProcessor")) {
        ErrorReply msg = serviceObj.getErrorReply();
        if (msg != null) {
          // The ErrorReply is checked only into the process context, and its status code and
          // message are copied into the text fields.
          String refToken = context.checkinObject(msg);
          XiChild.appendString(root, ExpandedName.makeName("" + SyncReply.class.getName()), refToken);

          XiChild.appendString(root, ExpandedName.makeName("errorCode"), msg.getStatusCode());
          XiChild.appendString(root, ExpandedName.makeName("errorMsg"), msg.getStatusMsg());
        }
      }
    } else {
      if (name.equals("postProcessor")) {
        String errorMsg = null;
        String errorCode = null;
        errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));
        errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));
        // The token is read outside the try. setSyncReply is then called with the lookup result
        // even when neither store has it, unlike the IBMSH postProcessor, which skips the call on
        // a miss.
        String refToken = XiChild.getString(root, ExpandedName.makeName("" + SyncReply.class.getName()));
        try {
          SyncReply msg = (SyncReply) context.removeCheckedObject(refToken);
          if (msg == null) {
            msg = (SyncReply) GatewayBootstrap.removeCheckedObject(refToken);
          } else {
            GatewayBootstrap.removeCheckedObject(refToken);
          }
          serviceObj.setSyncReply(msg);
        } catch (Exception e) {
          if (errorMsg == null) {
            errorMsg = "DATAMAPPING_ERRORMSG";
            errorCode = "DATAMAPPING_ERRORCODE";
          }
          gtrc.error(e);
        }

        if (errorMsg != null) {
          serviceObj.setException(new ServiceException(errorCode, errorMsg));
        }
      } else if (name.equals("errorProcessor")) {
        if (serviceObj.getException() == null) {
          // only set exception from data mapping if no exception was
          // set before
          String errorMsg = null;
          String errorCode = null;
          errorCode = XiChild.getString(root, ExpandedName.makeName("errorCode"));
          errorMsg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));

          // As in every errorProcessor reader, a mapped errorCode without an errorMsg leaves the
          // service without an exception.
          if (errorMsg != null) {
            serviceObj.setException(new ServiceException(errorCode, errorMsg));
          }
        }
      }
    }
  }
}
