/*
 * Builds the Rendezvous part of a shared-resource editor form and links each widget to an
 * attribute of the BCConnection model. Creation runs first through createChildControl. It fills
 * the section with labelled text fields, a quality-of-service combo and a stacked panel that holds
 * one sub-panel per quality option. initBindings then binds each stored control to its model
 * attribute, so it depends on the create pass having set those fields. Two listeners swap what the
 * stacks show: the combo picks the Reliable, Certified or Distributed-Queue panel, and the
 * queue-settings checkbox shows or hides the scheduler and worker spinners.
 */
package com.tibco.bw.sharedresource.bc.design.sections;

import com.tibco.bw.design.field.SRAttributeBindingField;
import com.tibco.bw.design.field.viewer.CustomComboViewer;
import com.tibco.bw.design.util.PropertyTypeQnameConstants;
import com.tibco.bw.sharedresource.bc.design.wizard.BcTransportPage;
import com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection;
import com.tibco.bw.sharedresource.bc.model.bcsr.BcsrPackage;
import com.tibco.bw.sharedresource.bc.model.helper.Messages;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * BCSection supplies the field factory, binding manager and input object used by every create and
 * bind method below.
 */
public class BCRendezvousSection extends BCSection {

    /**
     * The form page handed to the constructor; getPage returns it, and nothing else here reads it.
     */
    private BcTransportPage page;
    
    private SRAttributeBindingField installationName;
    private SRAttributeBindingField subjectPrefix;
    private SRAttributeBindingField service;
    private SRAttributeBindingField network;
    private SRAttributeBindingField daemon;
    /**
     * Combo listing the three quality-of-service names; its selection is bound to the RV
     * quality-service attribute and decides which child of qualityServiceComposit is on top.
     */
    private CustomComboViewer qualityService;
    
    /**
     * Holds one child panel per quality option under a StackLayout, which shows only its
     * topControl; within this class only changeQualityService sets that control.
     */
    private Composite qualityServiceComposit;
    private StackLayout qualityServiceCompositLayout;
    private Composite reliableComposite;
	private Composite certifiedComposite;
	private Composite distributedQueueComposite;

	/**
	 * The auto-confirm, CM name, queue name, ledger checkbox and ledger path controls exist twice,
	 * once per panel, but each pair binds to a single model attribute, so both copies track the
	 * same value.
	 */
	private Button autoConfirmForCertified;
	private Button autoConfirmForDistributedQueue;

    
    private SRAttributeBindingField localCmNameForCertified;
    private SRAttributeBindingField localCmNameForDistributedQueue;

    private SRAttributeBindingField preregisteredBcQueueNameForCertified;
    private SRAttributeBindingField preregisteredBcQueueNameForDistributedQueue;
    
    private Button useProcessBasedLedgerForCertified;
    private Button useProcessBasedLedgerForDistributedQueue;
    
    private SRAttributeBindingField fileBasedLedgerForCertified;
    private SRAttributeBindingField fileBasedLedgerForDistributedQueue;
    
    
    /**
     * Text field present only in the distributed-queue panel.
     */
    private SRAttributeBindingField localDistributedQueueName ;
    
    /**
     * Checkbox bound to the RV queue-settings flag; its state decides whether
     * queueSettingsShowComposite is the top control of queueSettingsComposite or nothing in that
     * stack is shown.
     */
    private Button queueSettings ;
    private Composite queueSettingsComposite;
    private StackLayout queueSettingsCompositeLayout;
    private Composite queueSettingsShowComposite;
    
    
    
    /**
     * Integer spinner fields that live inside queueSettingsShowComposite; each binds to its own RV
     * scheduler or worker attribute.
     */
    private SRAttributeBindingField workerWeight;
    private SRAttributeBindingField workerTasks;
    private SRAttributeBindingField schedulerWeight;
    private SRAttributeBindingField schedulerHeartbeat;
    private SRAttributeBindingField schedulerActivation;
    private SRAttributeBindingField workerCompleteTime;
    

    public BCRendezvousSection(BcTransportPage page) {
        super();
        this.page = page;
    }

    /**
     * SWT places children in the order they are created, so this order is the on-screen order, and
     * each label is created just before the control it names. Every create call stores its control
     * in a field that initBindings reads later.
     */
    protected void createChildControl(FormToolkit formToolkit, Composite sectionComposite) {
        createInstallationName(formToolkit, sectionComposite);
        createSubjectPrefix(formToolkit, sectionComposite);
        createService(formToolkit, sectionComposite);
        createNetwork(formToolkit, sectionComposite);
        createDaemon(formToolkit, sectionComposite);
        createQualityService(formToolkit, sectionComposite);
        createQualityServiceComposit(formToolkit, sectionComposite);
    }

    /**
     * Must run after createChildControl, because each bind method passes a field that is set
     * during creation; before that the binding manager would receive null.
     */
    protected void initBindings() {
        bindInstallationName();
        bindSubjectPrefix();
        bindService();
        bindNetwork();
        bindDaemon();
        bindQualityService();
        bindQualityServiceComposit();
    }

    /**
     * The header text is a fixed literal, not a Messages entry.
     */
    protected String getSectionHeaderLabel() {
        return "Rendezvous";
    }

    @Override
    protected FormPage getPage() {
        return page;
    }

   
    /**
     * The same three steps as the other text inputs: a label, a text box, then an
     * SRAttributeBindingField that wraps the text box as a string property. The wrapper, not the
     * raw Text, is what gets bound.
     */
    private void createInstallationName(FormToolkit formToolkit,Composite sectionComposite) {
        getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_RENDEZVOUS_INSTALLATION_NAME, false);
        Text text = getBwFieldFactory().createTextBox(sectionComposite);
        installationName = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
    }
    
    private void bindInstallationName(){
    	 // Binds the wrapped field to the RV installation-name attribute of the current input.
    	 getBindingManager().bind(installationName, getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_INSTALLATION_NAME);
    }
    
    private void createSubjectPrefix(FormToolkit formToolkit,Composite sectionComposite){
    	getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_RENDEZVOUS_SUBJECT_PREFIX, false);
        Text text = getBwFieldFactory().createTextBox(sectionComposite);
        subjectPrefix = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
    }
    
    private void bindSubjectPrefix(){
    	// Binds to the RV subject-prefix attribute.
    	getBindingManager().bind(subjectPrefix, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_SUBJECT_PREFIX);
    }
    
    private void createService(FormToolkit formToolkit,Composite sectionComposite){
    	getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_RENDEZVOUS_SERVICE, false);
    	Text text = getBwFieldFactory().createTextBox(sectionComposite);
        service = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
    }
    
   private void bindService(){
	   // Binds to the RV service attribute.
	   getBindingManager().bind(service, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_SERVICE);
   }
   
   private void createNetwork(FormToolkit formToolkit,Composite sectionComposite){
	   getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_RENDEZVOUS_NETWORK, false);
	   Text text = getBwFieldFactory().createTextBox(sectionComposite);
       network = getBwFieldFactory().createSRAttributeBindingField(sectionComposite,text,PropertyTypeQnameConstants.STRING_PRIMITIVE);
   }
   
   private void bindNetwork(){
	   // Binds to the RV network attribute.
	   getBindingManager().bind(network, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_NETWORK);
   }
   
  
   private void createDaemon(FormToolkit formToolkit,Composite sectionComposite){
        getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_RENDEZVOUS_DAEMON, false);
        Text text = getBwFieldFactory().createTextBox(sectionComposite);
        daemon = getBwFieldFactory().createSRAttributeBindingField(sectionComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
    }
    
    private void bindDaemon(){
    	// Binds to the RV daemon attribute.
    	getBindingManager().bind(daemon, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_DAEMON);
    }
    private void createQualityService(FormToolkit formToolkit,Composite sectionComposite){
        getBwFieldFactory().createLabel(sectionComposite, Messages.FIELD_LABEL_RENDEZVOUS_QUALITY_SERVICE, false);
         qualityService = getBwFieldFactory().createComboViewer(sectionComposite);
         // These three strings are the exact values that changeQualityService compares against. If
         // one is renamed without the other, that option can no longer change the visible panel.
         qualityService.add("Reliable");
         qualityService.add("Certified");
         qualityService.add("Distributed-Queue");
         // Each selection change on the combo is forwarded to changeQualityService, which swaps
         // the stacked panel.
         qualityService.addSelectionChangedListener(new ISelectionChangedListener() {
             
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    changeQualityService(event);
                    
                }
            });
    }
    
    private void bindQualityService(){
        // Binds the combo selection to the RV quality-service attribute through the binding
        // manager's viewer variant of bind.
        getBindingManager().bindCustomViewer(qualityService, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_QUALITY_SERVICE);
    }
    
    /**
     * Maps the selected quality name to its panel and makes that panel the stack's top control.
     * For example, selecting "Certified" puts certifiedComposite on top. An empty selection counts
     * as "Reliable", and a value that matches none of the three leaves the current top control as
     * it was.
     */
    private void changeQualityService(SelectionChangedEvent event){
        // The cast assumes the viewer reports a StructuredSelection; any other ISelection type
        // would throw ClassCastException.
        StructuredSelection selected = (StructuredSelection)event.getSelection();
        String value = selected.getFirstElement()!=null?selected.getFirstElement().toString():"Reliable";
        if ("Reliable".equals(value)) {
        	qualityServiceCompositLayout.topControl = reliableComposite;
        } else if ("Certified".equals(value)) {
        	qualityServiceCompositLayout.topControl = certifiedComposite;
        } else if ("Distributed-Queue".equals(value)) {
        	qualityServiceCompositLayout.topControl = distributedQueueComposite;
        }
        // Setting topControl alone does not change the display; layout() makes the StackLayout
        // hide the old panel and show the new one.
        qualityServiceComposit.layout();
    }
    
   /**
    * The stack composite spans two grid columns, and its three panels are created here. No top
    * control is set, so StackLayout shows none of them until changeQualityService picks one.
    */
   private void createQualityServiceComposit(FormToolkit formToolkit,Composite sectionComposite){
	   qualityServiceComposit = formToolkit.createComposite(sectionComposite);
       qualityServiceCompositLayout = new StackLayout();
       GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
       griddata.horizontalSpan = 2;
       qualityServiceComposit.setLayout(qualityServiceCompositLayout);
       qualityServiceComposit.setLayoutData(griddata);
       createReliableComposite(formToolkit, qualityServiceComposit);
       createCertifiedComposite(formToolkit, qualityServiceComposit);
       createDistributedQueueComposite(formToolkit, qualityServiceComposit);
   }
   
   
   

   /**
    * Binds each quality panel's controls in turn; the Reliable step binds nothing because that
    * panel holds no controls.
    */
   private void bindQualityServiceComposit(){
	   bindReliableComposite();
	   bindCertifiedComposite();
	   bindDistributedQueueComposite();
   }
   
   /**
    * Creates an empty two-column panel, the one shown when Reliable is selected.
    */
   private void createReliableComposite(FormToolkit formToolkit,Composite qualityServiceComposit){
	   reliableComposite = formToolkit.createComposite(qualityServiceComposit);
	   GridLayout layout = new GridLayout(2,false);
	    reliableComposite.setLayout(layout);
   }
   
   private void bindReliableComposite(){
	   
   }
   
   /**
    * Lays out a two-column grid. First comes a header label spanning both columns, then the
    * auto-confirm label and checkbox. Next is a row pairing an empty label with a direction
    * caption, followed by label-and-field pairs for CM name, queue name and the two ledger
    * settings.
    */
   private void createCertifiedComposite(FormToolkit formToolkit,Composite qualityServiceComposit){
	   certifiedComposite = formToolkit.createComposite(qualityServiceComposit);
	   GridLayout layout = new GridLayout(2,false);
	   certifiedComposite.setLayout(layout);
	   GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
       griddata.horizontalSpan = 2;
       getBwFieldFactory().createLabel(certifiedComposite, Messages.FIELD_LABEL_RENDEZVOUS_CERTIFIED, true).setLayoutData(griddata);
       createAutoConfirmForCertified(formToolkit, certifiedComposite);
       // The empty label fills the first column, so the direction caption lands in the second
       // column under the input controls.
       getBwFieldFactory().createLabel(certifiedComposite, "", false).setText("");
       new Label(certifiedComposite, SWT.NULL).setText(Messages.FIELD_LABEL_RENDEZVOUS_SERVER_TO_PP_AND_PP_TO_SERVER);
	   createLocalCmNameForCertified(formToolkit, certifiedComposite);
	   createPreregisteredBcQueueNameForCertified(formToolkit, certifiedComposite);
	   createUseProcessBasedLedgerForCertified(formToolkit, certifiedComposite);
	   createFileBasedLedgerForCertified(formToolkit, certifiedComposite);
   }
   
   /**
    * Binds the certified copies, which share their model attributes with the distributed-queue
    * copies.
    */
   private void bindCertifiedComposite(){
	   bindAutoConfirmForCertified();
	   bindLocalCmNameForCertified();
	   bindPreregisteredBcQueueNameForCertified();
	   bindUseProcessBasedLedgerForCertified();
	   bindFileBasedLedgerForCertified();
   }
   
   /**
    * Uses the same grid pattern as the certified panel. It adds a second direction caption, the
    * local queue name, the queue-settings checkbox and a nested stacked panel for the queue
    * settings.
    */
   private void createDistributedQueueComposite(FormToolkit formToolkit,Composite qualityServiceComposit){
	   distributedQueueComposite = formToolkit.createComposite(qualityServiceComposit);
	   GridLayout layout = new GridLayout(2,false);
	   distributedQueueComposite.setLayout(layout);
	   GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
       griddata.horizontalSpan = 2;
       getBwFieldFactory().createLabel(distributedQueueComposite, Messages.FIELD_LABEL_RENDEZVOUS_DISTRIBUTED_QUEUE, true).setLayoutData(griddata);
       
       createAutoConfirmForDistributedQueue(formToolkit, distributedQueueComposite);
       // Spacer in the first column that keeps the next caption in the value column.
       getBwFieldFactory().createLabel(distributedQueueComposite, "", false).setText("");
       
       new Label(distributedQueueComposite, SWT.NULL).setText(Messages.FIELD_LABEL_RENDEZVOUS_PP_TO_SERVER);
       createLocalCmNameForDistributedQueue(formToolkit, distributedQueueComposite);
	   createPreregisteredBcQueueNameForDistributedQueue(formToolkit, distributedQueueComposite);
	   createUseProcessBasedLedgerForDistributedQueue(formToolkit, distributedQueueComposite);
	   createFileBasedLedgerForDistributedQueue(formToolkit, distributedQueueComposite);
	   
	   // Another spacer, for the second direction caption.
	   getBwFieldFactory().createLabel(distributedQueueComposite, "", false).setText("");
	   new Label(distributedQueueComposite, SWT.NULL).setText(Messages.FIELD_LABEL_RENDEZVOUS_SERVER_TO_PP);
	   
	   createLocalDistributeQueueName(formToolkit, distributedQueueComposite);
	   createQueueSettings(formToolkit, distributedQueueComposite);
	   // Comes after createQueueSettings because the checkbox row sits above the stacked panel in
	   // the grid. The checkbox listener relies on the fields that this call sets.
	   createQueueSettingsComposite(formToolkit, distributedQueueComposite);
   }
   
   /**
    * bindQueueSettings reads the model flag to choose the initial top control, so
    * queueSettingsCompositeLayout must already exist from the create pass.
    */
   private void bindDistributedQueueComposite(){
	   bindAutoConfirmForDistributedQueue();
	   bindLocalCmNameForDistributedQueue();
	   bindPreregisteredBcQueueNameForDistributedQueue();
	   bindUseProcessBasedLedgerForDistributedQueue();
	   bindFileBasedLedgerForDistributedQueue();
	   bindLocalDistributeQueueName();
	   bindQueueSettings();
	   bindQueueSettingsComposite();
   }
   
   /**
    * Creates the auto-confirm label and checkbox. The checkbox is stored and bound directly, not
    * wrapped in an SRAttributeBindingField.
    */
   private void createAutoConfirmForCertified(FormToolkit formToolkit,Composite certifiedComposite){
	   getBwFieldFactory().createLabel(certifiedComposite, Messages.FIELD_LABEL_RENDEZVOUS_AUTO_CONFIRM, false);
	   autoConfirmForCertified = getBwFieldFactory().createCheckBox(certifiedComposite);
   }
   
   private void bindAutoConfirmForCertified(){
	   // Same auto-confirm attribute as the distributed-queue checkbox, so toggling one updates
	   // the other through the model.
	   getBindingManager().bind(autoConfirmForCertified, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_AUTO_CONFIRM);
   }
   
   /**
    * Adds its controls to the distributedQueueComposite field rather than the parameter. This
    * works only once createDistributedQueueComposite has assigned that field, which it does before
    * calling here.
    */
   private void createAutoConfirmForDistributedQueue(FormToolkit formToolkit,Composite certifiedComposite){
	   getBwFieldFactory().createLabel(distributedQueueComposite, Messages.FIELD_LABEL_RENDEZVOUS_AUTO_CONFIRM, false);
	   autoConfirmForDistributedQueue = getBwFieldFactory().createCheckBox(distributedQueueComposite);
   }
   

   private void bindAutoConfirmForDistributedQueue(){
	   // Shares the auto-confirm attribute with the certified checkbox.
	   getBindingManager().bind(autoConfirmForDistributedQueue, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_AUTO_CONFIRM);
   }
 
   private void createLocalCmNameForCertified(FormToolkit formToolkit,Composite certifiedComposite){
	   getBwFieldFactory().createLabel(certifiedComposite, Messages.FIELD_LABEL_RENDEZVOUS_LOCAL_CM_NAME, false);
	   Text text = getBwFieldFactory().createTextBox(certifiedComposite);
	    localCmNameForCertified = getBwFieldFactory().createSRAttributeBindingField(certifiedComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	    // Casts the wrapper's layout data to GridData and turns off vertical grabbing, so the
	    // field takes no extra height in the panel. If the factory gave no GridData, the cast
	    // would throw or the null would cause a NullPointerException on the next line.
	    GridData griddata = (GridData)localCmNameForCertified.getLayoutData();
	    griddata.grabExcessVerticalSpace = false;
   }
   
   private void bindLocalCmNameForCertified(){
	   // Same CM-name attribute as the distributed-queue copy.
	   getBindingManager().bind(localCmNameForCertified,getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_LOCAL_CM_NAME);
   }
   
   private void createLocalCmNameForDistributedQueue(FormToolkit formToolkit,Composite distributedQueueComposite){
	   getBwFieldFactory().createLabel(distributedQueueComposite, Messages.FIELD_LABEL_RENDEZVOUS_LOCAL_CM_NAME, false);
	   Text text = getBwFieldFactory().createTextBox(distributedQueueComposite);
	   // Unlike the certified copy, this one keeps the factory's layout data unchanged.
	   localCmNameForDistributedQueue = getBwFieldFactory().createSRAttributeBindingField(distributedQueueComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
   }
   
   private void bindLocalCmNameForDistributedQueue(){
	   // Shares the CM-name attribute with the certified copy.
	   getBindingManager().bind(localCmNameForDistributedQueue,getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_LOCAL_CM_NAME);
   }
   
   private void createPreregisteredBcQueueNameForCertified(FormToolkit formToolkit,Composite certifiedComposite){
	   getBwFieldFactory().createLabel(certifiedComposite, Messages.FIELD_LABEL_RENDEZVOUS_PREREGISTERED_BC_QUEUE_NAME, false);
	   Text text = getBwFieldFactory().createTextBox(certifiedComposite);
	   preregisteredBcQueueNameForCertified = getBwFieldFactory().createSRAttributeBindingField(certifiedComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	   // Same vertical-grab adjustment as the certified CM name field, with the same GridData
	   // assumption.
	   GridData griddata = (GridData)preregisteredBcQueueNameForCertified.getLayoutData();
	   griddata.grabExcessVerticalSpace = false;
   }
   
   private void bindPreregisteredBcQueueNameForCertified(){
	   getBindingManager().bind(preregisteredBcQueueNameForCertified,getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_PREREGISTERED_BC_QUEUE_NAME);
   }
   
   private void createPreregisteredBcQueueNameForDistributedQueue(FormToolkit formToolkit,Composite distributedQueueComposite){
	   getBwFieldFactory().createLabel(distributedQueueComposite, Messages.FIELD_LABEL_RENDEZVOUS_PREREGISTERED_BC_QUEUE_NAME, false);
	   Text text = getBwFieldFactory().createTextBox(distributedQueueComposite);
	   preregisteredBcQueueNameForDistributedQueue = getBwFieldFactory().createSRAttributeBindingField(distributedQueueComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
   }
   
   private void bindPreregisteredBcQueueNameForDistributedQueue(){
	   // Shares the preregistered queue-name attribute with the certified copy.
	   getBindingManager().bind(preregisteredBcQueueNameForDistributedQueue,getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_PREREGISTERED_BC_QUEUE_NAME);
   }
   /**
    * Checkbox bound directly, like auto-confirm; both panels' copies share the process-based
    * ledger attribute.
    */
   private void createUseProcessBasedLedgerForCertified(FormToolkit formToolkit,Composite certifiedComposite){
	   getBwFieldFactory().createLabel(certifiedComposite, Messages.FIELD_LABEL_RENDEZVOUS_USE_PROCESS_BASED_LEDGER, false);
	   useProcessBasedLedgerForCertified = getBwFieldFactory().createCheckBox(certifiedComposite);
   }

   private void bindUseProcessBasedLedgerForCertified(){
	   getBindingManager().bind(useProcessBasedLedgerForCertified, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_USE_PROCESS_BASED_LEDGER);
   }
   
   private void createUseProcessBasedLedgerForDistributedQueue(FormToolkit formToolkit,Composite distributedQueueComposite){
	   getBwFieldFactory().createLabel(distributedQueueComposite, Messages.FIELD_LABEL_RENDEZVOUS_USE_PROCESS_BASED_LEDGER, false);
	   useProcessBasedLedgerForDistributedQueue = getBwFieldFactory().createCheckBox(distributedQueueComposite);
   }
   
   private void bindUseProcessBasedLedgerForDistributedQueue(){
	   // Shares the process-based ledger attribute with the certified checkbox.
	   getBindingManager().bind(useProcessBasedLedgerForDistributedQueue, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_USE_PROCESS_BASED_LEDGER);
   }
   
   
   private void createFileBasedLedgerForCertified(FormToolkit formToolkit,Composite certifiedComposite){
	   getBwFieldFactory().createLabel(certifiedComposite, Messages.FIELD_LABEL_RENDEZVOUS_FILE_BASED_LEDGER, false);
	   Text text = getBwFieldFactory().createTextBox(certifiedComposite);
	   fileBasedLedgerForCertified = getBwFieldFactory().createSRAttributeBindingField(certifiedComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	   // Same vertical-grab adjustment as the other certified text fields.
	   GridData griddata = (GridData)fileBasedLedgerForCertified.getLayoutData();
	   griddata.grabExcessVerticalSpace = false;
   }
   
   private void bindFileBasedLedgerForCertified(){
	   getBindingManager().bind(fileBasedLedgerForCertified, getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_FILE_BASED_LEDGER);
   }
   
   private void createFileBasedLedgerForDistributedQueue(FormToolkit formToolkit,Composite distributedQueueComposite){
	   getBwFieldFactory().createLabel(distributedQueueComposite, Messages.FIELD_LABEL_RENDEZVOUS_FILE_BASED_LEDGER, false);
	   Text text = getBwFieldFactory().createTextBox(distributedQueueComposite);
	   fileBasedLedgerForDistributedQueue = getBwFieldFactory().createSRAttributeBindingField(distributedQueueComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
	   
   }

   private void bindFileBasedLedgerForDistributedQueue(){
	   // Shares the file-based ledger attribute with the certified copy.
	   getBindingManager().bind(fileBasedLedgerForDistributedQueue, getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_FILE_BASED_LEDGER);
   }
   
   private void createLocalDistributeQueueName(FormToolkit formToolkit,Composite distributedQueueComposite){
	   getBwFieldFactory().createLabel(distributedQueueComposite, Messages.FIELD_LABEL_RENDEZVOUS_LOCAL_DISTRIBUTED_QUEUE_NAME, false);
	   Text text = getBwFieldFactory().createTextBox(distributedQueueComposite);
	   localDistributedQueueName = getBwFieldFactory().createSRAttributeBindingField(distributedQueueComposite, text, PropertyTypeQnameConstants.STRING_PRIMITIVE);
   }
   
   private void bindLocalDistributeQueueName(){
	   // Binds to the RV local distributed-queue name attribute, which only this panel edits.
	   getBindingManager().bind(localDistributedQueueName, getInput(),BcsrPackage.Literals.BC_CONNECTION__RV_LOCAL_DISTRIBUTED_QUEUE_NAME);
   }
   
   private void createQueueSettings(FormToolkit formToolkit,Composite distributedQueueComposite){
	   getBwFieldFactory().createLabel(distributedQueueComposite,Messages.FIELD_LABEL_RENDEZVOUS_QUEUE_SETTINGS, false);
	   queueSettings = getBwFieldFactory().createCheckBox(distributedQueueComposite);
	   // Runs changeQueueSettings on each user toggle, so the settings panel appears or disappears
	   // right away.
	   queueSettings.addSelectionListener(new SelectionAdapter() {
		   public void widgetSelected(SelectionEvent e) {
			   changeQueueSettings(e);
		   };
	   });
   }
   
   /**
    * Binding happens first, then the model flag is read directly to choose the initial top
    * control. When the flag is false, the top control stays null and the settings panel is hidden.
    */
   private void bindQueueSettings(){
	   getBindingManager().bind(queueSettings, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_QUEUE_SETTINGS);
	   // getInput() must be a BCConnection here or the cast throws ClassCastException.
	   BCConnection connection = (BCConnection)getInput();
	   if(connection.isRvQueueSettings()){
		   queueSettingsCompositeLayout.topControl = queueSettingsShowComposite;
	   }
   }
   
   /**
    * Checked shows queueSettingsShowComposite. Unchecked sets topControl to null, which
    * StackLayout treats as showing none of its children. layout() then applies the change.
    */
   private void changeQueueSettings(SelectionEvent e){
	   if(queueSettings.getSelection()){
		   queueSettingsCompositeLayout.topControl = queueSettingsShowComposite;
	   }else{
		   queueSettingsCompositeLayout.topControl = null;
	   }
	   queueSettingsComposite.layout();
   }
   
   /**
    * Stack composite spanning both columns of the distributed-queue grid;
    * queueSettingsShowComposite is its only child.
    */
   private void createQueueSettingsComposite(FormToolkit formToolkit,Composite distributedQueueComposite){
	   queueSettingsComposite = formToolkit.createComposite(distributedQueueComposite);
	   queueSettingsCompositeLayout = new StackLayout();
       GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
       griddata.horizontalSpan = 2;
       queueSettingsComposite.setLayout(queueSettingsCompositeLayout);
       queueSettingsComposite.setLayoutData(griddata);
       createQueueSettingsShowComposite(formToolkit, queueSettingsComposite);
   }
   
   private void bindQueueSettingsComposite(){
	   // Delegates to the spinner bindings; the stack composite itself has no model attribute.
	   bindQueueSettingsShowComposite();
   }

   /**
    * Two-column grid of six labelled spinners, created in display order.
    */
   private void createQueueSettingsShowComposite(FormToolkit formToolkit,Composite queueSettingsComposite){
	   queueSettingsShowComposite = formToolkit.createComposite(queueSettingsComposite);
	   GridLayout gridLayout = new GridLayout(2,false);
	   queueSettingsShowComposite.setLayout(gridLayout);
	   
	   createWorkerWeight(formToolkit, queueSettingsShowComposite);
	   createWorkerTasks(formToolkit, queueSettingsShowComposite);
	   createSchedulerWeight(formToolkit, queueSettingsShowComposite);
	   createSchedulerHeartbeat(formToolkit, queueSettingsShowComposite);
	   createSchedulerActivation(formToolkit, queueSettingsShowComposite);
	   createWorkerCompleteTime(formToolkit, queueSettingsShowComposite);
   }
   
   /**
    * Binds every spinner whether or not the panel is currently shown, so hidden values still track
    * the model.
    */
   private void bindQueueSettingsShowComposite(){
	   bindWorkerWeight();
	   bindWorkerTasks();
	   bindSchedulerWeight();
	   bindSchedulerHeartbeat();
	   bindSchedulerActivation();
	   bindWorkerCompleteTime();
   }
   
   private void createWorkerWeight(FormToolkit formToolkit,Composite queueSettingsShowComposite){
	   getBwFieldFactory().createLabel(queueSettingsShowComposite, Messages.FIELD_LABEL_RENDEZVOUS_WORKER_WEIGHT, false);
	   // The factory receives 1 and 2048. The setMinimum call below sets a floor of 1, so zero
	   // cannot be entered for the worker weight.
	   Spinner spinner = getBwFieldFactory().createSpinner(queueSettingsShowComposite, 1, 2048);
	   // Wrapped as an integer property, so the bound value is the spinner's numeric selection.
	   workerWeight = getBwFieldFactory().createSRAttributeBindingField(queueSettingsShowComposite, spinner, PropertyTypeQnameConstants.INTEGER_PRIMITIVE);
	   spinner.setMinimum(1);
   }
   
   private void bindWorkerWeight(){
	   getBindingManager().bind(workerWeight, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_WORKER_WEIGHT);
   }
   
   private void createWorkerTasks(FormToolkit formToolkit,Composite queueSettingsShowComposite){
	   getBwFieldFactory().createLabel(queueSettingsShowComposite, Messages.FIELD_LABEL_RENDEZVOUS_WORKER_TASKS, false);
	   Spinner spinner = getBwFieldFactory().createSpinner(queueSettingsShowComposite, 1, 2048);
	   // Same wrapping as the worker weight, with a floor of 1 set below.
	   workerTasks = getBwFieldFactory().createSRAttributeBindingField(queueSettingsShowComposite, spinner, PropertyTypeQnameConstants.INTEGER_PRIMITIVE);
	   spinner.setMinimum(1);
   }
   
   
   private void bindWorkerTasks(){
	   getBindingManager().bind(workerTasks, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_WORKER_TASKS);
   }
   
   private void createSchedulerWeight(FormToolkit formToolkit,Composite queueSettingsShowComposite){
	   getBwFieldFactory().createLabel(queueSettingsShowComposite, Messages.FIELD_LABEL_RENDEZVOUS_SCHEDULER_WEIGHT, false);
	   Spinner spinner = getBwFieldFactory().createSpinner(queueSettingsShowComposite, 1, 2048);
	   schedulerWeight = getBwFieldFactory().createSRAttributeBindingField(queueSettingsShowComposite, spinner, PropertyTypeQnameConstants.INTEGER_PRIMITIVE);
	   // Unlike the other spinners, this one is set to the range 0 through 65535 after creation.
	   // setMinimum(0) runs first, then setMaximum(65535), so a weight of 0 is accepted here.
	   spinner.setMinimum(0);
	   spinner.setMaximum(65535);
   }
   
   private void bindSchedulerWeight(){
	   getBindingManager().bind(schedulerWeight, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_SCHEDULER_WEIGHT);
   }
   
   private void  createSchedulerHeartbeat(FormToolkit formToolkit,Composite queueSettingsShowComposite){
	   getBwFieldFactory().createLabel(queueSettingsShowComposite, Messages.FIELD_LABEL_RENDEZVOUS_SCHEDULER_HEARTBEAT, false);
	   Spinner spinner = getBwFieldFactory().createSpinner(queueSettingsShowComposite, 1, 2048);
	   schedulerHeartbeat = getBwFieldFactory().createSRAttributeBindingField(queueSettingsShowComposite, spinner, PropertyTypeQnameConstants.INTEGER_PRIMITIVE);
	   // Floor of 1, so the heartbeat cannot be set to zero.
	   spinner.setMinimum(1);
   }
   
   private void bindSchedulerHeartbeat(){
	   getBindingManager().bind(schedulerHeartbeat, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_SCHEDULER_HEARTBEAT);
   }
   
   private void createSchedulerActivation(FormToolkit formToolkit,Composite queueSettingsShowComposite){
	   getBwFieldFactory().createLabel(queueSettingsShowComposite, Messages.FIELD_LABEL_RENDEZVOUS_SCHEDULER_ACTIVATION, false);
	   Spinner spinner = getBwFieldFactory().createSpinner(queueSettingsShowComposite, 1, 2048);
	   schedulerActivation = getBwFieldFactory().createSRAttributeBindingField(queueSettingsShowComposite, spinner, PropertyTypeQnameConstants.INTEGER_PRIMITIVE);
	   // Floor of 1, matching the heartbeat spinner.
	   spinner.setMinimum(1);
   }
   
   private void bindSchedulerActivation(){
	   getBindingManager().bind(schedulerActivation, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_SCHEDULER_ACTIVATION);
   }
   
   private void createWorkerCompleteTime(FormToolkit formToolkit,Composite queueSettingsShowComposite){
	   getBwFieldFactory().createLabel(queueSettingsShowComposite, Messages.FIELD_LABEL_RENDEZVOUS_WORKER_COMPLETE_TIME, false);
	   Spinner spinner = getBwFieldFactory().createSpinner(queueSettingsShowComposite, 1, 2048);
	   workerCompleteTime = getBwFieldFactory().createSRAttributeBindingField(queueSettingsShowComposite, spinner, PropertyTypeQnameConstants.INTEGER_PRIMITIVE);
	   // Lowers the floor to 0, so zero is accepted here, unlike the spinners whose floor is 1.
	   spinner.setMinimum(0);
   }
   
   private void bindWorkerCompleteTime(){
	   // Last of the six spinner bindings called from bindQueueSettingsShowComposite.
	   getBindingManager().bind(workerCompleteTime, getInput(), BcsrPackage.Literals.BC_CONNECTION__RV_WORKER_COMPLETE_TIME);
   }
}
