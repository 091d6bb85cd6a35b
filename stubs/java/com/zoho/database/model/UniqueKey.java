// Stand-in for the database model library: a unique key and its columns in order.
package com.zoho.database.model;

import java.util.List;

public record UniqueKey(String name, List<String> ukColumnNames) {
}
