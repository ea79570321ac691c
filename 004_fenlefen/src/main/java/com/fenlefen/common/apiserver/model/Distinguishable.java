/*
 * Declares get and set access to a dn value, the name of its field, and a setter for the creation
 * time.
 */
package com.fenlefen.common.apiserver.model;

public interface Distinguishable {

    public String getDn();

    public void setDn(String dn);

    public String getDnFieldName();

    public void setCreateTime(long createTime);
}
