// Stand-in of the host platform: drives an entry import through its plug-in and custom validator.
package kd.hrmp.hies.entry.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

/**
 * The header is written on sheet row 1, so data row n (from 0) is sheet row n + 2; each row is one
 * bill whose data holds the row under the sheet name.
 */
public final class EntryImportDriver {
    private EntryImportDriver() {
    }

    /**
     * @return {@code {"header": [columns after the plug-in, by seq], "log": [row logs], "rows": [rows
     * after the custom validator]}}
     */
    public static JSONObject run(HREntryImportPlugin plugin, String sheetName, List<KeyValue> columns,
                                 List<JSONObject> rows) {
        List<KeyValue> header = new ArrayList<>(columns);
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(header));
        header.sort(Comparator.comparingInt(c -> c.seq));
        JSONArray headerJson = new JSONArray();
        for (KeyValue column : header) {
            JSONObject json = new JSONObject(true);
            json.put("key", column.key);
            json.put("value", column.value);
            json.put("seq", column.seq);
            headerJson.add(json);
        }

        BeforeInitValidatorEventArgs validatorArgs = new BeforeInitValidatorEventArgs();
        plugin.beforeInitValidator(validatorArgs);
        AbstractEntryValidateHandler validator = validatorArgs.getValidator(EntryValidatorEnum.CUSTOM_VALIDATOR);
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject(true);
            data.put(sheetName, rows.get(i));
            bills.add(new ImportBillData(sheetName, i + 2, i + 2, data));
        }
        ImportLog log = new ImportLog();
        if (validator != null) {
            validator.validate(bills, log);
        }

        JSONObject result = new JSONObject(true);
        result.put("header", headerJson);
        result.put("log", log.getRowLogs());
        result.put("rows", rows);
        return result;
    }
}
