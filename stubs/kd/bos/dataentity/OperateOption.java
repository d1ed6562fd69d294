// Stand-in of the host platform: the options (text variables) of one operation run.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /** The value, or null when the key is absent. */
    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    /** The live variable map. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
