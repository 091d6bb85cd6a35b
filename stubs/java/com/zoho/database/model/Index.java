// Stand-in for the database model library: a non-unique index and its columns in order.
package com.zoho.database.model;

import java.util.List;

public record Index(String name, List<String> indexColumnNames) {
}
