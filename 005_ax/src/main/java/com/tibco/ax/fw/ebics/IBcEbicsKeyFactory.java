package com.tibco.ax.fw.ebics;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

/**
 * Each key kind can be built from a file path, a file stream or an in-memory stream. Java picks
 * the overload by the argument's declared type, so a plain InputStream matches none of them. Pass
 * a FileInputStream or ByteArrayInputStream, or use the path form. The serialize methods turn a
 * key back into bytes.
 */
public interface IBcEbicsKeyFactory {
	/**
	 *  An interface to instantiate an object of the key class from the given key file name.
	 * @param  keyFileName  The full path of a PEM-formatted file.
	 * @return An object of the key class.
	 */
	public IEbicsGenericPublicKey getEbicsPublicKey(String keyFileName);
	
	/**
	 * An interface to instantiate an object of the key class from the given key InputStream.
	 * @param inputstream
	 * @return An object of the key class.
	 */
	public IEbicsGenericPublicKey getEbicsPublicKey(FileInputStream inputstream);
	
	/**
	 * An interface to instantiate an object of the key class from the given key InputStream.
	 * @param inputStream
	 * @return An object of the key class.
	 */
	public IEbicsGenericPublicKey getEbicsPublicKey(ByteArrayInputStream inputStream);
	
	/**
	 * An interface to instantiate an object of the key class from the given key file name.
	 * @param  keyFileName  The full path of a PEM-formatted file.
	 * @return An object of the key class.
	 */
	public IEbicsGenericPrivateKey getEbicsPrivateKey(String keyFileName);
	
	/**
	 * An interface to instantiate an object of the key class from the given key InputStream.
	 * @param inputstream
	 * @return An object of the key class.
	 */
	public IEbicsGenericPrivateKey getEbicsPrivateKey(FileInputStream inputstream);
	
	/**
	 *  An interface to instantiate an object of the key class from the given key InputStream.
	 * @param inputStream
	 * @return An object of the key class.
	 */
	public IEbicsGenericPrivateKey getEbicsPrivateKey(ByteArrayInputStream inputStream);
	
	
	/**
	 * An interface to get serialized bytes from the given key.
	 * @param key  An instance of the key class.
	 * @return A byte array to represent the key.
	 */
	public byte[] serializeEbicsPrivateKey(IEbicsGenericPrivateKey key);
	
	/**
	 * An interface to get serialized bytes from the given key.
	 * @param key An instance of the key class.
	 * @return A byte array to represent the key.
	 */
	public byte[] serializeEbicsPublicKey(IEbicsGenericPublicKey key);
	
}
