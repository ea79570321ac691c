package com.fenlefen.common.apiserver.model;

import java.util.Map;

public interface Taggable {

    Map<String, String> getTags();

    /*
     * from Jackson doc:
     * Annotation that can be used to use 'any setter' as a method to call for otherwise unrecognized Object properties
     * deserialized from JSON content. A default implementation (when method is not annotated) is simple "setter" method,
     * that takes two arguments (first one for property name, second for property value).
     * Only a single any-setter is allowed (i.e. can only be used on one setter method).
     */
    void setTag(String key, String value);

    void setTags(Map<String, String> tags);
}
