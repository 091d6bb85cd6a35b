/*
 * Holds the command-line options, which picocli fills in field by field; the getters hand the raw
 * strings on without checking them. Every option is a plain String with no default value, so an
 * option that is not given stays null, and any caller must read null as the option's default.
 */
package com.zoho.dbanalyzer.mickey;

import picocli.CommandLine;

/**
 * Java Bean for the in-app DBAnalyzer (Starter). No option is required: without a destination
 * database, the app's metadata is compared with the app's own database.
 */
@CommandLine.Command(name = "DBAnalyzer", usageHelpWidth = 150, sortOptions = false)
public class DbAnalyzer {

	@CommandLine.Option(names = { "-D", "--destDB" }, description = "Destination database type - postgres, mysql, mssql")
	private String destDB;

	@CommandLine.Option(names = { "-d", "--destParams" }, description = "destination database params file path")
	private String destParams;

	@CommandLine.Option(names = { "-c", "--compare" }, description = "Compare - schema, data; both when absent")
	private String compare;

	/**
	 * With arity 0..1, a bare -e sets json, -e text sets text, and no -e at all leaves the field
	 * null, so the text default in the description is never set here.
	 */
	@CommandLine.Option(names = { "-e", "--fileExtension" }, arity = "0..1", fallbackValue = "json", description = "Output file extension - text[default], json, if specified without parameter: ${FALLBACK-VALUE}")
	private String fileExtension;

	@CommandLine.Option(names = { "-f", "--fileMode" }, arity = "0..1", fallbackValue = "full", description = "Output file mode - full[default], summary, table, sql, if specified without parameter: ${FALLBACK-VALUE}")
	private String fileMode;

	@CommandLine.Option(names = { "-C", "--consoleMode" }, arity = "0..1", fallbackValue = "summary", description = "Console mode - summary[default], silent, verbose, if specified without parameter: ${FALLBACK-VALUE}")
	private String consoleMode;

	/**
	 * usageHelp marks this flag for picocli's help check; no getter exposes it.
	 */
	@CommandLine.Option(names = { "-h", "--help" }, usageHelp = true, description = "Display this help and exit")
	private boolean help;

	public String getDestDB() {
		return destDB;
	}

	public String getDestParams() {
		return destParams;
	}

	public String getCompare() {
		return compare;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public String getFileMode() {
		return fileMode;
	}

	public String getConsoleMode() {
		return consoleMode;
	}

	@Override
	public String toString() {
		// Lists every option except help, with absent options printed as null.
		return "DbAnalyzer [destDB=" + destDB + ", destParams=" + destParams + ", compare=" + compare + ", fileExtension=" + fileExtension + ", fileMode="
				+ fileMode + ", consoleMode=" + consoleMode + "]";
	}
}
