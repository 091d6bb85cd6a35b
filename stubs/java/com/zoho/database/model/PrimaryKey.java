// Stand-in for the database model library: a primary key and its columns in key order.
package com.zoho.database.model;

import java.util.List;

public record PrimaryKey(String name, List<String> pkColumnNames) {
}
