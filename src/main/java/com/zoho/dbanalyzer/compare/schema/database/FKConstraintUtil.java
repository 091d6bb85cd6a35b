/*
 * Turns JDBC foreign-key delete rules into the text kept on foreign keys. Where the rule lives in
 * a delete trigger rather than in the key, it reads the rule from the trigger bodies on the parent
 * table. getConstraintFromTrigger returns a JDBC rule code, which constraint can then turn into
 * text.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.database.model.ForeignKey;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Delete rules of foreign keys.
 */
public final class FKConstraintUtil {

    /**
     * Selects the bodies of the delete triggers on the table named by the single parameter,
     * through the sys.triggers and sys.sql_modules catalog views.
     */
    private static final String TRIGGER_SQL = "SELECT m.definition FROM sys.triggers t JOIN sys.sql_modules m ON m.object_id = t.object_id"
            + " WHERE t.parent_id = OBJECT_ID(?) AND OBJECTPROPERTY(t.object_id, 'ExecIsDeleteTrigger') = 1";

    private FKConstraintUtil() {
    }

    /**
     * "ON DELETE CASCADE", "ON DELETE SET NULL", or "" for any other JDBC delete rule.
     */
    public static String constraint(int deleteRule) {
        switch (deleteRule) {
        case DatabaseMetaData.importedKeyCascade:
            return "ON DELETE CASCADE";
        case DatabaseMetaData.importedKeySetNull:
            return "ON DELETE SET NULL";
        default:
            return "";
        }
    }

    /**
     * MSSQL: the delete rule that a delete trigger on the parent table carries out on the FK's
     * table (deleting its rows: cascade; updating them: set null), or -1 when no trigger does.
     */
    public static int getConstraintFromTrigger(ForeignKey fk, Connection connection) throws SQLException {
        // The child table name is lower-cased and quoted, so any characters in it are matched
        // literally.
        String child = Pattern.quote(fk.tableName().toLowerCase(Locale.ENGLISH));
        // Matches both "delete from schema.child" and "delete child" as whole words. One optional
        // word followed by a dot is allowed as a prefix.
        Pattern delete = Pattern.compile("\\bdelete\\s+(from\\s+)?(\\w+\\.)?" + child + "\\b");
        Pattern update = Pattern.compile("\\bupdate\\s+(\\w+\\.)?" + child + "\\b");
        try (PreparedStatement statement = connection.prepareStatement(TRIGGER_SQL)) {
            statement.setString(1, fk.parentTableName());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Each body is lower-cased and its square brackets are removed, so
                    // [dbo].[Child] matches as dbo.child.
                    String text = rs.getString(1).toLowerCase(Locale.ENGLISH).replaceAll("[\\[\\]]", "");
                    // The first trigger that deletes from the child table decides the result.
                    // Within each body, delete is tried before update.
                    if (delete.matcher(text).find()) {
                        return DatabaseMetaData.importedKeyCascade;
                    }
                    if (update.matcher(text).find()) {
                        return DatabaseMetaData.importedKeySetNull;
                    }
                }
            }
        }
        // -1 is none of the JDBC rule codes, so constraint turns it into the empty string.
        return -1;
    }
}
