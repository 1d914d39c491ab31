/*
 * Builds objects of a given class from XML text by reflection, and builds a list of ServerInfo
 * from JSON text. On the XML path, getRootElement parses the string, and toObject creates an
 * instance. For each child element, toObject looks for a field whose name matches the tag,
 * ignoring case, and converts the element's text according to the field's simple type name. List
 * fields go to parseListNode, which reads the current list through a public getter and adds one
 * converted item per element, so repeated tags build up the list. toObjectList applies toObject to
 * every child of the root.
 */
package com.bradarel.utils;

import com.bradarel.cache.Logs;
import com.bradarel.model.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.BuilderErrorHandler;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ParserUtils {

    /**
     * Any failure is logged and the whole result becomes null, never a partial list; unparseable
     * XML fails this way too, because getRootElement returns null and root.getChildren then
     * throws.
     */
    public static <T> ArrayList<T> toObjectList(Class<T> className, String xmlResult) throws Exception {
        try {
            Element root = getRootElement(xmlResult);
            ArrayList<T> list = new ArrayList<T>();
            List<Element> nodeList = root.getChildren();
            for(int i = 0 ; i < nodeList.size(); i++){
                Element ele = nodeList.get(i);
                list.add(toObject(className, ele));
            }
            return list;
        } catch (Exception e) {
            Logs.print(e);
        }
        return null;
    }

    /**
     * Unlike toObjectList, this method catches nothing, so a null root from bad XML reaches the
     * caller as a NullPointerException.
     */
    public static <T> T toObjectInfo(Class<T> className, String xmlResult) throws Exception {
        Element root = getRootElement(xmlResult);
        return toObject(className, root);
    }

    private static <T>T toObject(Class<T> className, Element ele) throws Exception {
        // The class needs an accessible no-argument constructor, and fields with no matching tag
        // keep their initial values.
        T info = className.newInstance();
        List<Element> nodeList = ele.getChildren();
        for (Element el : nodeList)
        {
            String fName = el.getName();
            Field field = getField(className, fName);
            if (null == field)
                continue;
            field.setAccessible(true);
            String fType = field.getType().getSimpleName();
            // getChildText returns the text of the first child with this tag, and missing or empty
            // text leaves the field unchanged, so an empty string never overwrites a default.
            String fValue = ele.getChildText(fName);
            boolean isNotNull = fValue != null && fValue.length() > 0;
            // Types are matched by simple name, so a field whose type is not listed here, such as
            // Integer or float, is skipped without error.
            if(fType.equals("int")){
                if(isNotNull){
                    field.setInt(info, Integer.parseInt(fValue));
                }
            }else if(fType.equals("long")){
                if(isNotNull){
                    field.setLong(info, Long.parseLong(fValue));
                }
            }else if (fType.equals("double")){
                if(isNotNull){
                    field.setDouble(info, Double.parseDouble(fValue));
                }
            }else if(fType.equals("String")){
                if(isNotNull){
                    field.set(info, fValue);
                }
            }else if(fType.equals("boolean")){
                if(isNotNull){
                    field.setBoolean(info, Boolean.parseBoolean(fValue));
                }
            }else if(fType.equals("Date")){
                if(isNotNull){
                    field.set(info, TimeUtils.getDateTime(fValue));
                }
            }else if(fType.equals("List")){
                parseListNode(className, field, el, info, fName);
            }
        }
        return info;
    }

    // Case-insensitive field lookup, walking up the class hierarchy below Object
    private static Field getField(Class className, String name) {
        Field[] fields = className.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase(name)) {
                return field;
            }
        }
        // The search ends at the class whose direct superclass is Object; if that class has no
        // match either, the result is null and toObject skips the tag.
        return Object.class == className.getSuperclass() ? null : getField(className.getSuperclass(), name);
    }

    private static void parseListNode(Class className, Field field, Element e, Object info, String rootNode) throws Exception
    {
        // The getter name comes from the XML tag, not from the field name: tag "items" gives
        // getItems, but tag "ITEMS" gives getITEMS, even though the field lookup ignored case.
        // getMethod finds only public methods, so a missing getter throws NoSuchMethodException.
        String methodBegin = rootNode.substring(0, 1).toUpperCase();
        String remainStr = rootNode.substring(1);
        String newFieldName = methodBegin + remainStr;

        String methodStr = "get" + newFieldName;
        Method m = className.getMethod(methodStr);
        Object value = m.invoke(info);

        // The element type is the field's declared generic argument; for example, List<Long> gives
        // "Long", which the case-insensitive checks below match against "long".
        ParameterizedType pt = (ParameterizedType) field.getGenericType();
        Type[] types = pt.getActualTypeArguments();
        String typeName = ((Class)types[0]).getSimpleName();

        // Each call copies the current contents into a new list, adds one item and replaces the
        // field. For <tag>a</tag><tag>b</tag>, the first call produces [a] and the second [a, b].
        List list = new ArrayList();
        if(value != null) {
            list.addAll((Collection)value);
        }

        if(typeName.equalsIgnoreCase("int") || typeName.equalsIgnoreCase("Integer")){
            String str = e.getText();
            boolean isNotNull = str != null && str.length() > 0;
            if(isNotNull){
                list.add(Integer.parseInt(str));
            }
        }else if(typeName.equalsIgnoreCase("long")){
            String str = e.getText();
            boolean isNotNull = str != null && str.length() > 0;
            if(isNotNull){
                list.add(Long.parseLong(str));
            }
        }else if(typeName.equalsIgnoreCase("double")){
            String str = e.getText();
            boolean isNotNull = str != null && str.length() > 0;
            if(isNotNull){
                list.add(Double.parseDouble(str));
            }
        }else if(typeName.equalsIgnoreCase("boolean")){
            String str = e.getText();
            boolean isNotNull = str != null && str.length() > 0;
            if(isNotNull){
                list.add(Boolean.parseBoolean(str));
            }
        }else if(typeName.equalsIgnoreCase("String")){
            String str = e.getText();
            boolean isNotNull = str != null && str.length() > 0;
            if(isNotNull){
                list.add(str);
            }
        }else if(typeName.equalsIgnoreCase("Date")){
            String str = e.getText();
            boolean isNotNull = str != null && str.length() > 0;
            if(isNotNull){
                list.add(TimeUtils.getDateTime(str));
            }
        }else{
            // Any other element type is treated as a nested object and mapped recursively from
            // this element's children.
            list.add(toObject((Class)types[0], e));
        }

        field.set(info, list);
    }

    private static Element getRootElement(String xmlResult) {
        Element rootElement;
        try {
            // Passing false turns off DTD validation, and the error handler only reports problems.
            SAXBuilder saxBuilder = new SAXBuilder(false);
            BuilderErrorHandler buidBuilderErrorHandler = new BuilderErrorHandler();
            saxBuilder.setErrorHandler(buidBuilderErrorHandler);
            // External entities resolve to empty content so they are never fetched
            saxBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // The string is encoded with the platform default charset, so non-ASCII text parses
            // correctly only when the parser decodes the bytes with that same charset.
            byte[] xmlByte = xmlResult.getBytes();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xmlByte);
            Document doc = saxBuilder.build(byteArrayInputStream);
            rootElement = doc.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
            // Parse failures are printed rather than thrown, so callers receive null and must
            // check for it.
            rootElement = null;
        }
        return rootElement;
    }
    
    /**
     * Each array entry that is a JSON object becomes one ServerInfo, and optJSONObject returns
     * null for entries of other types, which are then skipped.
     */
    public static ArrayList<ServerInfo> getServerList(String jsonStr) {
    	ArrayList<ServerInfo> arrayList = new ArrayList<ServerInfo>();
    	try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			for (int i = 0, iLen = jsonArray.length(); i < iLen; i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if (null != jsonObject) {
					ServerInfo serverInfo = new ServerInfo();
					// Every key is required: a missing key or a value of the wrong type makes
					// getInt or getString throw, which ends the loop.
					serverInfo.setServerId(jsonObject.getInt("serverId"));
					serverInfo.setServerName(jsonObject.getString("serverName"));
					serverInfo.setServerCode(jsonObject.getString("serverCode"));
					serverInfo.setWebPort(jsonObject.getInt("webPort"));
					serverInfo.setPushPort(jsonObject.getInt("pushPort"));
					serverInfo.setFilePort(jsonObject.getInt("filePort"));
					serverInfo.setHostname(jsonObject.getString("hostname"));
					serverInfo.setLocalIp(jsonObject.getString("localIp"));
					serverInfo.setRemoteIp(jsonObject.getString("remoteIp"));
					serverInfo.setWebContext(jsonObject.getString("webContext"));
					serverInfo.setPushPortWs(jsonObject.getInt("pushPortWs"));
					serverInfo.setFilePortWs(jsonObject.getInt("filePortWs"));
					
					arrayList.add(serverInfo);
				}
			}
		} catch (Exception e) {
			// Because the exception stops the loop, the returned list holds only the servers read
			// before the failure. Invalid JSON gives an empty list, never null.
			Logs.print(e);
		}
    	return arrayList;
    }
    
}
