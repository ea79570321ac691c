/*
 * Categories for alerting points, each carrying a readable entity name.
 */
package com.fenlefen.common.apiserver.filter;

public enum AlertCategory {
    organization("Organization"),  
    applicationDeveloper("Application Developer"),  
    application("Application"),  
    quota("Quota"),
    /**
     * Constant and entity names can differ, for example catalog gives "API Catalog".
     */
    catalog("API Catalog"),
    apiProxy("API Registration");

    private final String entityName;

    private AlertCategory(String entityName) {
        this.entityName = entityName;
    }

    /**
     * @return the entity name associated with this category.
     */
    public String getEntityName() {
        return entityName;
    }
}
