package com.tibco.bw.sharedresource.bc.design.provider;

import com.tibco.bw.sharedresource.bc.design.BCUIPlugin;
import com.tibco.neo.svar.svarmodel.provider.SubstitutableObjectItemProvider;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;

/**
 * This is the item provider adapter for a BCConnection object.
 */
public class BCConnectionItemProvider extends SubstitutableObjectItemProvider implements IEditingDomainItemProvider, IStructuredItemContentProvider, ITreeItemContentProvider, IItemLabelProvider, IItemPropertySource {

	/**
	 * This constructs an instance from a factory and a notifier.
	 */
	public BCConnectionItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	/**
	 * This returns the property descriptors for the adapted class.
	 */
	@Override
	public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
		// Descriptors are built once per provider and then cached in itemPropertyDescriptors. The
		// superclass call fills the list first, and the resource descriptor is appended after it.
		// Later calls return the cached list and do not call addResourcePropertyDescriptor again.
		if (itemPropertyDescriptors == null) {
			super.getPropertyDescriptors(object);

			addResourcePropertyDescriptor(object);
		}
		return itemPropertyDescriptors;
	}

	/**
	 * Adds no property descriptor for the Resource feature.
	 */
	protected void addResourcePropertyDescriptor(Object object) {
	}

	/**
	 * No image is provided.
	 */
	@Override
	public Object getImage(Object object) {
		return null;
	}

	/**
	 * No label text is provided.
	 */
	@Override
	public String getText(Object object) {
		return null;
	}


	/**
	 * Model notifications are ignored.
	 */
	@Override
	public void notifyChanged(Notification notification) {
	}

	/**
	 * This adds {@link org.eclipse.emf.edit.command.CommandParameter}s describing the children
	 * that can be created under this object.
	 */
	@Override
	protected void collectNewChildDescriptors(Collection<Object> newChildDescriptors,
			Object object) {
		// No children beyond those the superclass offers.
		super.collectNewChildDescriptors(newChildDescriptors, object);
	}

	/**
	 * Return the resource locator for this item provider's resources.
	 */
	@Override
	public ResourceLocator getResourceLocator() {
		// The plug-in singleton serves as the resource locator. It is null whenever the plug-in is
		// not started.
		return BCUIPlugin.getDefault();
	}

}
