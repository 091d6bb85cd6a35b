// Stand-in for the persistence framework's persistence-configurations.xml parser.
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Properties> props = new HashMap<>();

    /** Reads every {@code <configuration name value/>} and {@code <configuration name><property name value/>...}. */
    public ConfigurationParser(String path) throws Exception {
        NodeList configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("configuration");
        for (int i = 0; i < configurations.getLength(); i++) {
            Element configuration = (Element) configurations.item(i);
            String name = configuration.getAttribute("name");
            if (configuration.hasAttribute("value")) {
                values.put(name, configuration.getAttribute("value"));
            }
            NodeList properties = configuration.getElementsByTagName("property");
            if (properties.getLength() > 0) {
                Properties p = new Properties();
                for (int j = 0; j < properties.getLength(); j++) {
                    Element property = (Element) properties.item(j);
                    p.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
                props.put(name, p);
            }
        }
    }

    /** Configurations that hold properties, by name. */
    public Map<String, Properties> getConfigurationProps() {
        return props;
    }

    public String getConfigurationValue(String name) {
        return values.get(name);
    }
}
