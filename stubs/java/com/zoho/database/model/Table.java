// Stand-in for the database model library: one table as read from the database. Lookups ignore case.
package com.zoho.database.model;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Each named lookup returns the first match in list order, and primaryKey gives empty when pk is
 * null.
 */
public record Table(String name, List<Column> columns, PrimaryKey pk, List<ForeignKey> foreignKeys, List<Index> indexes, List<UniqueKey> uniqueKeys) {

    public List<String> columnNames() {
        return columns.stream().map(Column::name).collect(Collectors.toList());
    }

    public Optional<PrimaryKey> primaryKey() {
        return Optional.ofNullable(pk);
    }

    public Optional<Column> column(String name) {
        return find(columns, Column::name, name);
    }

    public Optional<ForeignKey> foreignKey(String name) {
        return find(foreignKeys, ForeignKey::name, name);
    }

    public Optional<Index> index(String name) {
        return find(indexes, Index::name, name);
    }

    public Optional<UniqueKey> uniqueKey(String name) {
        return find(uniqueKeys, UniqueKey::name, name);
    }

    private static <T> Optional<T> find(List<T> items, Function<T, String> nameOf, String name) {
        return items.stream().filter(item -> nameOf.apply(item).equalsIgnoreCase(name)).findFirst();
    }
}
