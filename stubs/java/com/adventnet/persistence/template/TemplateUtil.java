// Stand-in for the persistence framework's template-table helper.
package com.adventnet.persistence.template;

import com.adventnet.db.persistence.metadata.TableDefinition;

public class TemplateUtil {

    /** A non-template copy of the template definition, named {@code <template>_<instanceId>}. */
    public static TableDefinition createTableDefnForTemplateInstance(TableDefinition template, String instanceId) {
        return new TableDefinition(template.getTableName() + "_" + instanceId, template.getModuleName(), false, template.creatable(), template.getPrimaryKey(),
                template.getColumnList(), template.getForeignKeyList(), template.getIndexes(), template.getUniqueKeys());
    }
}
