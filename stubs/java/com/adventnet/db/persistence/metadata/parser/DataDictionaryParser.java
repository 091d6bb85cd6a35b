// Stand-in for the persistence framework's data-dictionary XML parser.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser {

    /** Parses a data-dictionary XML file (a file: or jar: URL); tables take the dictionary name as module. */
    public static DataDictionary getDataDictionary(URL url) throws Exception {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        Element root;
        try (InputStream in = connection.getInputStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String module = root.getAttribute("name");
        List<TableDefinition> tables = new ArrayList<>();
        for (Element table : children(root, "table")) {
            tables.add(parseTable(table, module));
        }
        return new DataDictionary(module, tables);
    }

    private static TableDefinition parseTable(Element table, String module) {
        List<ColumnDefinition> columns = new ArrayList<>();
        for (Element c : children(table, "column")) {
            String type = c.getAttribute("data-type");
            columns.add(new ColumnDefinition(c.getAttribute("name"), type, Integer.parseInt(attr(c, "max-size", "-1")), Integer.parseInt(attr(c, "precision", "0")),
                    typed(type, c.hasAttribute("default-value") ? c.getAttribute("default-value") : null), Boolean.parseBoolean(attr(c, "nullable", "true")), c.hasAttribute("pii") ? c.getAttribute("pii") : null));
        }
        PrimaryKeyDefinition pk = null;
        for (Element p : children(table, "primary-key")) {
            pk = new PrimaryKeyDefinition(p.getAttribute("name"), split(p.getAttribute("columns")));
        }
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        for (Element f : children(table, "foreign-key")) {
            List<String> local = split(f.getAttribute("local-columns"));
            List<String> referenced = split(f.getAttribute("reference-columns"));
            List<ForeignKeyColumnDefinition> fkColumns = new ArrayList<>();
            for (int i = 0; i < local.size(); i++) {
                String name = local.get(i);
                ColumnDefinition localColumn = columns.stream().filter(c -> c.getColumnName().equalsIgnoreCase(name)).findFirst().orElse(null);
                fkColumns.add(new ForeignKeyColumnDefinition(localColumn, new ColumnDefinition(referenced.get(i), null, -1, 0, null, true, null)));
            }
            fks.add(new ForeignKeyDefinition(f.getAttribute("name"), f.getAttribute("reference-table"), attr(f, "constraints", "ON-DELETE-RESTRICT"), fkColumns));
        }
        List<UniqueKeyDefinition> uks = children(table, "unique-key").stream().map(u -> new UniqueKeyDefinition(u.getAttribute("name"), split(u.getAttribute("columns")))).collect(Collectors.toList());
        List<IndexDefinition> indexes = children(table, "index").stream().map(x -> new IndexDefinition(x.getAttribute("name"),
                split(x.getAttribute("columns")).stream().map(IndexColumnDefinition::new).collect(Collectors.toList()))).collect(Collectors.toList());
        return new TableDefinition(table.getAttribute("name"), module, Boolean.parseBoolean(attr(table, "template", "false")), Boolean.parseBoolean(attr(table, "creatable", "true")),
                pk, columns, fks, indexes, uks);
    }

    private static Object typed(String type, String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        switch (type.toUpperCase(Locale.ROOT)) {
            case "INTEGER": return Integer.valueOf(v);
            case "BIGINT": return Long.valueOf(v);
            case "BOOLEAN": return Boolean.valueOf(v);
            case "FLOAT": return Float.valueOf(v);
            case "DOUBLE": return Double.valueOf(v);
            case "DECIMAL": return new BigDecimal(v);
            case "DATE": return java.sql.Date.valueOf(v);
            default: return value;
        }
    }

    private static List<Element> children(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i)).collect(Collectors.toList());
    }

    private static String attr(Element element, String name, String def) {
        return element.hasAttribute(name) ? element.getAttribute(name).trim() : def;
    }

    private static List<String> split(String columns) {
        return Arrays.stream(columns.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
