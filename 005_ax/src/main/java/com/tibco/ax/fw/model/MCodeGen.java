/*
 * Generates Java proxy source files from a model of user-defined entity types held in an
 * MTypeFactory. The factory is either supplied by the caller, taken from MModel.dft(), or parsed
 * from model text read from a database. The public generateCode walks the factory's types and
 * skips BC entities. For each remaining type it resolves a package, creates the folders under the
 * source root and writes one file, whose text the private generateCode overload builds with
 * getAssocEntity, getJavaType, space and newline. All of these read the shared factory, so it must
 * be set before generation starts.
 */
package com.tibco.ax.fw.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class MCodeGen
{
  /**
   * Uses the factory returned by MModel.dft() as the model source.
   */
  public MCodeGen(String outputSourceFolder)
  {
    this(outputSourceFolder, MModel.dft());
  }
  
  /**
   * Packs the four connection settings under bc.repo.db.* keys and reads the model at once, so a
   * bad connection fails here rather than during generation. A null argument makes Properties.put
   * throw NullPointerException, because Properties is a Hashtable.
   */
  public MCodeGen(String outputSourceFolder,
                  String dbDriver,
                  String dbUrl,
                  String dbUser,
                  String dbPassword)
    throws Exception
  {
    sourceRootFolder = outputSourceFolder;
    
    Properties props = new Properties();
    props.put("bc.repo.db.driver", dbDriver);
    props.put("bc.repo.db.url", dbUrl);
    props.put("bc.repo.db.user", dbUser);
    props.put("bc.repo.db.password", dbPassword);
    
    mTypeFactory = realizeTypeFactory(props);
  }
  
  /**
   * Reads the model text through DbModelReader, turns it into bytes with the platform default
   * charset and parses those bytes into a new factory. Only SQLException is wrapped with a
   * message; other failures from the reader or the factory propagate unchanged.
   */
  public static MTypeFactory realizeTypeFactory(Properties props)
    throws Exception
  {
    DbModelReader reader = new DbModelReader(props);
    try
    {
      MTypeFactory tf = new MTypeFactory(new ByteArrayInputStream(reader.readModel().getBytes()));

      return tf;
    }
    catch (SQLException e)
    {
      throw new Exception("Error reading model definitions from DB", e);
    }
  }
  
  /**
   * Takes an already built factory, so no database access happens.
   */
  public MCodeGen(String sourceRootFolder, MTypeFactory mTypeFactory)
  {
    this.sourceRootFolder = sourceRootFolder;
    this.mTypeFactory = mTypeFactory;
  }
  
  /**
   * Writes one file per non-BC type. An exception on any type stops the loop and leaves the files
   * already written in place. Each map value is cast to MUserDefined, so any other kind of entry
   * raises ClassCastException.
   */
  public void generateCode()
    throws Exception
  {
    // generate the type related code
    
    // get types
    Map types = mTypeFactory.getTypes();
    for (Object o: types.values())
    {
      MUserDefined ud = (MUserDefined)o;
      
      // skip BC entities
      if (MUtil.isBcEntity(ud))
      {
        continue;
      }
      
      // get the class name of the proxy
      String proxyClassFile = ud.getProxyMoniker() + ".java";
      
      // get the package, falling back to the factory's default proxy package
      String packageName = StringUtils.isNotEmpty(ud.getProxyPackage())? ud.getProxyPackage(): mTypeFactory.getProxyPackage();
      
      // create the package folders
      createFolders(packageName);
      
      // get the dir where to generate code
      String packageFolders = packageName.replaceAll("[.]", "/");
      // Example: proxy package a.b and proxy moniker Order give sourceRootFolder/a/b/Order.java.
      // The folders are created first because FileWriter cannot create missing parent directories.
      File sourceDir = new File(sourceRootFolder, packageFolders);
      
      // Create the java class code
      String code = generateCode(ud, packageName);
      
      // Write the code to output file
      FileWriter fwr = new FileWriter(new File(sourceDir, proxyClassFile));
      // The finally block closes the writer even when write fails, so no file handle stays open
      // into the next type.
      try
      {
        fwr.write(code);
        fwr.flush();
      }
      finally
      {
        fwr.close();
      }
    }
  }
  
  /**
   * Builds the source as one string in a fixed order: package line, fixed imports, the class
   * header, the MONIKER constant with its two accessors, three constructors, association methods,
   * then property accessors. The class extends OmContextItem for context types and OmStoreItem
   * otherwise. MONIKER holds the entity's model name, not its proxy moniker, and every generated
   * constructor hands it to the superclass.
   */
  private String generateCode(MUserDefined userDefined, String packageName)
    throws Exception
  {
    String code = "package " + packageName + ";" + newline(2); 
    
    // imports
    code = code + "import java.util.Map;" + newline(1);
    code = code + "import com.tibco.ax.fw.cfg.common.BCConstants;" + newline(1);
    code = code + "import com.tibco.ax.fw.impl.om.*;" + newline(1);
    code = code + newline(1);
    
    String className = userDefined.getProxyMoniker();
    boolean isContext = userDefined.isContext();
    
    // class definition
    
    code = code + "public class " + className + " extends " + (isContext? "OmContextItem": "OmStoreItem") + " implements BCConstants" + newline(1);
    code = code + "{" + newline(1);
    // moniker
    code = code + space(4) + "public static final String MONIKER = \"" + userDefined.getName() + "\";" + newline(2);
    code = code + space(4) + "public static String getGlobalMoniker()" + newline(1);
    code = code + space(4) + "{" + newline(1);
    code = code + space(8) + "return MONIKER;" + newline(1);
    code = code + space(4) + "}" + newline(2);
    code = code + space(4) + "public String getMoniker()" + newline(1);
    code = code + space(4) + "{" + newline(1);
    code = code + space(8) + "return MONIKER;" + newline(1);
    code = code + space(4) + "}" + newline(2);
    // ctor
    code = code + space(4) + "public " + className + "()" + newline(1);
    code = code + space(4) + "{" + newline(1);
    code = code + space(8) + "super(getGlobalMoniker());" + newline(1);
    code = code + space(4) + "}" + newline(2);
    // ctor with alias
    code = code + space(4) + "public " + className + "(String alias)" + newline(1);
    code = code + space(4) + "{" + newline(1);
    code = code + space(8) + "super(getGlobalMoniker(), alias);" + newline(1);
    code = code + space(4) + "}" + newline(2);
    // ctor with owner item and alias
    code = code + space(4) + "public " + className + "(OmStoreItem item, String alias)" + newline(1);
    code = code + space(4) + "{" + newline(1);
    code = code + space(8) + "super(item, getGlobalMoniker(), alias);" + newline(1);
    code = code + space(4) + "}" + newline(2);

    
    // Navigational methods
    Map relations = userDefined.getAssociations();
    for(Object o: relations.values())
    {
      MAssociation mAssociation = (MAssociation)o;
      
      // get the association name
      String assocName = mAssociation.getName();
      
      String quotedAssocName = "\"" + assocName + "\"";
      
      // get the association OMJavaName;
      String assocEntityName = mAssociation.getMoniker();
      
      // find the other end entity
      MUserDefined assocUD = getAssocEntity(assocEntityName);
      if (assocUD == null)
      {
        throw new Exception("Referring to non existent entity : " + assocEntityName);
      }
       
      // get the association Java name
      String assocClassName = assocUD.getProxyMoniker();
      
      // check if the relation is one to one
      if (mAssociation.isOneToOne())
      {
        // SETTER
        code = code + space(4) + "public void set" + assocName + "(" + assocClassName + " val)" + newline(1);
        code = code + space(4) + "{" + newline(1);
        code = code + space(8) + "seti(" + quotedAssocName + ", val);" + newline(1);
        code = code + space(4) + "}" + newline(2);

        // GETTER
        
        code = code + space(4) + "public " + assocClassName + " get" + assocName + "()" + newline(1);
        code = code + space(4) + "{" + newline(1);
        code = code + space(8) + "return (" + assocClassName + ") geti(" + quotedAssocName + ");" + newline(1);
        code = code + space(4) + "}" + newline(2);
        
      }
      // check if the relationship is one to many
      if (mAssociation.isOneToMany())
      {
        // IAdder
        code = code + space(4) + "public " + assocClassName + " add" + assocName + "(String alias)" + newline(1);
        code = code + space(4) + "{" + newline(1);
        code = code + space(8) + "return (" + assocClassName + ") addi(" + quotedAssocName + ", alias);" + newline(1);
        code = code + space(4) + "}" + newline(2);
        
        // generate item remover
        code = code + space(4) + "public void remove" + assocName + "(String alias)" + newline(1);
        code = code + space(4) + "{" + newline(1);
        code = code + space(8) + "deli(" + quotedAssocName + ", alias);" + newline(1);
        code = code + space(4) + "}" + newline(2);
        
        // generate all remover
        code = code + space(4) + "public void removeAll" + assocName + "()" + newline(1);
        code = code + space(4) + "{" + newline(1);
        code = code + space(8) + "delItems(" + quotedAssocName + ");" + newline(1);
        code = code + space(4) + "}" + newline(2);
        
        // IGetter
        code = code + space(4)  + "public " + assocClassName + " get" + assocName + "(String alias)" + newline(1);
        code = code + space(4) + "{" + newline(1);
        code = code + space(8) + "return (" + assocClassName + ") geti(" + quotedAssocName + ", alias);" + newline(1);
        code = code + space(4) + "}" + newline(2);
        
        // all getter
        code = code + space(4) + "public Map getAll" + assocName + "()" + newline(1);
        code = code + space(4) + "{" + newline(1);
        code = code + space(8) + "return getItems(" + quotedAssocName + ");" + newline(1);
        code = code + space(4) + "}" + newline(2);
      }
    }
        
    // readers and writers
    Map props = userDefined.getProperties();
    for(Object o: props.values())
    {
      MProperty prop = (MProperty)o;
      
      // get the property name
      String propName = prop.getName();
      
      // get the property data type
      MType mType = prop.getDataType();
      
      // Do not generate setter and getter for inherited properties.
      if (prop.getInheritedFrom() != null)
      {
        continue;
      }
        
      // GETTER
      code = code + space(4) + "public " + getJavaType(mType) + " get" + propName + "()" + newline(1);
      code = code + space(4) + "{" + newline(1);
      code = code + space(8) + "return (" + getJavaType(mType) + ") getValue(\"" + propName + "\");" + newline(1);
      code = code + space(4) + "}" + newline(2);
      
      // SETTER
      code = code + space(4) + "public void set" + propName + "(" + getJavaType(mType) + " val)" + newline(1);
      code = code + space(4) + "{" + newline(1);
      code = code + space(8) + "setValueByName(\"" + propName + "\", val);" + newline(1);
      code = code + space(4) + "}" + newline(2);
    }
    
    // end of class
    code = code + "}";
    
    // return the generated code
    return code;
  }

  /**
   * Looks up the moniker as a key in the factory's type map and returns null when it is absent;
   * the caller turns that null into an exception.
   */
  private MUserDefined getAssocEntity(String javaName)
  {
    MUserDefined assocType = (MUserDefined)mTypeFactory.getTypes().get(javaName);
    
    return assocType;
  }

  /**
   * Maps BLOB to byte[] directly. Any other type gives the fully qualified class name of the
   * sample value from getJavaEquivalent, e.g. java.util.Date for MDateTime and java.util.HashMap
   * for MDictionary, so the generated source needs no imports for them.
   */
  private String getJavaType(MType mType)
  {
    String name = mType.rtti().equals(MTypeID.BLOB)? "byte[]": mType.getJavaEquivalent().getClass().getName();
    
    return name;
  }
  
  
  /**
   * Turns a.b.c into a/b/c under the source root. mkdirs creates any missing parents and leaves
   * existing folders alone, so repeating it for types that share a package does no harm.
   */
  private void createFolders(String packageName)
  {
    String packageFolders = packageName.replaceAll("[.]", "/");
    
    File dirs = new File(sourceRootFolder, packageFolders);
    dirs.mkdirs();
  }
  
  /**
   * Returns num spaces. Zero gives an empty string, and a negative num throws
   * NegativeArraySizeException from the StringBuilder capacity.
   */
  private static String space(int num)
  {
    StringBuilder sb = new StringBuilder(num);
    for(int i = 0; i < num; i++)
      sb.append(" ");
    
    return sb.toString();
  }
  
  /**
   * Returns num newline characters, with the same zero and negative behaviour as space.
   */
  private static String newline(int num)
  {
    StringBuilder sb = new StringBuilder(num);
    for(int i = 0; i < num; i++)
      sb.append("\n");
    
    return sb.toString();
  }
  
  

  /**
   * Root under which the package folders and proxy files are written.
   */
  String sourceRootFolder;
  /**
   * Source of every type, used both for the generation loop and for association lookups.
   */
  MTypeFactory mTypeFactory;
}
