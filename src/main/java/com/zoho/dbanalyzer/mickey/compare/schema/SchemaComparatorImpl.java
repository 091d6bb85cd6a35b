/*
 * Runs a schema comparison and then writes the differences it found to the diff file. When a
 * destination database type is configured, two live databases are compared. Otherwise the source
 * database is compared against table definitions looked up in the persistence metadata. In that
 * case each source schema table name is resolved to a definition, template instances are expanded
 * into their own definitions, and names without a definition are dropped. The chosen
 * SchemaComparator runs, and then any schema diffs still pending on the comparator object's file
 * writer are flushed.
 */
package com.zoho.dbanalyzer.mickey.compare.schema;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.template.TemplateUtil;
import com.zoho.dbanalyzer.compare.DBComparator;
import com.zoho.dbanalyzer.compare.schema.database.DatabaseSchemaComparator;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.schema.SchemaComparator;
import com.zoho.dbanalyzer.schema.SchemaComparatorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaComparatorImpl extends DBComparator {

    private static final Logger LOGGER = Logger.getLogger(SchemaComparatorImpl.class.getName());
    private final ExtendedDBComparatorObject comparatorObj;
    private final Map<String, List<TableRule>> rulesToApply;
    private final Map<String, Set<String>> tableVsColumns;

    public SchemaComparatorImpl(ExtendedDBComparatorObject comparatorObj, Map<String, Set<String>> tableVsColumns, Map<String, List<TableRule>> rulesToApply) {
        this.comparatorObj = comparatorObj;
        this.tableVsColumns = tableVsColumns;
        this.rulesToApply = rulesToApply;
    }

    @Override
    public void compare() throws Exception {

        LOGGER.info("Schema comparison started....");
        // Only the presence of a destination type decides the mode; the source type plays no part
        // in this choice.
        SchemaComparatorType schemaComparatorType = (comparatorObj.getDestDBType() != null) ? SchemaComparatorType.DATABASE_VS_DATABASE
                : SchemaComparatorType.METADATA_VS_DATABASE;
        LOGGER.log(Level.INFO, "Schema comparison type :: {0}", schemaComparatorType);

        SchemaComparator comparator;
        if (schemaComparatorType == SchemaComparatorType.DATABASE_VS_DATABASE) {
            writeDiff(comparatorObj);
            // This branch does not assign schemaTables, so the database comparator gets whatever
            // value the inherited field already holds.
            comparator = new DatabaseSchemaComparator(this.comparatorObj, this.tableVsColumns, this.rulesToApply, this.schemaTables);
        } else {
            List<TableDefinition> tableDefinitions = new ArrayList<>();
            // The full source list, including names that get no definition below, is later passed
            // to MetadataSchemaComparator alongside the filtered definitions.
            schemaTables = comparatorObj.getSourceSchemaTables();
            initializeNotifier(comparatorObj);
            if (schemaTables != null && !schemaTables.isEmpty()) {
                for (String tableName : schemaTables) {
                    TableDefinition tableDefinition = getMetaTableDefinition(tableName);
                    if (tableDefinition != null) {
                        // A name such as "Foo_1" can resolve to the template "Foo". The instance
                        // suffix starts one character past the template name, so substring(4)
                        // gives "1", and a definition is built for that instance.
                        if (tableDefinition.isTemplate() && !tableDefinition.getTableName().equalsIgnoreCase(tableName)) {
                            tableDefinition = TemplateUtil.createTableDefnForTemplateInstance(tableDefinition, tableName.substring(tableDefinition.getTableName().length() + 1));
                        }
                        tableDefinitions.add(tableDefinition);
                    }
                }
            }
            comparator = new MetadataSchemaComparator(this.comparatorObj, tableDefinitions, schemaTables, this.tableVsColumns, this.rulesToApply);
        }
        comparator.compareSchemas();
        // This has to run after compareSchemas so that diffs the comparator left pending reach the
        // file.
        comparatorObj.getDbFileWriter().addPendingSchemaDiffsToFile();
    }

    /**
     * A MetaDataException gives null, which makes compare skip the table. In stand-alone or SAS
     * mode the name is first mapped through getDefinedTableName before the lookup.
     */
    private TableDefinition getMetaTableDefinition(String tableName) {
        try {
            if (comparatorObj.isStandAlone() || PersistenceInitializer.onSAS()) {
                tableName = MetaDataUtil.getDefinedTableName(tableName);
            }
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            return null;
        }
    }
}
