/*
 * Loads a CSV folder over an H2 connection with referential integrity off, so tables clear and
 * fill in ordering-file order without foreign keys blocking. Integrity is restored and the
 * connection closed in finally blocks, even when loading fails.
 */
package common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.ext.h2.H2DataTypeFactory;
import org.dbunit.operation.DatabaseOperation;
import org.springframework.core.io.Resource;

/**
 * Replaces the rows of the tables of a CSV folder with the rows of its files, and restarts each id
 * counter above the highest id loaded.
 */
public class DbUnitInitializer {

    private DataSource dataSource;

    private Resource dataSetDir;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDataSetDir(Resource dataSetDir) {
        this.dataSetDir = dataSetDir;
    }

    public void populateDatabase() throws Exception {
        // Uses the default ordering file.
        populateDatabase(CustomCsvURLDataSet.TableOrderingFiles.DEFAULT);
    }

    public void populateDatabase(CustomCsvURLDataSet.TableOrderingFiles ordering) throws Exception {
        Connection connection = dataSource.getConnection();
        try {
            DatabaseConnection database = new DatabaseConnection(connection);
            database.getConfig().setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new H2DataTypeFactory());
            IDataSet dataSet = new CustomCsvURLDataSet(dataSetDir.getURL(), ordering);
            Statement statement = connection.createStatement();
            statement.execute("SET REFERENTIAL_INTEGRITY FALSE");
            try {
                // CLEAN_INSERT deletes every row of each listed table, then inserts the CSV rows.
                DatabaseOperation.CLEAN_INSERT.execute(database, dataSet);
                for (String table : dataSet.getTableNames()) {
                    // The name is uppercased because H2 stores unquoted names in upper case;
                    // tables without an auto-increment ID are left alone.
                    ResultSet id = connection.getMetaData().getColumns(null, null, table.toUpperCase(), "ID");
                    if (id.next() && "YES".equals(id.getString("IS_AUTOINCREMENT"))) {
                        // With ids 1 to 7 loaded the counter restarts at 8, and an empty table
                        // restarts at 1, so later inserts never collide with fixture ids.
                        ResultSet max = statement.executeQuery("SELECT COALESCE(MAX(ID), 0) + 1 FROM " + table);
                        max.next();
                        statement.execute("ALTER TABLE " + table + " ALTER COLUMN ID RESTART WITH " + max.getLong(1));
                    }
                }
            } finally {
                statement.execute("SET REFERENTIAL_INTEGRITY TRUE");
            }
        } finally {
            connection.close();
        }
    }
}
