/*
 * A single shared class loader whose parent is null, so besides the bootstrap classes it resolves
 * only from its own URLs, except for classes of its own package. It reads their bytes through the
 * default loader and defines them again here, so they link against this loader's classpath.
 * Anything it cannot resolve is handed back to the default loader.
 */
package com.tibco.ax.fw.saml.sbr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

public class SBRClassLoader extends URLClassLoader {
	
	private ClassLoader defaultClassLoader;
	
	private static SBRClassLoader instance;

	/**
	 * The arguments only matter on the first call. Later calls return the existing loader and
	 * ignore them.
	 */
	public static synchronized SBRClassLoader getInstance(URL[] classpath, ClassLoader defaultClassLoader) {
		if (instance == null) {
			instance = new SBRClassLoader(classpath, defaultClassLoader);
		}
		return instance;
	}

	private SBRClassLoader(URL[] classpath, ClassLoader defaultClassLoader) {
		super(classpath, null);
		this.defaultClassLoader = defaultClassLoader;
	}
	
	int index = 0;

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			if (name.equals("au.gov.abr.securitytokenmanager.STSClient")) {
				System.out.println("Running here....");
			}
			Class<?> loaded = super.findLoadedClass(name);

			// classes of this package are redefined in this loader from the bytes of the default loader
			if (name.startsWith("com.tibco.ax.fw.saml.sbr")
				&& !(name.endsWith("AusKeystoreManagementProxy"))
				&& !(name.endsWith("SBRClassLoader"))) {
				// A dotted name such as a.b.C becomes the resource a/b/C.class.
				InputStream is = defaultClassLoader.getResourceAsStream(name.replaceAll("\\.", "/") + ".class");
				if (is == null) {
					throw new ClassNotFoundException(name);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int read;
				try {
					while ((read = is.read()) != -1) {
						baos.write(read);
					}
				} catch (IOException e) {
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

				byte[] data = baos.toByteArray();

				loaded = this.defineClass(name, data, 0, data.length);
			}

			if (loaded != null) {
				return loaded;
			}
			loaded = super.findClass(name);
			return loaded;
		} catch (ClassNotFoundException e) {
			// Used when neither redefinition nor this loader's URLs produce the class. The default
			// loader either returns a class or throws its own ClassNotFoundException.
			Class<?> loaded = defaultClassLoader.loadClass(name);
			
			if (loaded == null) {
				throw e;
			}
			return loaded;
		} 
        catch( NoClassDefFoundError e) {	            
            Class<?> loaded = defaultClassLoader.loadClass(name);
            if( loaded == null ) {
                throw e;
            }
            return loaded;
        }
	}
}
