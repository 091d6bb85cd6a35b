/*
 * Runs a standalone comparison from the parsed options: it builds the analyzer configuration,
 * prepares the comparator state and the column and rule maps, then runs the enabled schema and
 * data comparisons on concurrent threads. Both threads share one comparator object, and a failure
 * in either is kept and rethrown after both have been joined. On failure the error is printed to
 * the console error stream, logged and rethrown, and the comparator is destroyed.
 */
package com.zoho.dbanalyzer.mickey;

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

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * StandAlone mode of Mickey app
 * 
 *
 */
public class StandAloneStarter implements DBAnalyzerMickeyStarter {

	private static final Logger LOGGER = Logger.getLogger(StandAloneStarter.class.getName());

	@Override
	public void start(DBAnalyzerModel dbAnalyzer) throws Exception {
		String appHome = dbAnalyzer.getAppHome();
		// The -D and -d options are read here and passed to the builder as the source database and
		// its params file.
		String srcDB = dbAnalyzer.getDestDB();
		String srcParams = dbAnalyzer.getDestParams();
		String baseDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
		try {
			LOGGER.log(Level.INFO, "App Home :: {0}", appHome);
			LOGGER.log(Level.INFO, "Database :: {0}", srcDB);
			LOGGER.log(Level.INFO, "Database params file path :: {0}", srcParams);

			long start = System.currentTimeMillis();

			// The compare mode is fixed to schema, and the file mode option is passed on as the
			// writer format.
			DBAnalyzerConfig.ConfigBuilder builder = new DBAnalyzerConfig.ConfigBuilder().setSourceDB(srcDB)
					.setSourceDBParamsPath(srcParams).setConsoleMode(dbAnalyzer.getConsoleMode()).setCompare("schema")
					.setFileExtension(dbAnalyzer.getFileExtension()).setFileWriterFormat(dbAnalyzer.getFileMode())
					.setBaseDir(baseDir);
			DBAnalyzerConfig configObj = new DBAnalyzerConfig(builder);

			compare(appHome, start, configObj);

			System.exit(0);
		} catch (Exception | Error e) {
			ConsoleOut.println(ConsoleOut.ERR, e.getMessage());
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		} finally {
			// On the failure path destroy runs here before the error reaches main.
			DBComparator.destroy();
		}
	}

	private ExtendedDBComparatorObject compare(String appHome, long start, DBAnalyzerConfig configObj) throws Exception, InterruptedException {
        Prepopulate prepopulate = new Prepopulate(configObj);
        ExtendedDBComparatorObject comparatorObj = prepopulate.buildComparatorObj(appHome);
        Map<String, Set<String>> tableVsColumnsForSchema = prepopulate.getColumnsToCompare(comparatorObj.getConfigObj().getInputConf(), true, comparatorObj.getSourceDatabase(), comparatorObj.getDestinationDatabase());
        // When the same table input serves both comparisons, the data side reuses the schema map
        // instead of computing a second one with the false flag.
        Map<String, Set<String>> tableVsColumnsForData = DBAnalyzerConfig.isCommonTableInput()?tableVsColumnsForSchema:prepopulate.getColumnsToCompare(comparatorObj.getConfigObj().getInputConf(), false, comparatorObj.getSourceDatabase(), comparatorObj.getDestinationDatabase());
        Map<String, List<TableRule>> schemaRuleGroups = prepopulate.getRulesToApply(comparatorObj, true);
        // Rule groups are built separately: true selects schema rules and false selects data
        // rules.
        Map<String, List<TableRule>> dataRuleGroups = prepopulate.getRulesToApply(comparatorObj, false);
		Thread schemaThread = null;
		Thread dataThread = null;
		// An exception that ends a thread is kept and rethrown after the joins, for start's catch.
		Throwable[] threadFailure = new Throwable[1];
		// If both threads fail, the handler that runs last overwrites the slot, so only one
		// failure is rethrown.
		Thread.UncaughtExceptionHandler keepFailure = (thread, failure) -> threadFailure[0] = failure;
		if (DBAnalyzerConfig.isSchemaCompare()) {
			schemaThread = new Thread(() -> {
				DBComparator schemaCompare = new SchemaComparatorImpl(comparatorObj, tableVsColumnsForSchema, schemaRuleGroups);
				try {
					schemaCompare.compare();
				} catch (InputInvalidException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			schemaThread.setUncaughtExceptionHandler(keepFailure);
			schemaThread.start();
		}
		
		if (DBAnalyzerConfig.isDataCompare()) {
			dataThread = new Thread(() -> {
				try {
					// Unlike in the schema thread, the comparator is built inside the try, so
					// anything its constructor throws goes through the same catches.
					DBComparator dbCompare = new DataComparatorImpl(comparatorObj, tableVsColumnsForData, dataRuleGroups);
					dbCompare.compare();
				} catch (InputInvalidException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			dataThread.setUncaughtExceptionHandler(keepFailure);
			dataThread.start();
		}
		// Each join blocks until its thread ends and also makes the handler's write to
		// threadFailure visible to this thread.
		if (schemaThread != null) {
			schemaThread.join();
		}
		if (dataThread != null) {
			dataThread.join();
		}
		// Only unchecked throwables can escape run(), so anything that is not a RuntimeException
		// is cast to Error.
		if (threadFailure[0] instanceof RuntimeException) {
			throw (RuntimeException) threadFailure[0];
		} else if (threadFailure[0] != null) {
			throw (Error) threadFailure[0];
		}
		// Elapsed time counts from before the configuration was built in start and is cut to whole
		// seconds, so 2500 ms prints 2. The message is printed even when neither comparison is
		// enabled.
		long end = System.currentTimeMillis();

		configObj.getProgressNotifier().printMessage(ProgressNotifierMode.SUMMARY,
				"Database Comparison Completed successfully in " + ((end - start) / 1000) + " seconds");
		// The caller in start ignores this return value.
		return comparatorObj;
	}
}
