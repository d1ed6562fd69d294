/*
 * Gathers, for one judge block of an arrangement import sheet, the sheet position, the judge group
 * number, the judges by kind, the ruling judge and the member ids found in the database. The
 * constructor fixes the position. The four maps are created once; each set method adds one entry
 * instead of replacing the map, and the getters return the live maps, so changes made through them
 * show up here.
 */
package kd.tdc.caqm.common.bo.examine;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 安排单导入的一行评委信息：所在 sheet 与行号、评委组、评委与决议评委；各 map 按 Excel 顺序保存
 */
public class ArrangeJudgeImportBo {
    private String sheetName;
    /**
     * Row range inside the sheet as handed to the constructor; the no-argument constructor leaves
     * both at 0 and sheetName null.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Only written through its setter; no getter reads it.
     */
    private Long arrangeEntityid;
    private String groupNumber;
    /** 无评委组时的评委：工号 -> 姓名 */
    private final Map<String, String> bosUserJudgeMap = new LinkedHashMap<>();
    /** 评委组中的员工评委：工号 -> 姓名 */
    private final Map<String, String> groupIsEmpJudgeMap = new LinkedHashMap<>();
    /** 评委组中的非员工评委：姓名 -> 姓名 */
    private final Map<String, String> groupNotEmpExamerMap = new LinkedHashMap<>();
    /** 数据库中的成员：工号（非员工为姓名）+姓名 -> 成员id */
    private final Map<String, String> DBNameNumberAndIdMap = new LinkedHashMap<>();
    private String resoerNumber;
    private String resoerName;
    private JSONObject jsonObject;

    public ArrangeJudgeImportBo() {
    }

    public ArrangeJudgeImportBo(String sheetName, int startIndex, int endIndex) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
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

    public void setArrangeEntityid(Long arrangeEntityid) {
        this.arrangeEntityid = arrangeEntityid;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public Map<String, String> getBosUserJudgeMap() {
        return bosUserJudgeMap;
    }

    /**
     * 添加一个评委
     */
    public void setBosUserJudgeMap(String number, String name) {
        // A repeated number replaces the earlier name but keeps its first position in the
        // LinkedHashMap.
        bosUserJudgeMap.put(number, name);
    }

    public Map<String, String> getGroupIsEmpJudgeMap() {
        return groupIsEmpJudgeMap;
    }

    /**
     * 添加一个员工评委
     */
    public void setGroupIsEmpJudgeMap(String number, String name) {
        groupIsEmpJudgeMap.put(number, name);
    }

    public Map<String, String> getGroupNotEmpExamerMap() {
        return groupNotEmpExamerMap;
    }

    /**
     * 添加一个非员工评委
     */
    public void setGroupNotEmpExamerMap(String name, String name2) {
        // Keyed by name, so two non-employee judges with the same name collapse into one entry.
        groupNotEmpExamerMap.put(name, name2);
    }

    public Map<String, String> getDBNameNumberAndIdMap() {
        return DBNameNumberAndIdMap;
    }

    /**
     * 添加一个成员的id
     */
    public void setDBNameNumberAndIdMap(String key, String id) {
        // The key is the two texts run together, e.g. number "E01" and name "Z" give "E01Z"; a
        // non-employee uses its name twice.
        DBNameNumberAndIdMap.put(key, id);
    }

    public String getResoerNumber() {
        return resoerNumber;
    }

    public void setResoerNumber(String resoerNumber) {
        this.resoerNumber = resoerNumber;
    }

    public String getResoerName() {
        return resoerName;
    }

    public void setResoerName(String resoerName) {
        this.resoerName = resoerName;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
