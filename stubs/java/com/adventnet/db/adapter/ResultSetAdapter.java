// Stand-in for the persistence framework's result set wrapper.
package com.adventnet.db.adapter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultSetAdapter implements AutoCloseable {
    private final ResultSet resultSet;

    public ResultSetAdapter(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnName) throws SQLException {
        return resultSet.getObject(columnName);
    }

    @Override
    public void close() throws SQLException {
        resultSet.close();
    }
}
