package com.citrix.cpbm.billing.export.stream.service.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;
import com.vmops.persistence.billing.StreamConfigurationInstanceDAO;
import com.vmops.service.DateTimeService;

/**
 * Writes exports as plain text: each process call appends one block of "key=value" lines, ended by
 * an empty line, to the file "<stream name>-<yyyyMMdd of the clock>.txt" in the configured
 * directory. The keys are the field names of the data; the elements of collections and maps are
 * numbered or keyed, and are written field by field like the data itself. Deeper objects are
 * written by their id, or as text if they have none.
 */
@Service
@Transactional(readOnly = true)
public class StreamExportServiceImpl implements StreamExportService {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    @Autowired
    private StreamConfigurationInstanceDAO streamConfigurationInstanceDAO;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public StreamConfigurationInstance getStreamConfiguration(String streamName) {
        return streamConfigurationInstanceDAO.findByName(streamName);
    }

    @Override
    public synchronized void process(Object data, StreamConfigurationInstance configuration) {
        // The whole block is built before the file is opened, so a failure while reading the data
        // writes nothing.
        StringBuilder text = new StringBuilder();
        write(text, "", data, 0);
        text.append('\n');
        File directory = new File(configuration.getOutputLocation());
        // Its result is not checked, because it is also false for an existing directory. A
        // directory that cannot be made fails when the file is opened.
        directory.mkdirs();
        // Dated by the clock's GMT day at writing, so a daily stream's records of the previous day
        // go to the file of the day they are exported.
        File file = new File(directory, configuration.getName() + "-"
                + format("yyyyMMdd", dateTimeService.getCurrentDate()) + ".txt");
        // Append mode keeps the earlier blocks of the day.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the export " + file, e);
        }
    }

    /** Writes the value under the key; depth counts the objects written field by field around it. */
    private void write(final StringBuilder text, final String key, Object value, final int depth) {
        if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) {
                write(text, key + "[" + index++ + "]", element, depth);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(text, key + "[" + plain(entry.getKey()) + "]", entry.getValue(), depth);
            }
        } else if (depth <= 1 && value instanceof HibernateProxy) {
            write(text, key, ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation(), depth);
        } else if (value == null || value instanceof Enum || depth > 1
                || value.getClass().getName().startsWith("java.")) {
            text.append(key).append('=').append(plain(value)).append('\n');
        } else {
            final Object bean = value;
            ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {
                @Override
                public void doWith(Field field) throws IllegalAccessException {
                    ReflectionUtils.makeAccessible(field);
                    write(text, key.isEmpty() ? field.getName() : key + "." + field.getName(), field.get(bean),
                            depth + 1);
                }
            }, new ReflectionUtils.FieldFilter() {
                @Override
                public boolean matches(Field field) {
                    // Static, transient and synthetic fields, such as an inner class's outer
                    // reference, are left out.
                    return !field.isSynthetic()
                            && (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0;
                }
            });
        }
    }

    /** One line of text for the value: empty for null, an object of the portal by its id if it has one. */
    private String plain(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof HibernateProxy) {
            // getIdentifier does not load the proxy, so a lazy reference is written without a
            // query.
            return String.valueOf(((HibernateProxy) value).getHibernateLazyInitializer().getIdentifier());
        }
        if (value instanceof Date) {
            return format(DATE_PATTERN, (Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Field id = value.getClass().getName().startsWith("java.") ? null : ReflectionUtils.findField(
                value.getClass(), "id");
        if (id != null) {
            ReflectionUtils.makeAccessible(id);
            value = ReflectionUtils.getField(id, value);
        }
        // Backslashes are doubled first, or those added for line breaks would be doubled too. The
        // text a, line break, b becomes the four characters a\nb, so each value stays on one line.
        return String.valueOf(value).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private String format(String pattern, Date date) {
        // SimpleDateFormat keeps state while formatting, so a new one is made for each call.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
