/*
 * Validates rows of an exam-arrangement import and writes derived IDs back into each row's JSON.
 * validate first loads the arrangements waiting to start. For every row it then flags duplicate
 * employee/standard/level keys, checks the required columns, matches the row to an arrangement and
 * parses the judge and assessor columns into an ArrangeJudgeImportBo. After all rows are read, Bos
 * that name a certification group are checked against that group's members from the database, and
 * Bos without a group are checked against system users by number. Every problem is written to the
 * ImportLog for the row's sheet and index range.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.formservice.common.CertificationService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.common.bo.examine.ArrangeJudgeImportBo;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 安排单导入校验器
 */
public class ExamArrangeImportCustomValidator extends AbstractEntryValidateHandler {
    /**
     * Source of the certification groups that haveGroupJudgeCheck looks up by number.
     */
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);
    /**
     * Looks up system users by number for bosUserJudgeCheck.
     */
    private static final BosService BOS_SERVICE = (BosService) ServiceFactory.getService(BosService.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return null;
    }

    @Override
    public void validate(List<ImportBillData> dataEntities, final ImportLog importLog) {
        if (HRCollUtil.isEmpty(dataEntities)) {
            return;
        }
        // The map is later read with the concatenation of empname, empnumber, cerstandname and
        // cerlevelname (see arrangeInfoDataCheck), so its keys must be built the same way.
        Map<String, List<DynamicObject>> arrangeInfoMap = ArrangeService.arrangeWaitStartMap();
        // With nothing waiting to start, every row gets the same message and no other check runs.
        if (arrangeInfoMap.size() == 0) {
            dataEntities.stream().forEach(data -> importLog.writeRowLog(data.getSheetName(), data.getStartIndex(),
                    data.getEndIndex(), ResManager.loadKDString("无待启动的安排单据，无需上传",
                            "ExamArrangeImportCustomValidator_1", "tdc-caqm-opplugin")));
            return;
        }
        List<ArrangeJudgeImportBo> judgeBos = new ArrayList<>(dataEntities.size());
        Map<String, Integer> empInfoMap = new HashMap<>(dataEntities.size());
        for (ImportBillData importBillData : dataEntities) {
            // Each value of a bill's data is cast to JSONObject. One bill may hold several values,
            // and each becomes its own Bo that reports against the bill's sheet and index range.
            importBillData.getData().forEach((k, v) -> {
                JSONObject fieldKeyValue = (JSONObject) v;
                String empInfoStr = CommUtils.appendStr(fieldKeyValue.getString("empname"),
                        fieldKeyValue.getString("empnumber"), fieldKeyValue.getString("cerstandname"),
                        fieldKeyValue.getString("cerlevelname"));
                // Only the first row with a given key is stored. A later copy is logged with the
                // first row's start index, for example "row 3", and then still goes through every
                // check below.
                if (empInfoMap.get(empInfoStr) != null) {
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                            importBillData.getEndIndex(), ResManager.loadKDString("在excel第{0}行已存在和本行empname,empnumber,cerstandname,cerlevelname字段相同的员工信息,请检查数据", "ExamArrangeImportCustomValidator_8", "tdc-caqm-opplugin", empInfoMap.get(empInfoStr)));
                } else {
                    empInfoMap.put(empInfoStr, importBillData.getStartIndex());
                }
                // 必填校验
                mustInputCheck(importBillData, importLog, (JSONObject) v);
                // 数据校验
                arrangeInfoDataCheck(importBillData, importLog, (JSONObject) v, arrangeInfoMap);
                // This must run after arrangeInfoDataCheck, because that method writes
                // arrangeentityid into the same JSON object that parseJudgeInfo reads.
                judgeBos.add(parseJudgeInfo(importBillData, importLog, (JSONObject) v));
            });
        }
        // 有组的校验
        haveGroupJudgeCheck(importLog, judgeBos);
        // 没组的校验
        bosUserJudgeCheck(importLog, judgeBos);

    }

    private void bosUserJudgeCheck(ImportLog importLog, List<ArrangeJudgeImportBo> judgeBos) {
        // 获取所有没有确认组，导入的excel数据数据。
        List<ArrangeJudgeImportBo> excelBosUserJudgeBos = judgeBos.stream().filter(bo -> !HRStringUtils.equals("parseJudgeInfoError", bo.getGroupNumber()) && HRStringUtils.isEmpty(bo.getGroupNumber())).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(excelBosUserJudgeBos)) {
            return;
        }
        // 获取所有没有组的用户号
        List<String> allExcelBosUserNumber = excelBosUserJudgeBos.stream().flatMap(bo -> {
            Map<String, String> excelNoGroupJudgeMap = bo.getBosUserJudgeMap();
            return Stream.concat(excelNoGroupJudgeMap.keySet().stream(), Stream.of(bo.getResoerNumber()));
        }).collect(Collectors.toList());
        // 获取数据库有效的用户
        DynamicObject[] bosUserObjArr = BOS_SERVICE.getPropertyByUserNumber("number,name", allExcelBosUserNumber);
        // If no user matches at all, every row without a group is logged with its judge numbers
        // and nothing is written back.
        if (bosUserObjArr == null || bosUserObjArr.length == 0) {
            excelBosUserJudgeBos.stream().forEach(excelBo -> importLog.writeRowLog(excelBo.getSheetName(), excelBo.getStartIndex(),
                    excelBo.getEndIndex(), ResManager.loadKDString("在数据库中未能找到已审核且可用的评委：{0},请检查数据", "ExamArrangeImportCustomValidator_7", "tdc-caqm-opplugin", String.join(",", excelBo.getBosUserJudgeMap().keySet()))));
            return;
        }
        // 将数据库查询的内容二次封装一下
        Map<String, String> dbBosuserMap = Arrays.stream(bosUserObjArr).collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));
        Map<String, String> dbBosuserIdMap = Arrays.stream(bosUserObjArr).collect(Collectors.toMap(k -> (k.getString("number") + k.getString("name")), v -> v.getString("id")));
        // 提示所有错误的集合
        excelBosUserJudgeBos.stream().forEach(excelRowBo -> {
            // A non-empty result starts with ",[", which substring(1) removes. For example,
            // ",[A01|Li]" is shown as "[A01|Li]".
            String errorExamerBosUserJudgeStr = appendErrorJudgeNumberAndName(dbBosuserMap, excelRowBo.getBosUserJudgeMap());
            if (HRStringUtils.isNotEmpty(errorExamerBosUserJudgeStr)) {
                importLog.writeRowLog(excelRowBo.getSheetName(), excelRowBo.getStartIndex(), excelRowBo.getEndIndex(),
                        ResManager.loadKDString("字段arrexamername和arrexamernumber中的成员的名称或工号不是系统人，请检查数据：{0}", "ExamArrangeImportCustomValidator_11", "tdc-caqm-opplugin", errorExamerBosUserJudgeStr.substring(1)));
            } else {
                String examerIds = getExcelJudgeId(excelRowBo.getBosUserJudgeMap(), dbBosuserIdMap);
                if (HRStringUtils.isNotEmpty(examerIds)) {
                    // This drops the trailing ";" that getExcelJudgeId adds. For example, "11;12;"
                    // becomes "11;12", and the split then counts 2 judges.
                    examerIds = examerIds.substring(0, examerIds.length() - 1);
                    String[] split = examerIds.split(";");
                    if (split.length > 20) {
                        importLog.writeRowLog(excelRowBo.getSheetName(), excelRowBo.getStartIndex(), excelRowBo.getEndIndex(), ResManager.loadKDString("评委人数不能超过20人。", "ExamArrangeImportCustomValidator_9", "tdc-caqm-opplugin", excelRowBo.getGroupNumber()));
                    }
                }
                // In this path the IDs are written even when the row has more than 20 judges. The
                // group path instead skips the write in that case.
                excelRowBo.getJsonObject().put("arrexamerid", HRStringUtils.isEmpty(examerIds) ? "" : examerIds);
            }
            // The single assessor is wrapped in a one-entry map so that it can reuse the same
            // error and ID helpers as the judges.
            Map<String, String> excelResoerMap = new HashMap<>(1);
            excelResoerMap.put(excelRowBo.getResoerNumber(), excelRowBo.getResoerName());
            String errorResoerBosUserJudgeStr = appendErrorJudgeNumberAndName(dbBosuserMap, excelResoerMap);
            if (HRStringUtils.isNotEmpty(errorResoerBosUserJudgeStr)) {
                importLog.writeRowLog(excelRowBo.getSheetName(), excelRowBo.getStartIndex(), excelRowBo.getEndIndex(),
                        ResManager.loadKDString("字段arrresoername和arrresoernumber中的成员的名称或工号不是系统人，请检查数据：{0}", "ExamArrangeImportCustomValidator_10", "tdc-caqm-opplugin", errorResoerBosUserJudgeStr.substring(1)));
            } else {
                String resoerIds = getExcelJudgeId(excelResoerMap, dbBosuserIdMap);
                // The ID is trimmed of its trailing ";", or set to "" when there is none.
                excelRowBo.getJsonObject().put("arrresoerid", HRStringUtils.isEmpty(resoerIds) ? "" : resoerIds.substring(0, resoerIds.length() - 1));
            }
        });

    }

    private void haveGroupJudgeCheck(ImportLog importLog, List<ArrangeJudgeImportBo> judgeBos) {
        // 获取所有有确认组，导入的excel数据数据。
        List<ArrangeJudgeImportBo> excelGroupJudgeBos = judgeBos.stream().filter(bo -> !HRStringUtils.equals("parseJudgeInfoError", bo.getGroupNumber()) && HRStringUtils.isNotEmpty(bo.getGroupNumber())).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(excelGroupJudgeBos)) {
            return;
        }
        // 获取所有有组的数据
        Set<String> groupNumberSet = excelGroupJudgeBos.stream().map(ArrangeJudgeImportBo::getGroupNumber).collect(Collectors.toSet());
        // One query loads every distinct group number used by the import.
        DynamicObject[] dbGroupObjs = ARRANGE_SERVICE.queryCerGroupByNumber(groupNumberSet);
        // If none of the groups is found, every row with a group is logged and nothing is written
        // back.
        if (dbGroupObjs == null || dbGroupObjs.length == 0) {
            excelGroupJudgeBos.stream().forEach(excelBo -> importLog.writeRowLog(excelBo.getSheetName(), excelBo.getStartIndex(),
                    excelBo.getEndIndex(), ResManager.loadKDString("在数据库中未能找到已审核且可用的认证组：{0},请检查数据", "ExamArrangeImportCustomValidator_6", "tdc-caqm-opplugin", excelBo.getGroupNumber())));
            return;
        }
        // 将数据库中的组信息先封装一下
        List<ArrangeJudgeImportBo> dbGroupBoList = new ArrayList<>(dbGroupObjs.length);
        // Builds one Bo per database group. Its member maps use the same key layout that
        // parseJudgeInfo uses for the Excel side, so the two can be compared directly.
        for (int i = 0; i < dbGroupObjs.length; i++) {
            ArrangeJudgeImportBo dbGroupBo = new ArrangeJudgeImportBo();
            DynamicObject groupObj = dbGroupObjs[i];
            dbGroupBo.setGroupNumber(groupObj.getString("number"));
            // 获取组内存在系统用户的认证分录ID
            List<Long> existsBosUserCerId = CertificationService.queryExistsBosUserIdCertificationEntityId(groupObj.getLong("id"));
            DynamicObjectCollection certcentity = groupObj.getDynamicObjectCollection("certcentry");
            // A group with no entries is skipped before it is added. Rows naming it therefore fall
            // into the "group not found" message below.
            if (HRCollUtil.isEmpty(certcentity)) {
                continue;
            }
            for (DynamicObject obj : certcentity) {
                // Entries with userstatus "0" are not offered as members.
                if ("0".equals(obj.getString("userstatus"))) {
                    continue;
                }
                if (!existsBosUserCerId.contains(obj.getLong("id"))) {
                    continue;
                }
                // An employee member is keyed by membernumber with membername as the value, and
                // its ID key is number+name. A non-employee is keyed by its name on both sides, so
                // its ID key is name+name, for example "WangWang".
                if ("1".equals(obj.getString("isemp"))) {
                    dbGroupBo.setGroupIsEmpJudgeMap(obj.getString("membernumber"), obj.getString("membername"));
                    dbGroupBo.setDBNameNumberAndIdMap(obj.getString("membernumber") + obj.getString("membername"), obj.getString("id"));
                } else {
                    dbGroupBo.setGroupNotEmpExamerMap(obj.getString("membername"), obj.getString("membername"));
                    dbGroupBo.setDBNameNumberAndIdMap(obj.getString("membername") + obj.getString("membername"), obj.getString("id"));
                }
            }
            dbGroupBoList.add(dbGroupBo);
        }
        // If two groups share a number, the first one found is kept.
        Map<String, ArrangeJudgeImportBo> dbGroupBoMap = dbGroupBoList.stream().collect(Collectors.toMap(k -> k.getGroupNumber(), v -> v, (k1, k2) -> k1));
        for (ArrangeJudgeImportBo excelJudgeBo : excelGroupJudgeBos) {
            ArrangeJudgeImportBo dbGroupBo = dbGroupBoMap.get(excelJudgeBo.getGroupNumber());
            // The row's group was not returned by the query or was skipped for having no entries.
            if (dbGroupBo == null) {
                importLog.writeRowLog(excelJudgeBo.getSheetName(), excelJudgeBo.getStartIndex(),
                        excelJudgeBo.getEndIndex(), ResManager.loadKDString("在数据库中未能找到已审核且可用的认证组：{0},请检查数据", "ExamArrangeImportCustomValidator_6", "tdc-caqm-opplugin", excelJudgeBo.getGroupNumber()));
                continue;
            }
            // 评委校验
            boolean examerIsOk = examerJudgeInfoCheck(importLog, excelJudgeBo, dbGroupBo);
            //存储评委的人员id信息
            JSONObject jsonObject = excelJudgeBo.getJsonObject();
            String examerIds = "";
            // IDs are collected only when every judge matched. Employee IDs come first, then
            // non-employee IDs, each followed by ";".
            if (examerIsOk) {
                examerIds = getExcelJudgeId(excelJudgeBo.getGroupIsEmpJudgeMap(), dbGroupBo.getDBNameNumberAndIdMap());
                examerIds = examerIds + getExcelJudgeId(excelJudgeBo.getGroupNotEmpExamerMap(), dbGroupBo.getDBNameNumberAndIdMap());
                if (HRStringUtils.isNotEmpty(examerIds)) {
                    examerIds = examerIds.substring(0, examerIds.length() - 1);
                    String[] split = examerIds.split(";");
                    // Above 20 judges the row is logged and arrexamerid is not written.
                    if (split.length > 20) {
                        importLog.writeRowLog(excelJudgeBo.getSheetName(), excelJudgeBo.getStartIndex(), excelJudgeBo.getEndIndex(), ResManager.loadKDString("评委人数不能超过20人。", "ExamArrangeImportCustomValidator_9", "tdc-caqm-opplugin", excelJudgeBo.getGroupNumber()));
                    } else {
                        jsonObject.put("arrexamerid", examerIds);
                    }
                }
            }
            // 考核人校验
            String resoerIds = resoerJudgeInfoCheck(importLog, excelJudgeBo, dbGroupBo);
            // The assessor check runs even if the judge check failed. A missing ID is written as
            // "".
            jsonObject.put("arrresoerid", StringUtils.isEmpty(resoerIds) ? "" : resoerIds);
        }

    }

    /**
     * Builds an "id;" segment for each entry by looking up key+value in the ID map. For example,
     * {A01=Li} with "A01Li"→"11" gives "11;". A key with no match appends "null;", because Java
     * string concatenation renders a null as "null". The order follows the map's iteration order.
     */
    private String getExcelJudgeId(Map<String, String> groupIsEmpJudgeMap, Map<String, String> dbNameNumberAndIdMap) {
        String ids = "";
        for (Map.Entry<String, String> entry : groupIsEmpJudgeMap.entrySet()) {
            ids = ids + dbNameNumberAndIdMap.get(entry.getKey() + entry.getValue()) + ";";
        }
        return ids;
    }

    /**
     * Employee judges are reported as "[number|name]" and non-employee judges as "[name]". Both
     * error strings are joined, and the leading comma is cut before logging.
     */
    private boolean examerJudgeInfoCheck(ImportLog importLog, ArrangeJudgeImportBo excelJudgeBo, ArrangeJudgeImportBo dbGroupBo) {
        String errorIsEmpJudgeStr = appendErrorJudgeNumberAndName(dbGroupBo.getGroupIsEmpJudgeMap(), excelJudgeBo.getGroupIsEmpJudgeMap());
        String errorNotEmpJudgeStr = appendErrorNotEmpJudgeNumberAndName(dbGroupBo.getGroupNotEmpExamerMap(), excelJudgeBo.getGroupNotEmpExamerMap());
        String allErrorStr = errorIsEmpJudgeStr + errorNotEmpJudgeStr;
        if (HRStringUtils.isNotEmpty(allErrorStr)) {
            importLog.writeRowLog(excelJudgeBo.getSheetName(), excelJudgeBo.getStartIndex(),
                    excelJudgeBo.getEndIndex(), ResManager.loadKDString("字段arrexamername和arrexamernumber中的成员的名称或工号不存在认证组中，请检查数据：{0}", "ExamArrangeImportCustomValidator_4", "tdc-caqm-opplugin", allErrorStr.substring(1)));
            return false;
        }
        return true;
    }

    // 根据导入的工号或姓名，导入组中不存在的数据，拼一个字符串，提示一下
    private String resoerJudgeInfoCheck(ImportLog importLog, ArrangeJudgeImportBo excelJudgeBo, ArrangeJudgeImportBo dbGroupBo) {
        // An empty assessor number, which parseJudgeInfo also sets for "none", makes the assessor
        // a non-employee checked by name alone. Otherwise the assessor is checked by number and
        // name.
        String resoerNumber = excelJudgeBo.getResoerNumber();
        String resoerName = excelJudgeBo.getResoerName();
        String allErrorStr = "";
        Map<String, String> excelResoerMap = new HashMap<>(1);
        if (HRStringUtils.isEmpty(resoerNumber)) {
            excelResoerMap.put(resoerName, resoerName);
            allErrorStr = appendErrorNotEmpJudgeNumberAndName(dbGroupBo.getGroupNotEmpExamerMap(), excelResoerMap);
        } else {
            excelResoerMap.put(resoerNumber, resoerName);
            allErrorStr = appendErrorJudgeNumberAndName(dbGroupBo.getGroupIsEmpJudgeMap(), excelResoerMap);
        }
        // 如果有不在组中的成员，提示
        if (HRStringUtils.isNotEmpty(allErrorStr)) {
            importLog.writeRowLog(excelJudgeBo.getSheetName(), excelJudgeBo.getStartIndex(),
                    excelJudgeBo.getEndIndex(), ResManager.loadKDString("字段arrresoername和arrresoernumber中的成员的名称或工号不存在认证组中，请检查数据：{0}", "ExamArrangeImportCustomValidator_5", "tdc-caqm-opplugin", allErrorStr.substring(1)));
        }
        // 找到当前需要回写的考核人ID
        Map<String, String> dbNameNumberAndIdMap = dbGroupBo.getDBNameNumberAndIdMap();
        // The lookup key follows the same layout as the group's ID map: name+name for a
        // non-employee and number+name for an employee. It returns null when the assessor is not
        // in the group, and the caller turns that into "".
        return dbNameNumberAndIdMap.get(HRStringUtils.isEmpty(resoerNumber) ? resoerName + resoerName : resoerNumber + resoerName);
    }


    /**
     * Returns the Excel entries that CommUtils.mapNotContainsElement reports as absent from the
     * database map, each as ",[key|value]". It returns "" when none are absent.
     */
    private String appendErrorJudgeNumberAndName(Map<String, String> dbMap, Map<String, String> excelMap) {
        // 获取数据库中没有，导入的excel中有的数据，并提示出来
        Map<String, String> notContainMap = CommUtils.mapNotContainsElement(dbMap, excelMap);
        String errorJudgeStr = "";
        if (notContainMap.size() != 0) {
            for (Map.Entry<String, String> entry : notContainMap.entrySet()) {
                errorJudgeStr = CommUtils.appendStr(errorJudgeStr, ",[", entry.getKey(), "|",
                        entry.getValue(), "]");
            }
        }
        return errorJudgeStr;
    }

    /**
     * Same as the method above, but each absent entry is shown only by its key, as ",[key]",
     * because a non-employee's key and value are both its name.
     */
    private String appendErrorNotEmpJudgeNumberAndName(Map<String, String> dbMap, Map<String, String> excelMap) {
        // 获取数据库中没有，导入的excel中有的数据，并提示出来
        Map<String, String> notContainMap = CommUtils.mapNotContainsElement(dbMap, excelMap);
        String errorJudgeStr = "";
        if (notContainMap.size() != 0) {
            for (Map.Entry<String, String> entry : notContainMap.entrySet()) {
                errorJudgeStr = CommUtils.appendStr(errorJudgeStr, ",[", entry.getKey(), "]");
            }
        }
        return errorJudgeStr;
    }

    private ArrangeJudgeImportBo parseJudgeInfo(ImportBillData importBillData, final ImportLog importLog, JSONObject fieldKeyValue) {
        // 封装一下安排单据实体的相关信息。
        ArrangeJudgeImportBo importBo = new ArrangeJudgeImportBo(importBillData.getSheetName(),
                importBillData.getStartIndex(), importBillData.getEndIndex());
        // This is null when arrangeInfoDataCheck found no matching arrangement.
        Long arrangeentityid = fieldKeyValue.getLong("arrangeentityid");
        importBo.setArrangeEntityid(arrangeentityid);
        // 获取评委组信息
        String groupName = fieldKeyValue.getString("groupname");
        String arrExamerName = fieldKeyValue.getString("arrexamername");
        String arrExamerNumber = fieldKeyValue.getString("arrexamernumber");
        String arrResoerName = fieldKeyValue.getString("arrresoername");
        String arrResoerNumber = fieldKeyValue.getString("arrresoernumber");
        // 字段校验错误的，用组编码标记一下。
        if (HRStringUtils.isEmpty(arrExamerName) || HRStringUtils.isEmpty(arrExamerNumber)
                || HRStringUtils.isEmpty(arrResoerName) || HRStringUtils.isEmpty(arrResoerNumber)) {
            // An empty judge or assessor column has already been logged by mustInputCheck. This
            // only tags the Bo so that both group checks ignore it.
            importBo.setGroupNumber("parseJudgeInfoError");
            return importBo;
        }
        // String.split removes trailing empty items, so "Li,Wang," yields 2 items while "A01,,A03"
        // keeps its empty middle item.
        String[] nameArr = arrExamerName.split(",");
        String[] numberArr = arrExamerNumber.split(",");
        // Names and numbers are paired by position. For example, "Li,Wang" with "A01" gives 2
        // names against 1 number, and the row is rejected.
        if (nameArr.length != numberArr.length) {
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), ResManager.loadKDString("请检查数据，确认考核评委名称和工号是否一一对应。", "ExamArrangeImportCustomValidator_3", "tdc-caqm-opplugin"));
            importBo.setGroupNumber("parseJudgeInfoError");
            return importBo;
        }
        // 如果评委组为空的话，录入用户信息
        if (HRStringUtils.isEmpty(groupName)) {
            for (int i = 0; i < nameArr.length; i++) {
                importBo.setBosUserJudgeMap(numberArr[i], nameArr[i]);
            }
            importBo.setResoerNumber(arrResoerNumber);
            importBo.setResoerName(arrResoerName);
            importBo.setJsonObject(fieldKeyValue);
            return importBo;
        }
        // 保存评委组的number
        String groupNumber = fieldKeyValue.getJSONObject("groupname").getString("number");
        importBo.setGroupNumber(groupNumber);
        for (int i = 0; i < nameArr.length; i++) {
            // An empty number or "none" in any letter case marks a non-employee judge. For
            // example, names "Li,Wang" with numbers "A01,none" give the employee map {A01=Li} and
            // the non-employee map {Wang=Wang}.
            if (HRStringUtils.isEmpty(numberArr[i]) || "none".equalsIgnoreCase(numberArr[i])) {
                importBo.setGroupNotEmpExamerMap(nameArr[i], nameArr[i]);
            } else {
                importBo.setGroupIsEmpJudgeMap(numberArr[i], nameArr[i]);
            }
        }
        // A "none" assessor number is stored as "", which resoerJudgeInfoCheck reads as a
        // non-employee.
        if (HRStringUtils.isEmpty(arrResoerNumber) || "none".equalsIgnoreCase(arrResoerNumber)) {
            importBo.setResoerNumber("");
            importBo.setResoerName(arrResoerName);
        } else {
            importBo.setResoerNumber(arrResoerNumber);
            importBo.setResoerName(arrResoerName);
        }
        importBo.setJsonObject(fieldKeyValue);
        return importBo;
    }

    /**
     * Collects the names of the empty required columns as ",name" pieces. For example, missing
     * empname and arrresoernumber are logged as "empname,arrresoernumber". It only logs and does
     * not stop the later checks.
     */
    private void mustInputCheck(ImportBillData importBillData, final ImportLog importLog, JSONObject fieldKeyValue) {
        String errorFieldName = "";
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("empname")) ? CommUtils.appendStr(errorFieldName, ",", "empname") : errorFieldName;
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("empnumber")) ? CommUtils.appendStr(errorFieldName, ",", "empnumber") : errorFieldName;
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("cerstandname")) ? CommUtils.appendStr(errorFieldName, ",", "cerstandname") : errorFieldName;
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("cerlevelname")) ? CommUtils.appendStr(errorFieldName, ",", "cerlevelname") : errorFieldName;
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("arrexamername")) ? CommUtils.appendStr(errorFieldName, ",", "arrexamername") : errorFieldName;
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("arrexamernumber")) ? CommUtils.appendStr(errorFieldName, ",", "arrexamernumber") : errorFieldName;
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("arrresoername")) ? CommUtils.appendStr(errorFieldName, ",", "arrresoername") : errorFieldName;
        errorFieldName = HRStringUtils.isEmpty(fieldKeyValue.getString("arrresoernumber")) ? CommUtils.appendStr(errorFieldName, ",", "arrresoernumber") : errorFieldName;
        if (HRStringUtils.isNotEmpty(errorFieldName)) {
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), ResManager.loadKDString("必录字段列:{0}不能为空", "ExamArrangeImportCustomValidator_0", "tdc-caqm-opplugin", errorFieldName.substring(1)));
        }

    }

    private void arrangeInfoDataCheck(ImportBillData importBillData, ImportLog importLog, JSONObject fieldKeyValue, Map<String, List<DynamicObject>> arrangeInfoMap) {
        String empName = fieldKeyValue.getString("empname");
        String empNumber = fieldKeyValue.getString("empnumber");
        String cerStandName = fieldKeyValue.getString("cerstandname");
        String cerLevelName = fieldKeyValue.getString("cerlevelname");
        // The key is built from the same four columns, in the same order, as the duplicate check
        // in validate.
        List<DynamicObject> dynamicObjects = arrangeInfoMap.get(CommUtils.appendStr(empName, empNumber, cerStandName, cerLevelName));
        // With no match, arrangeentityid is left unset. When there is a match, the first
        // arrangement's id is written into this row's JSON, even if several arrangements match.
        if (HRCollUtil.isEmpty(dynamicObjects)) {
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), ResManager.loadKDString("根据empname,empnumber,cerstandname,cerlevelname不能匹配到待启动的安排单,请检查数据", "ExamArrangeImportCustomValidator_2", "tdc-caqm-opplugin"));
            return;
        }
        // 将安排单据ID回写
        fieldKeyValue.put("arrangeentityid", dynamicObjects.get(0).getLong("id"));
    }

}
