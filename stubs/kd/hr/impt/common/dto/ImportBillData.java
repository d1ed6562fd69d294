// Stand-in of the host platform: one imported bill and the sheet rows it came from.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    /** @param data entry key -> the live row (a JSONObject of column key -> value) */
    public ImportBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
