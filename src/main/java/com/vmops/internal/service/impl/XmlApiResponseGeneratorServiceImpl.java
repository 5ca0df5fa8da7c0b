package com.vmops.internal.service.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.xml.XMLSerializer;

import org.springframework.stereotype.Service;

/**
 * API responses in XML, with json-lib's type hints: an entity is the root element named after it;
 * a list is an element inside a "response" root, since a reader takes a root whose children all
 * share one name for an array. Lists inside an entity are repeated elements.
 */
@Service("xmlApiResponseGeneratorService")
public class XmlApiResponseGeneratorServiceImpl extends AbstractApiResponseGeneratorService {

    @Override
    protected String write(String apiName, JSON body) {
        XMLSerializer serializer = new XMLSerializer();
        // Every array name found inside entities is made expandable, at any depth. Its items then
        // become repeated elements with that name instead of one wrapper element.
        Set<String> lists = new HashSet<String>();
        collectListNames(body, lists);
        serializer.setExpandableProperties(lists.toArray(new String[lists.size()]));
        if (body instanceof JSONObject) {
            // An entity's root element is named after the API.
            serializer.setRootName(apiName);
            return serializer.write(body);
        }
        // A list is wrapped in a "response" root holding one element named after the API.
        serializer.setRootName("response");
        return serializer.write(new JSONObject().element(apiName, body));
    }

    /** The names of the lists inside the entities of the body. */
    private static void collectListNames(Object json, Set<String> names) {
        if (json instanceof JSONObject) {
            for (Object entry : ((JSONObject) json).entrySet()) {
                Object value = ((Map.Entry<?, ?>) entry).getValue();
                // Names are collected once, globally, so a name is expanded wherever it appears.
                if (value instanceof JSONArray) {
                    names.add((String) ((Map.Entry<?, ?>) entry).getKey());
                }
                collectListNames(value, names);
            }
        } else if (json instanceof JSONArray) {
            for (Object element : (JSONArray) json) {
                collectListNames(element, names);
            }
        }
    }
}
