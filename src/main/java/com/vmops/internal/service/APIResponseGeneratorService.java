package com.vmops.internal.service;

/**
 * Writes portal entities as the text of API responses; there is one bean per format
 * (jsonApiResponseGeneratorService, xmlApiResponseGeneratorService).
 */
public interface APIResponseGeneratorService {

    /**
     * Writes the entity, or the list of entities, of the class under its API name (the list under
     * the name plus "List"): its own values, and the relations the expand entries name. Each entry
     * is a comma-separated list of relation paths, dotted for relations of relations; depth limits
     * how many relations deep the paths may reach, a negative depth does not. A null object fails
     * with net.sf.json.JSONException.
     */
    String mapObject(Object object, String className, int depth, String[] expand);
}
