/*
 * Feeds rows of an exam-arrangement sheet through EntryImportDriver with ExamArrangeImportPlugin,
 * then checks the header the plugin declares, the ids it fills into each row, and the log of row
 * errors. importRows builds the column list from KEYS and turns each String[] into a JSON row
 * keyed by ROW_KEYS. It then hands both to the driver, and ids and log read the "rows" and "log"
 * arrays back. The first data row is logged as sheet row 2, so a row's number is its position in
 * the input plus two.
 */
package kd.tdc.caqm.opplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.servicehelper.store.EntityDao;
import kd.hrmp.hies.entry.core.EntryImportDriver;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.examine.ExamArrangeImportPlugin;

/**
 * The arrangement import (ExamArrangeImportPlugin with ExamArrangeImportCustomValidator) through the
 * import driver the runner uses. A row is given as: empname, empnumber, cerstandname, cerlevelname,
 * group number, examiner names, examiner numbers, reviewer name, reviewer number.
 */
class ExamArrangeImportTest {
    /**
     * All columns passed to the driver, including id columns the input rows never fill
     * (uploadentity_id, arrexamerid, arrresoerid, arrangeentityid). Each column's seq is its index
     * here.
     */
    private static final String[] KEYS = {"uploadentity_id", "empname", "empnumber", "cerstandname", "cerlevelname",
        "groupname", "arrexamername", "arrexamernumber", "arrexamerid", "arrresoername", "arrresoernumber",
        "arrresoerid", "arrangeentityid"};
    /**
     * The nine input columns in the order each String[] row must follow. Every row needs at least
     * nine entries, or the loop in importRows fails.
     */
    private static final String[] ROW_KEYS = {"empname", "empnumber", "cerstandname", "cerlevelname", "groupname",
        "arrexamername", "arrexamernumber", "arrresoername", "arrresoernumber"};

    @BeforeEach
    void load() {
        JobWorld.load("examine-world.json");
    }

    private static JSONObject importRows(String[]... rows) {
        // Each column is a KeyValue whose key and label are both the column name and whose seq is
        // its position in KEYS.
        List<KeyValue> columns = IntStream.range(0, KEYS.length).mapToObj(i -> new KeyValue(KEYS[i], KEYS[i], i))
            .collect(Collectors.toList());
        List<JSONObject> json = new ArrayList<>();
        for (String[] row : rows) {
            // JSONObject(true) keeps insertion order, so each row's fields stay in ROW_KEYS order.
            JSONObject one = new JSONObject(true);
            for (int i = 0; i < ROW_KEYS.length; i++) {
                // Index 4 is groupname. A non-empty group number is wrapped as {"number": value},
                // an empty one stays "", and every other column goes in as plain text.
                one.put(ROW_KEYS[i], i == 4 && !row[i].isEmpty() ? new JSONObject().fluentPut("number", row[i]) : row[i]);
            }
            json.add(one);
        }
        return EntryImportDriver.run(new ExamArrangeImportPlugin(), "Sheet1", columns, json);
    }

    /** Each row's "arrangeentityid|arrexamerid|arrresoerid". */
    private static List<String> ids(JSONObject result) {
        // Examiner ids are joined by ";", for example "2001|3101;3102|3101" for a grouped row.
        return result.getJSONArray("rows").stream().map(r -> (JSONObject) r).map(r -> r.get("arrangeentityid") + "|"
            + r.get("arrexamerid") + "|" + r.get("arrresoerid")).collect(Collectors.toList());
    }

    /** Each log as "sheet row: message". */
    private static List<String> log(JSONObject result) {
        // startIndex is the sheet row of the logged message, so an entry reads like "3:
        // <message>".
        return result.getJSONArray("log").stream().map(l -> (Map<?, ?>) l)
            .map(l -> l.get("startIndex") + ": " + l.get("message")).collect(Collectors.toList());
    }

    @Test
    void importFillsIdsOfGroupAndUserRows() {
        JSONObject result = importRows(
            new String[]{"Zhang San", "P001", "Architect", "Level 2", "G01", "Wang Wu,Zhao Expert", "E003,none", "Wang Wu", "E003"},
            new String[]{"Sun Qi", "P002", "Java Developer", "Level 1", "", "Li Si,Sun Qi", "E002,P002", "Sun Qi", "P002"});
        JSONArray header = result.getJSONArray("header");
        // A '*' marks required columns and groupname has none. The header lists only the nine
        // input columns with seq 0 to 8, not the id columns of KEYS.
        assertEquals("*empname0,*empnumber1,*cerstandname2,*cerlevelname3,groupname4,*arrexamername5,*arrexamernumber6,"
            + "*arrresoername7,*arrresoernumber8", header.stream().map(c -> (JSONObject) c)
            .map(c -> c.getString("value") + c.get("seq")).collect(Collectors.joining(",")));
        // Both rows pass every check, so the log is empty.
        assertEquals(List.of(), log(result));
        // With group G01 the examiner and reviewer ids are group-member ids 3101 and 3102. Without
        // a group they are user ids (13 and 15), and the row is matched to waiting arrangement
        // 2004.
        assertEquals(List.of("2001|3101;3102|3101", "2004|13;15|15"), ids(result));
    }

    @Test
    void reviewerLookupsWithAndWithoutGroup() {
        JSONObject result = importRows(
            // No group: a reviewer who is not an examiner is found, and the id has no trailing ";".
            new String[]{"Sun Qi", "P002", "Architect", "Level 2", "", "Li Si", "E002", "Chen Hr", "E001"},
            // Group: a non-employee reviewer is found under the members' name+name key.
            new String[]{"Zhang San", "P001", "Architect", "Level 2", "G01", "Wang Wu", "E003", "Zhao Expert", "none"});
        assertEquals(List.of(), log(result));
        // The ungrouped row maps to arrangement 2002 with examiner 13 and reviewer 11. The grouped
        // row maps to 2001 with examiner 3101 and reviewer 3102.
        assertEquals(List.of("2002|13|11", "2001|3101|3102"), ids(result));
    }

    @Test
    void rowChecksAreLogged() {
        // Creates 21 enabled users, U0 to U20, so the last row names one judge more than the 20
        // its log message allows.
        EntityDao users = new EntityDao("bos_user");
        StringBuilder names = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < 21; i++) {
            DynamicObject user = users.newObject();
            user.set("number", "U" + i);
            user.set("name", "User" + i);
            user.set("enable", "1");
            users.save(user);
            // Each name and number gets a leading comma; substring(1) drops the first one, giving
            // "User0,...,User20".
            names.append(",User").append(i);
            numbers.append(",U").append(i);
        }
        // These rows become sheet rows 2 to 7 in order: row 3 repeats row 2's key fields, row 4
        // lacks a name and reviewer number, and rows 2, 5 and 6 carry unknown members or an
        // unknown group.
        String[][] rows = {
            {"Zhang San", "P001", "Architect", "Level 2", "G01", "Li Si,Ghost", "E002,none", "Nobody", "none"},
            {"Zhang San", "P001", "Architect", "Level 2", "G01", "A,B", "E002", "Wang Wu", "E003"},
            {"", "P009", "Architect", "Level 9", "", "Li Si", "E002", "Li Si", ""},
            {"Sun Qi", "P002", "Java Developer", "Level 1", "", "Li Si,Nobody", "E002,Z01", "Ghost", "Z02"},
            {"Sun Qi", "P002", "Architect", "Level 2", "G99", "Wang Wu", "E003", "Wang Wu", "E003"},
            {"Sun Qi", "P002", "Architect", "Level 1", "", names.substring(1), numbers.substring(1), "Sun Qi", "P002"}};
        // All six rows are imported in one run so the whole log can be compared at once.
        JSONObject result = importRows(rows);
        // The expected list follows the order the messages are logged, not row order. Rows 3 and 4
        // come first, then the member and group checks of rows 2, 6 and 5, and the judge count of
        // row 7 last.
        assertEquals(List.of(
            "3: 在excel第2行已存在和本行empname,empnumber,cerstandname,cerlevelname字段相同的员工信息,请检查数据",
            "3: 请检查数据，确认考核评委名称和工号是否一一对应。",
            "4: 必录字段列:empname,arrresoernumber不能为空",
            "4: 根据empname,empnumber,cerstandname,cerlevelname不能匹配到待启动的安排单,请检查数据",
            "2: 字段arrexamername和arrexamernumber中的成员的名称或工号不存在认证组中，请检查数据：[E002|Li Si],[Ghost]",
            "2: 字段arrresoername和arrresoernumber中的成员的名称或工号不存在认证组中，请检查数据：[Nobody]",
            "6: 在数据库中未能找到已审核且可用的认证组：G99,请检查数据",
            "5: 字段arrexamername和arrexamernumber中的成员的名称或工号不是系统人，请检查数据：[Z01|Nobody]",
            "5: 字段arrresoername和arrresoernumber中的成员的名称或工号不是系统人，请检查数据：[Z02|Ghost]",
            "7: 评委人数不能超过20人。"), log(result));

        // No arrangement waiting at all: every row gets the same message and nothing else.
        new EntityDao(ArrangeJobsTest.ARRANGE).delete(new Object[]{2001L, 2002L, 2004L, 2006L, 2007L, 2008L});
        // Once the waiting arrangements are deleted, rows 2 and 3 each get only the no-arrangement
        // message.
        assertEquals(List.of("2: 无待启动的安排单据，无需上传", "3: 无待启动的安排单据，无需上传"), log(importRows(rows[0], rows[1])));
    }
}
