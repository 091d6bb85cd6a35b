package com.zoho.dbanalyzer;

import com.zoho.dbanalyzer.model.DBType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test databases on the local PostgreSQL and MariaDB servers of scripts/start-databases.sh.
 */
public final class TestDatabases {
    public static final Path EXAMPLE = Path.of("examples", "app").toAbsolutePath();

    private TestDatabases() {
    }

    public static String url(DBType type, String database) {
        return type == DBType.POSTGRES ? "jdbc:postgresql://localhost:5432/" + database : "jdbc:mariadb://localhost:3306/" + database;
    }

    public static Connection connect(DBType type, String database) throws Exception {
        return DriverManager.getConnection(url(type, database), "mickey", "mickey");
    }

    /** Creates the database anew, runs the SQL (statements end with ';' at a line's end) and writes a params file for it. */
    public static Path create(DBType type, String database, String sql, Path paramsFile) throws Exception {
        try (Connection admin = connect(type, type == DBType.POSTGRES ? "mickey_app" : ""); Statement statement = admin.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
        try (Connection connection = connect(type, database); Statement statement = connection.createStatement()) {
            for (String command : sql.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
                if (!command.isBlank()) {
                    statement.execute(command);
                }
            }
        }
        Files.createDirectories(paramsFile.getParent());
        return Files.writeString(paramsFile, "url=" + url(type, database) + "\nusername=mickey\npassword=mickey\n");
    }

    /** A copy of the example app home's conf and lib folders, with an empty bin folder. */
    public static Path copyExample(Path target) throws Exception {
        for (Path source : (Iterable<Path>) Files.walk(EXAMPLE)::iterator) {
            Path relative = EXAMPLE.relativize(source);
            if (relative.startsWith("conf") || relative.startsWith("lib")) {
                Path copy = target.resolve(relative.toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(source, copy);
                }
            }
        }
        return Files.createDirectories(target.resolve("bin"));
    }
}
