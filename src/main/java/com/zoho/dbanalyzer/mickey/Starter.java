/*
 * Runs the command-line database comparison. Picocli fills a DbAnalyzer from the arguments, and
 * the options are checked against one another and turned into a DBAnalyzerConfig. Prepopulate then
 * builds the shared comparator object, along with the per-table column sets and rule groups for
 * schema and data. Schema and data comparisons run on their own threads over that object, and main
 * waits for both before it prints the elapsed time. The finally block releases comparator state
 * and stops the database in every case, and it also stops the destination server when its
 * properties asked for one to be started.
 */
package com.zoho.dbanalyzer.mickey;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.conf.Configuration;
import com.zoho.dbanalyzer.compare.DBComparator;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.exception.InputInvalidException;
import com.zoho.dbanalyzer.io.ConsoleOut;
import com.zoho.dbanalyzer.mickey.compare.data.DataComparatorImpl;
import com.zoho.dbanalyzer.mickey.compare.schema.SchemaComparatorImpl;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.mickey.config.Prepopulate;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import picocli.CommandLine;

public class Starter {
    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    /**
     * With null args, parsing is skipped and each option keeps its DbAnalyzer default. A parse
     * error prints its message and exits with -1, and a help request prints usage and exits with
     * 0. Neither of these reaches the comparison or the cleanup in the finally block.
     */
    public static void main(final String[] args) {
        final DbAnalyzer dbAnalyzer = new DbAnalyzer();
        if(args != null) {
            try {
                final CommandLine cli = new CommandLine(dbAnalyzer);
                final CommandLine.ParseResult result = cli.parseArgs(args);
                if (result.isUsageHelpRequested()) {
                    ConsoleOut.println(cli.getUsageMessage());
                    System.exit(0);
                }
            } catch(final Exception exception) {
                ConsoleOut.println(exception.getMessage());
                System.exit(-1);
            }
        }
        final String destDB = dbAnalyzer.getDestDB();
        final String destParams = dbAnalyzer.getDestParams();
        final String consoleMode = dbAnalyzer.getConsoleMode();
        final String compare = dbAnalyzer.getCompare();
        final String fileWriterFormat = dbAnalyzer.getFileMode();
        final String fileExtension = dbAnalyzer.getFileExtension();

        // It is declared outside the try so the finally block can read the destination settings.
        // It stays null when validation throws, which makes the cleanup skip the destination
        // server.
        DBAnalyzerConfig configObj = null;
        try {
            Thread schemaThread = null, dataThread = null;

            LOGGER.log(Level.INFO, "Input properties :: {0}", dbAnalyzer);
            final long start = System.currentTimeMillis();

            // The nested checks reject, in order: a data comparison with no destination DB, SQL
            // output together with a destination DB, and SQL output with a json extension. For
            // example, compare=data with no destDB makes this test false and ends at the last
            // message. Each rejection prints its message and throws into the generic catch.
            if(compare == null || !compare.equalsIgnoreCase("data") || destDB != null) {
                if (fileWriterFormat == null || !fileWriterFormat.equalsIgnoreCase("sql") || destDB == null) {
                    if (fileWriterFormat == null || !fileWriterFormat.equalsIgnoreCase("sql") || fileExtension == null || !fileExtension.equalsIgnoreCase("json")) {
                        /* Without a destination DB only the schema can be compared.*/
                        String compareTemp = compare;
                        // With a destination, the requested mode passes through unchanged, null
                        // included. Without one, the run is forced to schema whatever value was
                        // given.
                        if(destDB != null) {
                            compareTemp = compare;
                        } else {
                            compareTemp = "schema";
                        }

                        final DBAnalyzerConfig.ConfigBuilder configBuilder = new DBAnalyzerConfig.ConfigBuilder().setSourceDB(null)
                                .setSourceDBParamsPath(null)
                                .setDestDB(destDB)
                                .setDestDBParamsPath(destParams)
                                .setConsoleMode(consoleMode)
                                .setCompare(compareTemp)
                                .setFileWriterFormat(fileWriterFormat)
                                .setFileExtension(fileExtension)
                                .setBaseDir(Configuration.getString("app.home"));
                        configObj = new DBAnalyzerConfig(configBuilder);
                    } else {
                        final String message = "For SQL generation, file extension cannot be json";
                        ConsoleOut.println(message);
                        throw new Exception(message);
                    }
                } else {
                    final String message = "For SQL generation, Destination DB should not be specified";
                    ConsoleOut.println(message);
                    throw new Exception(message);
                }
            } else {
                final String message = "To compare data, Destination DB must be specified";
                ConsoleOut.println(message);
                throw new Exception(message);
            }

            // buildComparatorObj must run first, because the column and rule lookups below read
            // the databases and input configuration from the object it returns.
            final Prepopulate prepopulate = new Prepopulate(configObj);
            final ExtendedDBComparatorObject comparatorObj = prepopulate.buildComparatorObj();

            final Map<String, Set<String>> tableVsColumnsForSchema = prepopulate.getColumnsToCompare(comparatorObj.getConfigObj().getInputConf(), true, comparatorObj.getSourceDatabase(), comparatorObj.getDestinationDatabase());
            // When the input uses one common table list, the schema map is reused for data and the
            // second lookup is skipped. Otherwise the false flag selects data-specific columns, as
            // it does for the data rule groups.
            final Map<String, Set<String>> tableVsColumnsForData = DBAnalyzerConfig.isCommonTableInput() ? tableVsColumnsForSchema : prepopulate.getColumnsToCompare(comparatorObj.getConfigObj().getInputConf(), false, comparatorObj.getSourceDatabase(), comparatorObj.getDestinationDatabase());
            final Map<String, List<TableRule>> schemaRuleGroups = prepopulate.getRulesToApply(comparatorObj, true);
            final Map<String, List<TableRule>> dataRuleGroups = prepopulate.getRulesToApply(comparatorObj, false);

            // Schema and data comparisons run on separate threads at the same time. An exception
            // that ends a thread is kept and rethrown after the joins, for the catch blocks of main.
            final Throwable[] threadFailure = new Throwable[1];
            // Both threads write to the same single slot, so if both fail, the failure stored last
            // replaces the other and only that one is rethrown.
            final Thread.UncaughtExceptionHandler keepFailure = (thread, failure) -> threadFailure[0] = failure;
            if (DBAnalyzerConfig.isSchemaCompare()) {
                schemaThread = new Thread(() -> {
                    final DBComparator schemaCompare = new SchemaComparatorImpl(comparatorObj, tableVsColumnsForSchema, schemaRuleGroups);
                    try {
                        schemaCompare.compare();
                    } catch (final InputInvalidException ex) {
                        throw ex;
                    } catch (final Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });
                schemaThread.setUncaughtExceptionHandler(keepFailure);
                schemaThread.start();
            }

            if(DBAnalyzerConfig.isDataCompare()) {
                dataThread = new Thread(()->{
                    try {
                        // Unlike the schema thread, the comparator here is built inside the try,
                        // so a failure in its constructor is wrapped the same way.
                        final DBComparator dbCompare = new DataComparatorImpl(comparatorObj, tableVsColumnsForData, dataRuleGroups);
                        dbCompare.compare();
                    } catch (final InputInvalidException ex) {
                        throw ex;
                    } catch (final Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });
                dataThread.setUncaughtExceptionHandler(keepFailure);
                dataThread.start();
            }

            // Both threads are started before either join, so they overlap. The timing below runs
            // only after both have finished without a failure.
            if (schemaThread != null) {
                schemaThread.join();
            }
            if (dataThread != null) {
                dataThread.join();
            }
            // Anything a Runnable throws is unchecked, so a stored failure that is not a
            // RuntimeException must be an Error, and the cast holds.
            if (threadFailure[0] instanceof RuntimeException) {
                throw (RuntimeException) threadFailure[0];
            } else if (threadFailure[0] != null) {
                throw (Error) threadFailure[0];
            }

            final long end = System.currentTimeMillis();
            // Integer division drops the remainder, so 4,999 ms is reported as 4 seconds.
            configObj.getProgressNotifier().printMessage(ProgressNotifierMode.SUMMARY, "Database Comparison Completed successfully in " + (end - start) / 1000 + " seconds");
        } catch (final InputInvalidException e) {
            // Input problems show their own message on the error stream, while other failures only
            // point to the log.
            ConsoleOut.println(ConsoleOut.ERR, e.getMessage());
            ConsoleOut.println(ConsoleOut.ERR, "Error during Database comparison...");
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } catch (final Exception | Error e) {
            ConsoleOut.println(ConsoleOut.ERR, "Error during Database comparison...Please check logs.");
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            DBComparator.destroy();
            // Any Throwable raised while stopping the databases is only logged, so main still
            // returns normally.
            try {
                PersistenceInitializer.stopDB();
                if (configObj != null && configObj.getDestDbType() != null && configObj.getDestDBProperties() != null) {
                    final DBAdapter destDbAdapter = (DBAdapter) DataSourceManager.getDSAdapter(configObj.getDestDbType().name());
                    // The destination server is stopped only when an adapter exists for its type
                    // and StartDBServer is exactly the string true, compared case-sensitively.
                    if (destDbAdapter != null && configObj.getDestDBProperties().getProperty("StartDBServer") != null && configObj.getDestDBProperties().getProperty("StartDBServer").equals("true")) {
                        PersistenceInitializer.stopDB(configObj.getDestDBProperties(), destDbAdapter);
                    }
                }
            } catch (final Throwable t) {
                LOGGER.log(Level.SEVERE, "Exception occurred during stop database :: {0}", new Object[]{t.getMessage(), t});
            }
        }
    }
}
