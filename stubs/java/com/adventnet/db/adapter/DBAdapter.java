// Stand-in for the persistence framework's DB adapter: holds the SQL generator named in the configuration and runs queries.
package com.adventnet.db.adapter;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBAdapter {
    private SQLGenerator sqlGenerator = new Ansi92SQLGenerator();

    /** Takes the SQL generator class from the "SQLGenerator" property, when given. */
    public void initialize(Properties props) throws Exception {
        String generator = props != null ? props.getProperty("SQLGenerator") : null;
        if (generator != null) {
            sqlGenerator = (SQLGenerator) Class.forName(generator.trim()).getDeclaredConstructor().newInstance();
        }
    }

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    public ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException {
        return new ResultSetAdapter(statement.executeQuery(sql));
    }
}
