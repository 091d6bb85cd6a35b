// Stand-in for the persistence framework's XML-to-data-object converter.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Xml2DoConverter {

    /** Each child element of the root is a row of the table its tag names; its attributes are the String column values. */
    public static DataObject transform(URL url) throws Exception {
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataObject dataObject = new DataObject();
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                Element element = (Element) nodes.item(i);
                Row row = new Row(element.getTagName());
                NamedNodeMap attributes = element.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    row.set(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }
}
