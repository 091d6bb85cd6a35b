/*
 * Command-line entry point that parses the arguments into the option bean, points
 * java.util.logging at a rotating log file, then hands the bean to the standalone starter and ends
 * the JVM. Help requests and parse failures exit before logging is configured, so their messages
 * go to whatever logging setup the JVM started with. The exit status is -1 for an Exception, -2
 * for an Error, and 0 otherwise.
 */
package com.zoho.dbanalyzer.mickey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import picocli.CommandLine;

/**
 * StandAlone Starter of DBAnalyzer Mickey app
 */
public class MickeyStandAlone {

	private static final Logger LOGGER = Logger.getLogger(MickeyStandAlone.class.getName());

	public static void main(String[] args) throws Exception {
		DBAnalyzerModel dbAnalyzer = new DBAnalyzerModel();
		if (args != null) {
			try {
				CommandLine cli = new CommandLine(dbAnalyzer);
				// Parsing only fills the bean's static fields; nothing runs until the starter is
				// called below.
				CommandLine.ParseResult result = cli.parseArgs(args);
				if (result.isUsageHelpRequested()) {
					LOGGER.info(cli.getUsageMessage());
					System.exit(0);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				System.exit(-1);
			} catch (Error e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				System.exit(-2);
			}
		}

		

		// The base directory is the parent of the working directory and ends with a separator; the
		// log folder defaults to logs beneath it.
		String baseDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
		initLog(baseDir, System.getProperty("logger.name", "db_analyzer_log_"));

		try {
			DBAnalyzerMickeyStarter starter = new StandAloneStarter();
			starter.start(dbAnalyzer);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			System.exit(-1);
		} catch (Error e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			System.exit(-2);
		} finally {
			// System.exit never returns, so the exits in the catch blocks keep their codes; this
			// one takes effect only when start returns normally.
			System.exit(0);
		}
	}

	private static void initLog(String homeDir, String fileName) throws Exception
	{
		String logFilePath = System.getProperty("logger.directory", homeDir + File.separator + "logs");
		(new File(logFilePath)).mkdirs();
		String fileLimit = System.getProperty("logger.file.size","10000000");
		// A size limit of "0" turns rotation off: the pattern gets no %g generation number and no
		// limit or count is set, so a single file grows without bound.
		boolean isFileLimited = !fileLimit.trim().equals("0");
		// With the defaults this gives logs/db_analyzer_log__%g.txt, which FileHandler expands
		// into generations 0 to 9 of about 10,000,000 bytes each.
		String logFile = logFilePath + File.separator + processLogFileName(fileName) + (isFileLimited?"_%g":"") +".txt";
		
		Properties props = new Properties();
		props.setProperty("handlers", "java.util.logging.FileHandler");
		props.setProperty("java.util.logging.FileHandler.formatter", "com.zoho.dbanalyzer.mickey.DefaultLogFormatter");
		props.setProperty(".level", System.getProperty("logger.level","INFO"));
		props.setProperty("java.util.logging.FileHandler.pattern", logFile);
		props.setProperty("java.util.logging.FileHandler.append", "true");
		if(isFileLimited)
		{
			props.setProperty("java.util.logging.FileHandler.limit", fileLimit);
			props.setProperty("java.util.logging.FileHandler.count", System.getProperty("logger.file.count","10"));
		}
		
		// Feed the generated properties to the LogManager through an in-memory stream
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream())
		{
			props.store(bos, "Logger for DBAnalyzer");
			try(ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray())){
				// readConfiguration resets the LogManager and replaces its whole configuration, so
				// any handlers set up before this call are closed.
				LogManager.getLogManager().readConfiguration(in);
			}
		}
		System.setProperty("log.enabled", "true");
	}

	private static String processLogFileName(String fileName)
	{
		// Placeholders are filled from the current time and host, so "log_{date}_{day}" becomes
		// log_, then a yyyy-MM-dd date, an underscore and the weekday name lowercased. The host
		// lookup runs even when {hostname} is absent, because replace's argument is evaluated
		// first.
		String timestamp = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(new Date());
    	String date = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
    	String dayOfWeek = (new SimpleDateFormat("EEEE")).format(new Date());
    	return fileName.replace("{timestamp}", timestamp).replace("{date}", date).replace("{day}", dayOfWeek.toLowerCase(Locale.ENGLISH)).replace("{hostname}", getHost());
	}
	
	private static String getHost() {
		String host;
		try
		{
			host=InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e)
		{
			// A failed local host lookup gives the literal "unknown", so building the file name
			// never fails for this reason.
			host="unknown";
		}
		return host;
	}
}
