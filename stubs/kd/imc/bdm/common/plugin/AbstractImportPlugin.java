/* Stand-in for the sibling base module (kd.imc.bdm.*): the base of Excel import form plug-ins. */
package kd.imc.bdm.common.plugin;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractImportPlugin extends AbstractFormPlugin {
    /** Puts the value into the imported row under the key, replacing what the row held. */
    protected void fillInMapValue(Map<String, Object> map, String key, Object value) {
        map.put(key, value);
    }

    /** True when the row holds no value, or only blank text, under the key. */
    protected boolean checkMapValueNull(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null || StringUtils.isBlank(String.valueOf(value));
    }
}
