/*
 * Calls a public method of an object chosen by name, binds a map of string-array request
 * parameters to its arguments, and returns the result as a string or JSON text. Argument names and
 * types come from MethodArgsDefine, read from the method or, failing that, from same-signature
 * interface methods. RequiredArgs names parameters that must arrive non-blank. callMethod picks
 * the overload, setArgs converts each value by its declared type, the required check runs, and the
 * return value is serialized according to its type. getBeanBySimpleName uses the same annotations
 * to resolve a class from its simple name.
 */
package com.tibco.ax.fw.cfg.api.rest.util;

import com.tibco.ax.fw.cfg.api.ConfigException;
import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class AnnotationUtils {

    
    /**
     * With a null method, reads the annotation from the class itself. Otherwise it reads it from
     * the method, and if it is absent there, searches interface methods with the same name and
     * parameter types.
     */
    public static Annotation findAnnotation(Class clas, Method method, Class annotationType){
        Annotation annotation = null;
        if (method == null)
            annotation = clas.getAnnotation(annotationType);
        else 
            annotation = method.getAnnotation(annotationType);
        // Only method lookups fall back to interfaces; a missing class annotation is returned as
        // null directly.
        if ((annotation == null) && (method != null)) {
            String methodName = method.getName();
            Class[] parameterTypes = method.getParameterTypes();
            return findAnnotationOnInterfaces(clas, annotationType, methodName, parameterTypes);
        }
        return annotation;
    }


    /**
     * Looks for a method with the same signature in each interface that clas declares directly,
     * and returns the first annotation of annotationType found on one of them.
     */
    private static Annotation findAnnotationOnInterfaces(Class clas, Class annotationType,
            String methodName, Class... parameterTypes) {
        Class[] interfaces = clas.getInterfaces();
        Method method = null;
        for (Class iface : interfaces) {
            try {
                method = iface.getMethod(methodName, parameterTypes);
            } catch (SecurityException e) {
                continue;
            } catch (NoSuchMethodException e) {
                continue;
            }
            Annotation annotation = method.getAnnotation(annotationType);
            if (annotation != null) {
                return annotation;
            }
        }
        // method is non-null only if at least one interface has the method, so an unannotated
        // interface method ends the search here without climbing to the superclass.
        if (method != null) {
            return null;
        }
        // The search moves to the superclass's interfaces only when no interface of this class had
        // the method; at Object the superclass is null and the result is null.
        Class superClas = clas.getSuperclass();
        if (superClas != null) {
            return    findAnnotationOnInterfaces(superClas, annotationType, methodName, parameterTypes);
        }
        return null;
    }
    
    
    /**
     * Builds the argument array position by position: names[i] keys into paraMap, whose values are
     * String arrays, and types[i] chooses the conversion. Only the first string of each array is
     * used, and types must be at least as long as names.
     */
    private static Object[] setArgs(Map paraMap, String[] names, Class[] types) throws SecurityException, NoSuchMethodException, ArrayIndexOutOfBoundsException, 
    IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, ConfigException{
        
        Object[] argsValues = new Object[names.length]; 
        
            for (int i = 0; i < names.length; i++) {
                String[] paraValues =  (String[])paraMap.get(names[i]);
                Class argsType = types[i] ;
                // A value counts as present only if the array is non-empty and its first element
                // is not blank after trimming.
                if (paraValues != null && paraValues.length != 0  && !"".equals(paraValues[0].trim())) {
                    if (argsType.isArray()) {
                        Class componentType = argsType.getComponentType() ;
                        // Array arguments expect JSON array text in the first value, converted
                        // element by element to the component type.
                        JSONArray jsonArray = JSONArray.fromObject(paraValues[0]);
                        Object o = JSONArray.toArray(jsonArray, componentType);
                        argsValues[i] = o ;
                    } else {
                        if (argsType.equals(String.class)) {
                            argsValues[i] = paraValues[0] ;
                        } else if (argsType.isEnum()) {
                            // Enum values must match a constant name exactly, including case, or
                            // valueOf throws.
                            argsValues[i] = Enum.valueOf(argsType, paraValues[0]);
                        } else if (argsType.isPrimitive()) {
                            try {
                                // Any primitive parse failure, such as "abc" for an int, is
                                // reported as a ConfigException naming the parameter.
                                argsValues[i] = parseString2Primitive(paraValues[0], argsType);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new ConfigException("Invalid parameter " + names[i]) ;
                            }
                        } else if (argsType.equals(java.util.Date.class)) {
                            // Dates arrive as epoch milliseconds, so "1000" becomes a Date one
                            // second after the epoch.
                            long l = Long.valueOf(paraValues[0]);
                            argsValues[i] = new java.util.Date(l);
                        } else {
                            // Any other type is read as JSON object text and mapped onto a new
                            // instance of argsType by json-lib.
                            JSONObject jsonObject = JSONObject.fromObject(paraValues[0]);
                            argsValues[i] = JSONObject.toBean(jsonObject, argsType);  
                        }
                    }
                } else {
                    // Absent primitive arguments get a zero value because invoke cannot pass null
                    // for a primitive parameter; absent non-primitives stay null.
                    if (argsType.isPrimitive()) {
                        if (char.class.equals(argsType)) {
                            // Character has no String constructor, so the zero char is assigned
                            // directly.
                            argsValues[i] = (char) 0 ;
                        } else {
                            Class<?> clazz = Primitive2WrapperUtils.getWrapper(argsType);
                            // The class returned for argsType is built from "0" through its String
                            // constructor, e.g. an Integer zero for int.
                            Constructor<?> constructor = clazz.getConstructor(String.class);
                            argsValues[i] = constructor.newInstance("0");
                        }
                    }
                }
            }
    
        return argsValues ;
    }
    
    /**
     * char needs exactly one character, and boolean needs exactly "true" or "false". Other
     * primitives go through the String constructor of the class getWrapper returns, so "12x" for
     * int throws.
     */
    private static Object parseString2Primitive(String val, Class type) throws Exception {
        if (char.class.equals(type)) {
            if (val.toCharArray().length != 1) { 
                throw new Exception("Invalid parameter");
            }
            return val.toCharArray()[0];
        }
        if (boolean.class.equals(type)) {
            if ("true".equals(val)) {
                return true ;
            } else if ("false".equals(val)) {
                return false ;
            } else
                throw new Exception("Invalid parameter"); 
        }
        Class<?> clazz = Primitive2WrapperUtils.getWrapper(type);
        Constructor<?> constructor = clazz.getConstructor(String.class);
        Object object = constructor.newInstance(val);
        return object ;
    }
    /**
     * call the method of the object and parse the return object to JSON string
     * @param obj the object whose method is going to be invoked
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws ConfigException 
     */
    public static String callMethod(Object obj, String methodName, Map paraMap) throws SecurityException, IllegalArgumentException, InstantiationException, 
                    IllegalAccessException, NoSuchMethodException, InvocationTargetException, ConfigException {
        
        Class clas = obj.getClass() ;
        Method[] methods = clas.getMethods() ;
        
        // Names match ignoring case, so "getname" and "getName" are both candidates.
        List<Method> overloadMethods = new ArrayList<Method>() ; 
        for (Method method : methods) {
            if (methodName.equalsIgnoreCase(method.getName())) {
                overloadMethods.add(method) ;
            }
        }
        Method method =  null ;  
        String[] names = new String[0] ;
        Class[] types = new Class[0] ;
        Object[] argsValues = null ;
        // With zero or several candidates, each annotated one is tried in turn. Its names must
        // equal the map's size and cover every key, and setArgs must succeed; the first that
        // passes wins. For example, keys {id, name} match names {"name","id"} but not {"id"}. If
        // none passes, a ConfigException is thrown.
        if (overloadMethods.size() != 1) {
            for (Method m : overloadMethods) {
                MethodArgsDefine methodArgsDefineAnnotation = ((MethodArgsDefine)findAnnotation(clas, m, MethodArgsDefine.class));
                if (methodArgsDefineAnnotation == null) 
                    continue ;
                names = methodArgsDefineAnnotation.names();
                if (names.length != paraMap.size() || !Arrays.asList(names).containsAll(paraMap.keySet()))       //different args number, pass it
                    continue ;                                                                 //same number of args ,check if is the same args
                types = methodArgsDefineAnnotation.types();
                try {
                    argsValues = setArgs(paraMap, names, types);
                    method = m ;
                } catch (Exception e) {
                    // A failed conversion rejects only this overload, and the next candidate is
                    // tried.
                    continue ;
                }
                break ;
            }
            if (method == null) 
                throw new ConfigException("method " + methodName + " does not exist") ;
        } else {
            // A single match is used whatever parameters arrive: extra keys are ignored and
            // missing ones get defaults from setArgs.
            method =  overloadMethods.get(0) ;
            MethodArgsDefine methodArgsDefineAnnotation = ((MethodArgsDefine)findAnnotation(clas, method, MethodArgsDefine.class));
            if (methodArgsDefineAnnotation == null) 
                throw new ConfigException("Annotation MethodArgsDefine is required on method " + methodName) ;
            names = methodArgsDefineAnnotation.names();
            types = methodArgsDefineAnnotation.types();
            argsValues = setArgs(paraMap, names, types);
        }
        
        
        String[] requiredArgs = new String[0] ;
        // RequiredArgs is checked against the raw map after conversion, so a required parameter is
        // rejected even though setArgs would have defaulted it.
        RequiredArgs requiredArgsAnnotation = (RequiredArgs)findAnnotation(clas, method, RequiredArgs.class);
        if (requiredArgsAnnotation != null) {
            requiredArgs = requiredArgsAnnotation.value();
        }
        for (String arg : requiredArgs) {
            if (null == paraMap.get(arg) || ((String[])paraMap.get(arg))[0].trim().length() == 0) {
                throw new ConfigException(arg + " is required");
            }
        }
        
        
        //call method
        if (method.getReturnType().equals(void.class)) {
            // Void methods yield null instead of a string.
            method.invoke(obj, argsValues) ;
            return null ;
        } else if (method.getReturnType().equals(String.class) || method.getReturnType().isPrimitive()) {
            // Strings and primitives are concatenated with "", so a null String result becomes
            // "null".
            return (method.invoke(obj, argsValues) + ""  );
        } else if (method.getReturnType().equals(java.util.Date.class)) {
            java.util.Date date = (java.util.Date)method.invoke(obj, argsValues);
            // Dates are returned as epoch milliseconds, matching how setArgs reads Date arguments.
            return date == null ? "null" : date.getTime() + "";
        } else if (method.getReturnType().isArray() || Collection.class.isAssignableFrom(method.getReturnType())) {
            // Arrays and collections are serialized as JSON arrays.
            return (JSONArray.fromObject(method.invoke(obj, argsValues)).toString());
        } else {
            // Any other result is serialized as a JSON object built from its bean properties.
            return (JSONObject.fromObject(method.invoke(obj, argsValues)).toString());
        }
    }
    
    /**
     * Loads each class named in scope in order. For every public method carrying MethodArgsDefine,
     * it compares the argument types and then the return type with simpleName, ignoring case; the
     * first match wins, and null means none matched. An unknown class name throws
     * ClassNotFoundException.
     */
    public static Class getBeanBySimpleName(String simpleName, String[] scope) throws ClassNotFoundException {
         
        for (String className:scope ) {
            Class clas = Class.forName(className) ;
            Method[] methods = clas.getMethods() ;
            for (Method method : methods) {
                MethodArgsDefine methodArgsDefineAnnotation = ((MethodArgsDefine)findAnnotation(clas, method, MethodArgsDefine.class));
                if (methodArgsDefineAnnotation != null) {
                    Class[] types = methodArgsDefineAnnotation.types();
                    for (Class type:types) {
                        if (type.getSimpleName().equalsIgnoreCase(simpleName)) {
                            return type ;
                        }
                    }
                    Class returnType = method.getReturnType();
                    if (returnType.getSimpleName().equalsIgnoreCase(simpleName)) {
                        return returnType ;
                    }
                }
            }
        }
        return null ;
        
    }
}
