/*
 * Builds a DbUnit cached data set from a producer that streams tables to its consumer: it reads
 * the ordering file under the base URL line by line, parses each named table's CSV with
 * CsvParserImpl, and passes every cell through value before handing the row on. The first CSV line
 * of each file is the header, and columns carry no declared type, so the database's own column
 * types decide how the text converts.
 */
package common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dbunit.dataset.CachedDataSet;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultTableMetaData;
import org.dbunit.dataset.csv.CsvParserImpl;
import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.stream.IDataSetConsumer;
import org.dbunit.dataset.stream.IDataSetProducer;

import com.vmops.utils.DateUtils;

/**
 * A folder of CSV files, one a table, loaded in the order its ordering file lists them. The value
 * null stands for SQL NULL, and [TODAY+N] or [TODAY-N HH:mm:ss.SSS] for GMT midnight of the day the
 * set is loaded, moved N days, plus the time given.
 */
public class CustomCsvURLDataSet extends CachedDataSet {

    /**
     * Picks which ordering file under the base URL lists the tables, and so the order they load
     * in.
     */
    public enum TableOrderingFiles {
        DEFAULT("table-ordering.txt"), PORTAL("table-ordering-portal.txt"), REPORTS("table-ordering-reports.txt");

        private final String fileName;

        TableOrderingFiles(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Group 1 is the signed day offset and group 2 the optional time; matches() needs the whole
     * cell to fit, so text around the token leaves the cell as literal text.
     */
    private static final Pattern TODAY = Pattern.compile("\\[TODAY([+-]\\d+)?(?: (\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d))?\\]");

    public CustomCsvURLDataSet(final URL base, final TableOrderingFiles ordering) throws DataSetException {
        super(new IDataSetProducer() {
            private IDataSetConsumer consumer;

            @Override
            public void setConsumer(IDataSetConsumer consumer) {
                this.consumer = consumer;
            }

            @Override
            public void produce() throws DataSetException {
                consumer.startDataSet();
                try {
                    // One table name per line, read as UTF-8; each name resolves to its ".csv"
                    // file relative to the same base URL.
                    BufferedReader tables = new BufferedReader(new InputStreamReader(new URL(base,
                            ordering.fileName).openStream(), "UTF-8"));
                    try {
                        for (String table = tables.readLine(); table != null; table = tables.readLine()) {
                            // Blank lines are skipped and names trimmed, so stray spaces or empty
                            // lines in the ordering file are harmless.
                            if (table.trim().length() > 0) {
                                produceTable(table.trim(), new CsvParserImpl().parse(new URL(base, table.trim()
                                        + ".csv")));
                            }
                        }
                    } finally {
                        // Closing in finally releases the ordering file even when a table fails to
                        // parse.
                        tables.close();
                    }
                } catch (DataSetException e) {
                    // A DataSetException passes through unwrapped; any other failure, such as a
                    // bad URL, an I/O error or an empty CSV, is wrapped in one below.
                    throw e;
                } catch (Exception e) {
                    throw new DataSetException(e);
                }
                // Reached only when every table loaded; a failure skips it.
                consumer.endDataSet();
            }

            private void produceTable(String table, List<?> lines) throws DataSetException {
                // An empty CSV file has no header, so get(0) throws, which produce reports as a
                // DataSetException.
                List<?> header = (List<?>) lines.get(0);
                Column[] columns = new Column[header.size()];
                for (int i = 0; i < columns.length; i++) {
                    // Header names are trimmed so spaces after commas do not become part of a
                    // column name.
                    columns[i] = new Column(((String) header.get(i)).trim(), DataType.UNKNOWN);
                }
                consumer.startTable(new DefaultTableMetaData(table, columns));
                for (Object line : lines.subList(1, lines.size())) {
                    List<?> values = (List<?>) line;
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        // Cells past the header's width are ignored, and a row with fewer cells
                        // than the header throws.
                        row[i] = value((String) values.get(i));
                    }
                    consumer.row(row);
                }
                consumer.endTable();
            }
        });
    }

    /**
     * With the GMT date today being D, "[TODAY-1 08:30:00.000]" returns the day before D as
     * yyyy-MM-dd followed by " 08:30:00.000", and "[TODAY]" returns D followed by " 00:00:00.000".
     */
    static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        Matcher today = TODAY.matcher(text);
        if (!today.matches()) {
            return text;
        }
        // The calendar is in GMT, so truncating it gives GMT midnight rather than local midnight.
        Calendar day = DateUtils.truncate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        if (today.group(1) != null) {
            // The plus sign is stripped before parsing, while a minus stays and moves the day
            // back.
            day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(today.group(1).replace("+", "")));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The formatter must share the calendar's GMT zone, or the printed day could shift by one.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(day.getTime()) + " " + (today.group(2) == null ? "00:00:00.000" : today.group(2));
    }
}
