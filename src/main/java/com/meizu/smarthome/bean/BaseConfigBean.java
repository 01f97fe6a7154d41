/*
 * Holds configuration as a string-to-string map and a map of string lists.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

@Keep
public class BaseConfigBean {
    public Map<String, String> raw_values;
    public Map<String, List<String>> string_sets;

}
