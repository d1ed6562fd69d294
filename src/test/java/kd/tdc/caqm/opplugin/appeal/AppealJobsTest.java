/*
 * Runs each appeal-chain operation plugin through JobWorld against a freshly loaded
 * appeal-world.json and checks stored fields, remaining bills, sent messages and workflow states.
 * The helpers render records, messages and bills as short joined strings, so each expectation is
 * one equals. Every expectation depends on ids and values in that file, such as appeal 5001 and
 * arrangement 6001, and on the order in which rows come back.
 */
package kd.tdc.caqm.opplugin.appeal;

import static kd.tdc.caqm.opplugin.JobWorld.all;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.ids;
import static kd.tdc.caqm.opplugin.JobWorld.messages;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.appeal.AppealWriteResultOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealCancelOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealDeleteOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealSubmitOp;
import kd.tdc.caqm.opplugin.web.appeal.comm.AppealCommSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.comm.AppealCommSubmitOp;
import kd.tdc.caqm.opplugin.web.appeal.deal.AppealDealCommOp;
import kd.tdc.caqm.opplugin.web.appeal.deal.AppealDealPassOp;
import kd.tdc.caqm.opplugin.web.appeal.deal.AppealDealRefuseOp;
import kd.tdc.caqm.opplugin.web.appeal.deal.AppealDealValidateOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeBatchChecktOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeBatchStartOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeListStartOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangePreStartOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeResoerChangeOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeStartOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealExamSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealExamSubmitOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealResoSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealResoSubmitOp;

/**
 * One run a job of the appeal chain: appeal (caqm_cerappealbill / caqm_appealdealbill), coordination,
 * appeal arrangement, exam and ruling bills.
 */
class AppealJobsTest {
    /**
     * Entity numbers shared by the run calls and the helpers below; the arrangement batch page and
     * other entities are spelled out where used.
     */
    static final String APPEAL = "caqm_cerappealbill";
    static final String DEAL = "caqm_appealdealbill";
    static final String COMM = "caqm_appealcommbill";
    static final String ARR = "caqm_appealarrange";
    static final String EXAM = "caqm_appealexam";
    static final String RESO = "caqm_appealresobill";

    /**
     * Loading before every test resets the data, current user and app cache, so the user switch in
     * lastExamSubmitStartsRuling does not carry into other tests.
     */
    @BeforeEach
    void load() {
        JobWorld.load("appeal-world.json");
    }

    /** The named fields of a stored record joined by "|". */
    static String fields(String entity, long id, String... names) {
        // get returns null for a missing record, so this helper is only for records expected to
        // exist; a null field joins as the text null.
        DynamicObject row = get(entity, id);
        return Arrays.stream(names).map(row::getString).collect(Collectors.joining("|"));
    }

    /** The messages of a template, as "bizid>receivers:state". */
    static List<String> sent(String template) {
        // Messages are listed in stored order, so the expected lists pin that order; e.g. bizid
        // 5101, receivers 13 and state dismissed render as 5101>13:dismissed.
        return Arrays.stream(messages(template))
                .map(m -> m.getLong("bizid") + ">" + m.getString("receivers") + ":" + m.getString("state"))
                .collect(Collectors.toList());
    }

    /** "handler:status" of the bills of an entity linked to an arrangement. */
    static List<String> bills(String entity, String status, long arrangeId) {
        // Bills are matched by their cerappealarr link; e.g. handler 14 with status 10 renders as
        // 14:10.
        return Arrays.stream(all(entity, new QFilter("cerappealarr", "=", arrangeId)))
                .map(b -> b.getLong("handler") + ":" + b.getString(status)).collect(Collectors.toList());
    }

    /**
     * Takes alternating key and value arguments, so an odd count throws. The map goes out as one
     * base64 option variable, and since run splits at the first '=', any '=' padding stays in the
     * value.
     */
    static String resoerMap(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return "changeResoerMapStr=" + SerializationUtils.serializeToBase64(map);
    }

    @Test
    void saveStampsModifier() {
        // The second bill is checked, so a plugin that stamps only the first row of a batch fails
        // here.
        assertEquals(List.of(5001L, 5002L), run(APPEAL, "save", EmpAppealSaveOp.class, List.of(5001L, 5002L)).getSuccessPkIds());
        assertEquals("10|11", fields(APPEAL, 5002, "appealstatus", "modifier"));
        assertNotNull(get(APPEAL, 5002).getDate("modifytime"));
    }

    @Test
    void submitStartsTheDeal() {
        assertEquals(List.of(5001L, 5002L), run(APPEAL, "submit", EmpAppealSubmitOp.class, List.of(5001L, 5002L)).getSuccessPkIds());
        assertEquals("20|10|10", fields(APPEAL, 5001, "appealstatus", "actvstatus", "dealstatus"));
        assertNotNull(get(APPEAL, 5001).getDate("appealtime"));
        // Every appeal of the batch is submitted, not only the first.
        assertEquals("20|10|10|11", fields(APPEAL, 5002, "appealstatus", "actvstatus", "dealstatus", "modifier"));
        assertNotNull(get(APPEAL, 5002).getDate("appealtime"));
    }

    @Test
    void deleteRemovesDrafts() {
        // Both drafts must be gone, not just marked.
        assertEquals(List.of(5001L, 5002L), run(APPEAL, "delete", EmpAppealDeleteOp.class, List.of(5001L, 5002L)).getSuccessPkIds());
        assertNull(get(APPEAL, 5001));
        assertNull(get(APPEAL, 5002));
    }

    @Test
    void cancelResetsAppealDropsPendingCommsAndEndsFlow() {
        // The replace turns fields that join as the text null into empty, so cleared and empty
        // fields compare the same.
        assertEquals(List.of(5003L, 5004L), run(APPEAL, "cancel", EmpAppealCancelOp.class, List.of(5003L, 5004L)).getSuccessPkIds());
        assertEquals("10|||A|A||", fields(APPEAL, 5003, "appealstatus", "actvstatus", "dealstatus", "billstatus",
                "auditstatus", "handler", "handletime").replace("null", ""));
        // The pending bills go with their messages; the handled one stays.
        assertEquals(List.of(5102L), ids(all(COMM)));
        assertEquals(List.of("5101>13:dismissed"), sent("caqm_appealcomm"));
        // Each cancelled appeal has its own flow, and both must end terminated.
        assertEquals("terminated|terminated", fields("wf_processinstance", 9003, "state") + "|" + fields("wf_processinstance", 9004, "state"));
    }

    @Test
    void writeResultPassRenewsRecordAndNotifies() {
        // Record 9501 is rewritten with the appeal result, opinion and reason, and its item
        // results keep entry order.
        assertEquals(List.of(5007L), run(DEAL, "writeresult", AppealWriteResultOp.class, List.of(5007L)).getSuccessPkIds());
        DynamicObject record = get("caqm_cerrecord", 9501);
        assertEquals("10|1|1|recount gives a pass|score miscounted", fields("caqm_cerrecord", 9501, "appealresult",
                "isappeal", "isenable", "appealopinion", "appealreason"));
        assertEquals(List.of("ok", "good"), record.getDynamicObjectCollection("itemresoentry").stream()
                .map(r -> r.getString("option")).collect(Collectors.toList()));
        // Two years (unit "10") from now, and the older record of the standard is switched off.
        assertEquals(record.getDate("enabledate").getYear() + 2, record.getDate("disenabledate").getYear());
        // Record 9503 keeps isenable 1, so the switch-off does not reach every other record.
        assertEquals("0|1", fields("caqm_cerrecord", 9502, "isenable") + "|" + fields("caqm_cerrecord", 9503, "isenable"));
        assertEquals("30|10||11", fields(APPEAL, 5007, "appealstatus", "appealresult", "actvstatus", "handler"));
        assertEquals("10|10", fields("caqm_cerapplybill", 1005, "appealresult", "cerresult"));
        // The apply bill takes the record's new end date exactly.
        assertEquals(record.getDate("disenabledate"), get("caqm_cerapplybill", 1005).getDate("disenabledate"));
        assertEquals(List.of("5007>14:sent"), sent("caqm_result_approveappeal"));
        // The card text carries the pass word 通过 and nothing after "from", an empty date.
        assertEquals("Wang Wu: appeal 通过 (Tester Level 3, from )", fields(APPEAL, 5007, "msgcontent"));
    }

    @Test
    void commStartsOneBillPerNewUserOnEachAppeal() {
        // Persons 101, 104, 102 are users 12, 11, 13; user 13 already has a bill on both appeals.
        assertEquals(List.of(5003L, 5004L), run(DEAL, "comm", AppealDealCommOp.class, List.of(5003L, 5004L),
                "commers=101,104,102").getSuccessPkIds());
        // Ids above 5103 keep only the bills this run adds, since 5101 to 5103 are the stored
        // ones.
        List<String> newBills = Arrays.stream(all(COMM)).filter(b -> b.getLong("id") > 5103L)
                .map(b -> b.getLong("cerappeal") + ":" + b.getLong("handler") + ":" + b.getString("commstatus"))
                .collect(Collectors.toList());
        // Three persons times two appeals makes six, less the two bills user 13 already has, so
        // four new bills: users 11 and 12 on each appeal, in creation order.
        assertEquals(List.of("5003:11:10", "5003:12:10", "5004:11:10", "5004:12:10"), newBills);
        // Every new bill is messaged, not only those of the last appeal.
        assertEquals(List.of("5101>13:sent", "9803>11:sent", "9804>12:sent", "9805>11:sent", "9806>12:sent"),
                sent("caqm_appealcomm"));
    }

    @Test
    void passAcceptsDealAndMarksApply() {
        // Pending comm bills 5101 and 5103 end at 30 while handled 5102 keeps 20, matching the
        // cancel case where only 5102 survives.
        assertEquals(List.of(5003L, 5004L), run(DEAL, "pass", AppealDealPassOp.class, List.of(5003L, 5004L)).getSuccessPkIds());
        assertEquals("20|11", fields(APPEAL, 5004, "dealstatus", "handler"));
        assertEquals("30|20|30", fields(COMM, 5101, "commstatus") + "|" + fields(COMM, 5102, "commstatus") + "|"
                + fields(COMM, 5103, "commstatus"));
        // Each apply bill points back at its own appeal.
        assertEquals("1|5003", fields("caqm_cerapplybill", 1002, "isappreal", "cerappealid"));
        assertEquals("1|5004", fields("caqm_cerapplybill", 1003, "isappreal", "cerappealid"));
    }

    @Test
    void refuseTerminatesAppeal() {
        // The opinion travels as an option variable into the appeal; positionhis.sourcevid is
        // checked alongside the status fields.
        assertEquals(List.of(5003L, 5004L), run(DEAL, "refuse", AppealDealRefuseOp.class, List.of(5003L, 5004L),
                "refuseopinion=no new facts").getSuccessPkIds());
        assertEquals("20|40||no new facts|11|7011", fields(APPEAL, 5003, "dealstatus", "appealstatus", "actvstatus",
                "refuseopinion", "handler", "positionhis.sourcevid"));
        // The pending comm bill also gets bill and audit status B; the handled one is left at 20.
        assertEquals("30|B|B", fields(COMM, 5101, "commstatus", "billstatus", "auditstatus"));
        assertEquals("20|30", fields(COMM, 5102, "commstatus") + "|" + fields(COMM, 5103, "commstatus"));
    }

    @Test
    void validatePassesPendingDeals() {
        // Only success is asserted; no stored field is checked.
        assertEquals(List.of(5003L, 5004L), run(DEAL, "validate", AppealDealValidateOp.class, List.of(5003L, 5004L)).getSuccessPkIds());
    }

    @Test
    void commSaveStampsModifier() {
        // Only the pending comm bills are run; the handled 5102 is left out.
        assertEquals(List.of(5101L, 5103L), run(COMM, "save", AppealCommSaveOp.class, List.of(5101L, 5103L)).getSuccessPkIds());
        assertEquals("10|11", fields(COMM, 5103, "commstatus", "modifier"));
    }

    @Test
    void commSubmitMarksDone() {
        assertEquals(List.of(5101L, 5103L), run(COMM, "submit", AppealCommSubmitOp.class, List.of(5101L, 5103L)).getSuccessPkIds());
        assertEquals("20|11", fields(COMM, 5103, "commstatus", "modifier"));
        // Submit, unlike save, also sets handletime.
        assertNotNull(get(COMM, 5103).getDate("handletime"));
    }

    @Test
    void arrangeSaveCopiesFirstRulingRow() {
        // Both arrangements are saved; 6001 gets committee ruler 3102 and employee ruler 102,
        // while for 6002 only the employee ruler is checked.
        assertEquals(List.of(6001L, 6002L), run(ARR, "save", AppealArrangeSaveOp.class, List.of(6001L, 6002L)).getSuccessPkIds());
        assertEquals("3102|102|11", fields(ARR, 6001, "cttresoer", "empresoer", "modifier"));
        assertEquals("102", fields(ARR, 6002, "empresoer"));
    }

    @Test
    void preStartOnlyChecks() {
        // The status stays 10 and the exam count stays at four, so prestart writes nothing.
        assertEquals(List.of(6001L), run(ARR, "prestart", AppealArrangePreStartOp.class, List.of(6001L)).getSuccessPkIds());
        assertEquals("10", fields(ARR, 6001, "arrangestatus"));
        assertEquals(4, all(EXAM).length);
    }

    @Test
    void startMakesExamAndRulingBills() {
        assertEquals(List.of(6001L, 6002L), run(ARR, "startarr", AppealArrangeStartOp.class, List.of(6001L, 6002L)).getSuccessPkIds());
        // The two arrangements end in different statuses, 20 and 30, as do their appeals' activity
        // statuses below.
        assertEquals("20|C|C", fields(ARR, 6001, "arrangestatus", "billstatus", "auditstatus"));
        assertEquals("30", fields(ARR, 6002, "arrangestatus"));
        // Examiners: an employee (user 14) and a member with user 13; rulers: bos user 11, employee 102 (user 13).
        assertEquals(List.of("14:10", "13:10"), bills(EXAM, "appealexamstatus", 6001));
        assertEquals(List.of("11:10"), bills(RESO, "appealresostatus", 6001));
        assertEquals(List.of("13:10"), bills(RESO, "appealresostatus", 6002));
        // One exam message goes out per new exam bill, to users 14 and 13; ruling messages go to
        // users 11 and 13.
        assertEquals(List.of("9803>14:sent", "9804>13:sent"), sent("caqm_appealexam"));
        assertEquals(List.of("8002>11:sent", "9806>13:sent"), sent("caqm_appealreso"));
        assertEquals("11|assign|13|assign", fields("wf_processinstance", 9101, "approvers", "lastaction") + "|"
                + fields("wf_processinstance", 9102, "approvers", "lastaction"));
        assertEquals("20|30", fields(APPEAL, 5003, "actvstatus") + "|" + fields(APPEAL, 5004, "actvstatus"));
    }

    @Test
    void listStartPassesWaitingArrangements() {
        // Only success is asserted for the list start.
        assertEquals(List.of(6001L, 6002L), run(ARR, "liststart", AppealArrangeListStartOp.class, List.of(6001L, 6002L)).getSuccessPkIds());
    }

    @Test
    void batchCheckPassesAFilledPage() {
        // Only success is asserted for the batch check.
        assertEquals(List.of(6501L), run("caqm_arrangebatch", "batchcheck", AppealArrangeBatchChecktOp.class, List.of(6501L)).getSuccessPkIds());
    }

    @Test
    void batchStartCopiesRowsAndStarts() {
        assertEquals(List.of(6501L), run("caqm_arrangebatch", "batchstart", AppealArrangeBatchStartOp.class, List.of(6501L)).getSuccessPkIds());
        // The expected string is the page's row values in field order; the judge text lists three
        // names separated by ";", matching the three exam bills for handlers 14, 13 and 14.
        assertEquals("20|batch: item 3|3001|Wang Wu;Zhao Expert;Wang Wu|102|Li Si|90|Room 1", fields(ARR, 6001,
                "arrangestatus", "resocontent", "appealgroup", "examertxt", "empresoer", "resortxt", "reviewduration", "reviewlocation"));
        // 6002 gets user ruler 11 and its ruler text from the page.
        assertEquals("30|11|Chen Hr", fields(ARR, 6002, "arrangestatus", "bos_resoerf7", "resortxt"));
        assertEquals(List.of("14:10", "13:10", "14:10"), bills(EXAM, "appealexamstatus", 6001));
        assertEquals(List.of("9803>14:sent", "9804>13:sent", "9805>14:sent"), sent("caqm_appealexam"));
        assertEquals(List.of("8002>11:sent", "9807>11:sent"), sent("caqm_appealreso"));
        assertEquals("20|30", fields(APPEAL, 5003, "actvstatus") + "|" + fields(APPEAL, 5004, "actvstatus"));
    }

    @Test
    void batchStartOfTwoPagesStartsEachPageOnce() {
        assertEquals(List.of(6502L, 6504L), run("caqm_arrangebatch", "batchstart", AppealArrangeBatchStartOp.class,
                List.of(6502L, 6504L)).getSuccessPkIds());
        // The first page's arrangement is saved too, and each page's to-dos go out once.
        assertEquals("20|Wang Wu", fields(ARR, 6001, "arrangestatus", "examertxt"));
        assertEquals("30|Chen Hr", fields(ARR, 6002, "arrangestatus", "resortxt"));
        // A single exam message, 9803, means neither page re-sends the other's to-dos.
        assertEquals(List.of("9803>14:sent"), sent("caqm_appealexam"));
        assertEquals(List.of("8002>11:sent", "9805>11:sent"), sent("caqm_appealreso"));
    }

    @Test
    void resoerChangeReplacesRulingAndStartsIt() {
        // The option carries the new committee ruler 3103, employee ruler 102 and ruler text for
        // both arrangements.
        assertEquals(List.of(6004L, 6005L), run(ARR, "changeresoer", AppealArrangeResoerChangeOp.class, List.of(6004L, 6005L),
                resoerMap("resoerf7", 3103L, "empresoer", 102L, "resortxt", "Li Si")).getSuccessPkIds());
        // The old ruling bill 8002 is deleted and its message retracted; a new one for user 13 is
        // sent.
        assertNull(get(RESO, 8002));
        assertEquals(List.of("13:10"), bills(RESO, "appealresostatus", 6005));
        assertEquals(List.of("8002>11:retracted", "9804>13:sent"), sent("caqm_appealreso"));
        assertEquals("30|Li Si|102", fields(ARR, 6005, "arrangestatus", "resortxt", "empresoer"));
        // The linked appeal 5008 is stamped with modifier 11 as well.
        assertEquals("11", fields(APPEAL, 5008, "modifier"));
    }

    @Test
    void examSaveStampsModifier() {
        // Exam save stamps status 10 and modifier 11, like the other saves.
        assertEquals(List.of(7001L), run(EXAM, "save", AppealExamSaveOp.class, List.of(7001L)).getSuccessPkIds());
        assertEquals("10|11", fields(EXAM, 7001, "appealexamstatus", "modifier"));
    }

    @Test
    void lastExamSubmitStartsRuling() {
        // One user's exam bills of two arrangements in one batch: each is done, and 6005's only exam
        // starts its ruling.
        assertEquals(List.of(7001L, 7003L), run(EXAM, "submit", AppealExamSubmitOp.class, List.of(7001L, 7003L)).getSuccessPkIds());
        assertEquals("20|11|30", fields(EXAM, 7003, "appealexamstatus", "handler") + "|" + fields(ARR, 6005, "arrangestatus"));
        assertTrue(get(EXAM, 7003).getLong("dealduration") > 1);
        // From here the runs act as user 13, so the handler below is expected to be 13.
        RequestContext.get().setCurrUserId(13L);
        // 6004's last two exams in one batch: its ruling starts once.
        assertEquals(List.of(7002L, 7004L), run(EXAM, "submit", AppealExamSubmitOp.class, List.of(7002L, 7004L)).getSuccessPkIds());
        assertEquals("20|13", fields(EXAM, 7002, "appealexamstatus", "handler"));
        assertTrue(get(EXAM, 7002).getLong("dealduration") > 1);
        // Ruling 8001 lists its exams in entry order with their results: 7001 is still 10, while
        // 7002 and 7004 from this batch are 20.
        assertEquals(List.of("7001:10", "7002:20", "7004:20"), get(RESO, 8001).getDynamicObjectCollection("examresultentry").stream()
                .map(r -> r.getLong("appealexam") + ":" + r.getString("appealexamresult")).collect(Collectors.toList()));
        // 8001 appears once even though two of its exams were submitted together.
        assertEquals(List.of("8002>11:sent", "8002>11:sent", "8001>11:sent"), sent("caqm_appealreso"));
        assertEquals("30", fields(ARR, 6004, "arrangestatus"));
        // Appeal 5007 ends with activity status 30 and modifier 13, the user of the second batch.
        assertEquals("30|13", fields(APPEAL, 5007, "actvstatus", "modifier"));
    }

    @Test
    void resoSaveStampsModifier() {
        assertEquals(List.of(8001L, 8002L), run(RESO, "save", AppealResoSaveOp.class, List.of(8001L, 8002L)).getSuccessPkIds());
        assertEquals("10|11", fields(RESO, 8002, "appealresostatus", "modifier"));
    }

    @Test
    void resoSubmitEndsArrangement() {
        // Submitting both rulings ends both arrangements at status 40.
        assertEquals(List.of(8001L, 8002L), run(RESO, "submit", AppealResoSubmitOp.class, List.of(8001L, 8002L)).getSuccessPkIds());
        assertEquals("20", fields(RESO, 8001, "appealresostatus"));
        assertEquals("40|40", fields(ARR, 6004, "arrangestatus") + "|" + fields(ARR, 6005, "arrangestatus"));
    }
}
