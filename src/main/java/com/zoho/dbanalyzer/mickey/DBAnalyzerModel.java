/*
 * Holds the command-line options of the standalone analyzer, which picocli parses into static
 * fields of two nested argument groups, and exposes them through instance getters. Every option
 * field is static, so the values are shared by all instances and stay set for the rest of the
 * JVM's life; each getter just reads its field back.
 */
package com.zoho.dbanalyzer.mickey;

import picocli.CommandLine;

/**
 * Java Bean for DBAnalyzer
 * 
 *
 */
@CommandLine.Command(name = "DBAnalyzer.bat", usageHelpWidth = 150, sortOptions = false)
public class DBAnalyzerModel {
	/**
	 * With exclusive set to false, the options in this group may be combined instead of being
	 * mutually exclusive.
	 */
	@CommandLine.ArgGroup(exclusive = false, heading = "%nOptional Arguments%n")
	Optional optional;

	/**
	 * With validate set to false, picocli skips group validation here, so the help flag can be
	 * given on its own.
	 */
	@CommandLine.ArgGroup(validate = false, heading = "%nCommandline Options%n")
	CommandLineOptions cliOptions;

	static class Optional {
		@CommandLine.Option(names = { "-D", "--destDB" }, description = "Destination database type - postgres, mysql, mssql", required = true)
		public static String destDB;

		@CommandLine.Option(names = { "-d", "--destParams" }, description = "destination database params file path", required = true)
		public static String destParams;

		@CommandLine.Option(names = { "-a", "--appHome" }, required = true)
		public static String appHome;

		/**
		 * Arity 0..1 lets the option appear without a value, and picocli then assigns the fallback
		 * value: '-e' alone gives json, and omitting -e leaves the field null. The two options
		 * below follow the same rule.
		 */
		@CommandLine.Option(names = { "-e", "--fileExtension" }, arity = "0..1", fallbackValue = "json", description = "Output file extension - text[default], json, if specified without parameter: ${FALLBACK-VALUE}")
		public static String fileExtension;

		@CommandLine.Option(names = { "-f", "--fileMode" }, arity = "0..1", fallbackValue = "full", description = "Output file mode - full[default], summary, table, if specified without parameter: ${FALLBACK-VALUE}")
		public static String fileMode;

		@CommandLine.Option(names = { "-C", "--consoleMode" }, arity = "0..1", fallbackValue = "summary", description = "Console mode - summary[default], silent, verbose, if specified without parameter: ${FALLBACK-VALUE}")
		public static String consoleMode;
	}

	static class CommandLineOptions {
		/**
		 * With usageHelp set to true, picocli marks help as requested in the parse result instead
		 * of failing on missing required options, and the caller checks that flag.
		 */
		@CommandLine.Option(names = { "-h", "--help" }, usageHelp = true, description = "Display this help and exit")
		public static boolean help;

	}

	public String getDestDB() {
		return Optional.destDB;
	}

	public String getDestParams() {
		return Optional.destParams;
	}

	public String getAppHome() {
		return Optional.appHome;
	}

	public String getFileExtension() {
		return Optional.fileExtension;
	}

	public String getConsoleMode() {
		return Optional.consoleMode;
	}

	protected String getFileMode() {
		return Optional.fileMode;
	}

	public boolean isHelp() {
		return CommandLineOptions.help;
	}

	@Override
	public String toString() {
		// Only the three connection options appear here; the output and console options are left
		// out.
		return "DbAnalyzer [destDB=" + Optional.destDB + ", destParams=" + Optional.destParams + ", appHome="
				+ Optional.appHome + "]";
	}

}
