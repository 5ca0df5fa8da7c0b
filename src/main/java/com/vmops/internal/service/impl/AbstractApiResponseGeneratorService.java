package com.vmops.internal.service.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.APIResponseGeneratorService;
import com.vmops.service.exceptions.api.ApiException;

/**
 * Builds the JSON tree of an API response from the mapped fields of the entities; the subclasses
 * write it in their format. An entity's own columns and embedded values are always written, its
 * relations (associations to other entities) only where an expand path names them. Ids and
 * passwords are never written, nor maps, whose keys are data rather than names.
 */
@Transactional
public abstract class AbstractApiResponseGeneratorService implements APIResponseGeneratorService {

    /** The API names that differ from the class name. */
    private static final Map<String, String> API_NAMES = Collections.singletonMap("Tenant", "account");

    /** The expand paths as a tree: each relation name leads to the paths below it. */
    private static class Paths extends HashMap<String, Paths> {

        private static final long serialVersionUID = 1L;

        /**
         * Creates a missing child, so paths with a shared prefix merge: "owner.tenant" and
         * "owner.address" share one owner node.
         */
        Paths below(String name) {
            Paths paths = get(name);
            if (paths == null) {
                paths = new Paths();
                put(name, paths);
            }
            return paths;
        }
    }

    @Override
    public String mapObject(Object object, String className, int depth, String[] expand) {
        // A null object fails here rather than producing an empty response.
        if (object == null) {
            throw new JSONException("There is no " + className + " to write");
        }
        Paths paths = new Paths();
        if (expand != null) {
            for (String entry : expand) {
                // Example: {"owner.tenant,subscriptions"} gives owner→tenant and subscriptions.
                for (String path : entry.split(",")) {
                    Paths node = paths;
                    // StringUtils.split drops empty tokens, so "owner..tenant", a trailing dot or
                    // an empty path adds no empty name.
                    for (String name : StringUtils.split(path.trim(), '.')) {
                        node = node.below(name.trim());
                    }
                }
            }
        }
        // A class name may be that of a Hibernate proxy class, Tenant_$$_javassist_3.
        String simpleName = StringUtils.substringAfterLast("." + StringUtils.substringBefore(className, "_$$_"), ".");
        // The leading "." makes a name without a package yield itself.
        // com.vmops.model.Tenant_$$_javassist_3 gives Tenant, written as "account"; UserCreation
        // gives "userCreation".
        String apiName = API_NAMES.containsKey(simpleName) ? API_NAMES.get(simpleName) : StringUtils
                .uncapitalize(simpleName);
        // A list is written under the name plus "List", for example "accountList".
        if (object instanceof Collection) {
            return write(apiName + "List", mapAll((Collection<?>) object, paths, depth));
        }
        return write(apiName, map(object, paths, depth));
    }

    /** The response text of the entity or list written under the name. */
    protected abstract String write(String apiName, JSON body);

    private JSONArray mapAll(Collection<?> objects, Paths paths, int depth) {
        JSONArray array = new JSONArray();
        for (Object object : objects) {
            array.add(map(object, paths, depth));
        }
        return array;
    }

    private JSONObject map(Object object, Paths paths, int depth) {
        // Unwraps the proxy, loading it inside the transaction, so reflection sees the entity's
        // fields rather than the proxy's.
        if (object instanceof HibernateProxy) {
            object = ((HibernateProxy) object).getHibernateLazyInitializer().getImplementation();
        }
        JSONObject json = new JSONObject();
        // Walks up to Object so inherited mapped fields are written as well, subclass fields
        // first.
        for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Statics, Java and JPA transients, ids and password are never written.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isAnnotationPresent(Transient.class) || field.isAnnotationPresent(Id.class)
                        || field.getName().equals("password")) {
                    continue;
                }
                Object value = read(field, object);
                String name = field.getName();
                Paths below = paths.get(name);
                // A null field is left out rather than written as null.
                if (value == null || value instanceof Map) {
                    continue;
                } else if (field.isAnnotationPresent(ManyToOne.class) || field.isAnnotationPresent(OneToOne.class)
                        || field.isAnnotationPresent(OneToMany.class) || field.isAnnotationPresent(ManyToMany.class)) {
                    // A relation is written only when an expand path names it and depth is not
                    // spent. A negative depth never reaches 0, so it never limits. Example: depth
                    // 1 with "owner.tenant" writes owner without tenant.
                    if (below != null && depth != 0) {
                        json.element(name, value instanceof Collection ? mapAll((Collection<?>) value, below,
                                depth - 1) : map(value, below, depth - 1));
                    }
                } else if (value instanceof Collection) {
                    JSONArray array = new JSONArray();
                    for (Object element : (Collection<?>) value) {
                        // Embeddable elements are mapped at the same depth; other elements are
                        // written as plain values.
                        array.add(element.getClass().isAnnotationPresent(Embeddable.class) ? map(element,
                                below == null ? new Paths() : below, depth) : plain(element));
                    }
                    json.element(name, array);
                } else {
                    // Embedded values are not relations, so they are mapped in full without using
                    // up depth; paths below them still apply.
                    json.element(name, field.isAnnotationPresent(Embedded.class) ? map(value, below == null
                            ? new Paths() : below, depth) : plain(value));
                }
            }
        }
        return json;
    }

    private static Object read(Field field, Object object) {
        try {
            // Needed for private fields.
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new ApiException("Cannot read " + field, e);
        }
    }

    /**
     * A value as the response holds it: a text that holds JSON as that JSON (any other text as it
     * is), amounts as text (so that both formats read them back alike, with their scale), dates in
     * ISO 8601 UTC.
     */
    private static Object plain(Object value) {
        if (value instanceof String) {
            try {
                // Text that looks like JSON but fails to parse is kept as text.
                return JSONUtils.mayBeJSON((String) value) ? JSONSerializer.toJSON(value) : value;
            } catch (JSONException e) {
                return value;
            }
        } else if (value instanceof BigDecimal) {
            // Avoids exponents and keeps scale: 1E+3 gives "1000", and 10.50 stays "10.50".
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            // Example: the epoch is written as "1970-01-01T00:00:00.000Z".
            return DateFormatUtils.formatUTC((Date) value, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        } else if (value instanceof Enum) {
            // name() rather than toString, so an overridden toString does not change the response.
            return ((Enum<?>) value).name();
        } else if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Any other type is written as its toString.
        return value.toString();
    }
}
