/*
 * Test helpers that set up end-to-end runs. create builds a fresh database from SQL and writes its
 * params file, exampleSql reads the example's scripts, appHome copies the example app home and
 * points it at a new database, and java runs a main class in its own JVM and captures the output.
 * Tests call appHome or create first and then java with that home. The local servers must be
 * reachable with the fixed test login.
 */
package com.zoho.dbanalyzer;

import com.zoho.dbanalyzer.model.DBType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test databases on the local PostgreSQL and MariaDB servers of scripts/start-databases.sh, and
 * copies of the example app home that use them.
 */
public final class TestDatabases {
    /**
     * Resolved against the working directory when the class loads, so tests must start in the
     * folder that holds examples/app.
     */
    public static final Path EXAMPLE = Path.of("examples", "app").toAbsolutePath();

    private TestDatabases() {
    }

    public static String url(DBType type, String database) {
        // Only POSTGRES gets the PostgreSQL URL; every other type, MSSQL included, gets the
        // MariaDB URL on port 3306.
        return type == DBType.POSTGRES ? "jdbc:postgresql://localhost:5432/" + database : "jdbc:mariadb://localhost:3306/" + database;
    }

    public static Connection connect(DBType type, String database) throws Exception {
        return DriverManager.getConnection(url(type, database), "mickey", "mickey");
    }

    /**
     * Creates the database anew, runs the SQL (statements end with ';' at a line's end) and writes a
     * params file for it.
     */
    public static Path create(DBType type, String database, String sql, Path paramsFile) throws Exception {
        // The admin connection goes to mickey_app on PostgreSQL or to no database on MariaDB, so
        // it is never connected to the database being dropped and created.
        try (Connection admin = connect(type, type == DBType.POSTGRES ? "mickey_app" : ""); Statement statement = admin.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
        try (Connection connection = connect(type, database); Statement statement = connection.createStatement()) {
            // Comment lines starting with -- are removed first. The text is then split at a ;
            // followed by optional spaces and a line end or the end of the text, so a;\nb; gives a
            // and b, and a ; in the middle of a line does not split.
            for (String command : sql.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
                // Blank pieces, such as those left by removed comments, are skipped rather than
                // executed.
                if (!command.isBlank()) {
                    statement.execute(command);
                }
            }
        }
        Files.createDirectories(paramsFile.getParent());
        // The file holds the url and username keys that
        // PropertyFileUtil.validateAndReadDBProperties requires.
        return Files.writeString(paramsFile, "url=" + url(type, database) + "\nusername=mickey\npassword=mickey\n");
    }

    /** The example's SQL scripts of the type, one after the other: "" for sql/postgres.sql, "-dest" for sql/postgres-dest.sql. */
    public static String exampleSql(DBType type, String... suffixes) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (String suffix : suffixes) {
            // Each suffix names one file. For example, POSTGRES with "" and "-dest" reads
            // sql/postgres.sql and then sql/postgres-dest.sql. The added newline makes each file's
            // last ; end a line, so create's split still finds it.
            sql.append(Files.readString(EXAMPLE.resolve("sql/" + type.value() + suffix + ".sql"))).append('\n');
        }
        return sql.toString();
    }

    /**
     * A copy of the example app home (conf, lib and an empty bin folder) whose own database is a new
     * database of the type, made by the example's script; returns the app home.
     */
    public static Path appHome(Path target, DBType type, String database) throws Exception {
        // Files.walk visits a directory before its entries, so folders are created before their
        // files are copied. Path.startsWith matches whole name elements, so only conf and lib and
        // what is under them are copied.
        for (Path source : (Iterable<Path>) Files.walk(EXAMPLE)::iterator) {
            Path relative = EXAMPLE.relativize(source);
            if (relative.startsWith("conf") || relative.startsWith("lib")) {
                Path copy = target.resolve(relative.toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(copy);
                } else {
                    // Files.copy with no options throws if the copy already exists, so the target
                    // must be new or empty.
                    Files.copy(source, copy);
                }
            }
        }
        Files.createDirectories(target.resolve("bin"));
        Path configurations = target.resolve("conf/Persistence/persistence-configurations.xml");
        // Replaces every value="postgres" in the copied configuration with the chosen type's name;
        // for POSTGRES the text stays the same.
        Files.writeString(configurations, Files.readString(configurations).replace("value=\"postgres\"", "value=\"" + type.value() + "\""));
        // Runs only the base script, sql/<type>.sql, against the new database and writes
        // conf/database_params.conf for it.
        create(type, database, exampleSql(type, ""), target.resolve("conf/database_params.conf"));
        return target;
    }

    /** Runs the main class in a JVM of its own, in the folder; returns what it printed, after "exit=<code>\n". */
    public static String java(Path dir, String appHome, Class<?> main, String... args) throws Exception {
        // Uses this JVM's java binary and class path, so the child process sees the same classes
        // as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        if (appHome != null) {
            command.add("-Dapp.home=" + appHome);
        }
        command.add(main.getName());
        command.addAll(List.of(args));
        // redirectErrorStream merges stderr into stdout, so one stream carries all the output.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child never stalls on a full pipe;
        // the bytes are decoded with the platform charset.
        String output = new String(process.getInputStream().readAllBytes());
        // An exit code of 0 with output done gives exit=0, a newline, and then done.
        return "exit=" + process.waitFor() + "\n" + output;
    }
}
