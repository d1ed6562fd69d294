/*
 * Drives the exam-arrangement operations (save, pre-start, start, batch check, batch start,
 * reviewer change and reject notice) against examine-world.json. It checks the arrangement fields,
 * the exam and resolution bills created for each arrangement, and the messages still in the "sent"
 * state. Bills are found through their examschedule field, so bills() groups them by arrangement
 * id. ARRANGE is shared with ArrangeRulesTest and ExamArrangeImportTest.
 */
package kd.tdc.caqm.opplugin.examine;

import static kd.tdc.caqm.opplugin.JobWorld.all;
import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.messages;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.examine.ArrangeBatchCheckOp;
import kd.tdc.caqm.opplugin.web.examine.ArrangeBatchStartOp;
import kd.tdc.caqm.opplugin.web.examine.ArrangeBeRejectSendMsgOp;
import kd.tdc.caqm.opplugin.web.examine.ArrangePreStartOp;
import kd.tdc.caqm.opplugin.web.examine.ArrangeResoerChangeOp;
import kd.tdc.caqm.opplugin.web.examine.ArrangeSaveOp;
import kd.tdc.caqm.opplugin.web.examine.ArrangeStartOp;

/**
 * Jobs of the exam arrangement (caqm_examschedule) and its batch page (caqm_arrangebatch).
 */
class ArrangeJobsTest {
    /**
     * Package-visible so the other tests of this package name the same arrangement entity.
     */
    static final String ARRANGE = "caqm_examschedule";

    /**
     * Reloads the fixture before every test, so ids such as 2001 or 6001 always start in their
     * fixture state.
     */
    @BeforeEach
    void load() {
        JobWorld.load("examine-world.json");
    }

    /** The messages of a template still "sent", as "bizid>receivers". */
    static List<String> sent(String template) {
        // Only messages whose state is "sent" count, so retracted or dismissed ones drop out. Each
        // remaining message becomes "bizid>receivers", for example "2001>11", in the order
        // messages() returns them.
        return Arrays.stream(messages(template)).filter(m -> "sent".equals(m.getString("state")))
                .map(m -> m.getLong("bizid") + ">" + m.getString("receivers")).collect(Collectors.toList());
    }

    /** "handler:status" of the bills of an entity for an arrangement. */
    static List<String> bills(String entity, String status, long arrangeId) {
        // status names the field to read, because exam bills use examinestatus and resolutions use
        // resostatus. The list follows the order all() returns, and the assertions depend on that
        // order, for example ["14:10", "13:10"].
        return Arrays.stream(all(entity, new QFilter("examschedule", "=", arrangeId)))
                .map(b -> b.getLong("handler") + ":" + b.getString(status)).collect(Collectors.toList());
    }

    @Test
    void saveOnlyWaitingArrangements() {
        // Both waiting arrangements are saved and returned as successes in the order given.
        assertEquals(List.of(2001L, 2004L), run(ARRANGE, "save", ArrangeSaveOp.class, List.of(2001L, 2004L)).getSuccessPkIds());
        // A terminated arrangement is refused like a started one.
        OperationResult result = run(ARRANGE, "save", ArrangeSaveOp.class, List.of(2001L, 2003L));
        // Pairing a waiting arrangement with a terminated one leaves no success at all, so one
        // refused arrangement blocks the whole batch. errors() gives the refusal text.
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals("当前员工的考核流程已启动或被终止，请重新打开页面。", errors(result));
    }

    @Test
    void preStartOnlyChecks() {
        // Pre-start reports success but writes nothing: 2001 keeps status 10 and the fixture still
        // holds exactly five exam bills.
        OperationResult result = run(ARRANGE, "prestart", ArrangePreStartOp.class, List.of(2001L, 2002L));
        assertEquals(List.of(2001L, 2002L), result.getSuccessPkIds());
        assertEquals("10", get(ARRANGE, 2001).getString("examinestatus"));
        assertEquals(5, all("caqm_examine").length);
    }

    @Test
    void startMakesExamBillsResolutionAndToDos() {
        // After start, 2001's examine, bill and audit statuses read "20|C|C".
        assertEquals(List.of(2001L, 2002L), run(ARRANGE, "start", ArrangeStartOp.class, List.of(2001L, 2002L)).getSuccessPkIds());
        assertEquals("20|C|C", get(ARRANGE, 2001).getString("examinestatus") + "|" + get(ARRANGE, 2001).getString("billstatus")
                + "|" + get(ARRANGE, 2001).getString("auditstatus"));
        // 2001 gets one exam bill per examiner (handlers 14 and 13, both status 10) and one
        // resolution for 14. Two exam messages go out across both started arrangements.
        assertEquals(List.of("14:10", "13:10"), bills("caqm_examine", "examinestatus", 2001));
        assertEquals(List.of("14:10"), bills("caqm_cerresolution", "resostatus", 2001));
        assertEquals(2, sent("caqm_examine").size());

        // Without evaluation: decision, no exam bill, and the reviewer's to-do at once.
        assertEquals("30", get(ARRANGE, 2002).getString("examinestatus"));
        // 2002 has no exam bill at all.
        assertEquals(List.of(), bills("caqm_examine", "examinestatus", 2002));
        // The id of the resolution created for 2002 is assigned during the run, so it is read back
        // from the store.
        long resoId = all("caqm_cerresolution", new QFilter("examschedule", "=", 2002L))[0].getLong("id");
        // The to-do list holds both fixture resolution 6001 for user 11 and the new one for
        // reviewer 14.
        assertEquals(List.of("6001>11", resoId + ">14"), sent("caqm_cerresolution"));
    }

    @Test
    void batchCheckPassesAGoodPage() {
        // Page 8101 passes the batch check with no error.
        OperationResult result = run("caqm_arrangebatch", "check", ArrangeBatchCheckOp.class, List.of(8101L));
        assertEquals(List.of(8101L), result.getSuccessPkIds());
    }

    @Test
    void batchStartCopiesRowsAndStarts() {
        // Two pages: the arrangements of both are started, and each examiner is told once.
        run("caqm_arrangebatch", "start", ArrangeBatchStartOp.class, List.of(8101L, 8107L));
        // Joining six fields of 2004 in one string shows status 20 together with the group,
        // examiner text, reviewer text, duration 45 and location taken over from the page row.
        assertEquals("20|3001|Wang Wu;Zhao Expert|Wang Wu|45|Room 1", Arrays.stream(new String[]{"examinestatus", "cergroup",
                "examertxt", "resoertxt", "reviewduration", "reviewlocation"}).map(get(ARRANGE, 2004)::getString)
                .collect(Collectors.joining("|")));
        assertEquals(List.of("14:10", "13:10"), bills("caqm_examine", "examinestatus", 2004));
        assertEquals(List.of("14:10"), bills("caqm_cerresolution", "resostatus", 2004));
        // 2001 ends with a single exam bill, for handler 14.
        assertEquals(List.of("14:10"), bills("caqm_examine", "examinestatus", 2001));
        // Three exam messages are expected across both pages.
        assertEquals(3, sent("caqm_examine").size());
        // The row without evaluation: its system-user reviewer gets the to-do at once.
        assertEquals("30|15", get(ARRANGE, 2006).getString("examinestatus") + "|" + get(ARRANGE, 2006).getLong("bos_resoer"));
        // The new resolution for 2006 belongs to handler 15, the same id stored as bos_resoer.
        assertEquals(List.of("15:10"), bills("caqm_cerresolution", "resostatus", 2006));
        // Two resolution messages are in the sent state after the batch start.
        assertEquals(2, sent("caqm_cerresolution").size());
    }

    @Test
    void resoerChangeReplacesTheResolution() {
        // The change map carries the new reviewer id and text. It is serialized to Base64 and
        // passed as the changeResoerMapStr option.
        Map<String, Object> change = new HashMap<>();
        change.put("bos_resoer", 15L);
        change.put("resoertxt", "Sun Qi");
        run(ARRANGE, "change", ArrangeResoerChangeOp.class, List.of(2005L, 2002L),
                "changeResoerMapStr=" + SerializationUtils.serializeToBase64(change));
        // The old resolution 6001 is deleted, its message 7001 is retracted, and 2005 gets a new
        // resolution for reviewer 15 with status 10.
        assertNull(get("caqm_cerresolution", 6001));
        assertEquals("retracted", get("bos_message", 7001).getString("state"));
        assertEquals(List.of("15:10"), bills("caqm_cerresolution", "resostatus", 2005));
        assertEquals("Sun Qi", get(ARRANGE, 2005).getString("resoertxt"));
        // 2005's exams are still pending, so only 2002 (no evaluation) gets its to-do.
        long resoId = all("caqm_cerresolution", new QFilter("examschedule", "=", 2002L))[0].getLong("id");
        assertEquals(List.of(resoId + ">15"), sent("caqm_cerresolution"));
    }

    @Test
    void rejectClearsOverdueAndTellsHandlers() {
        // 1007 has no arrangement; the bills after it are still handled.
        run("caqm_qualexamine", "reject", ArrangeBeRejectSendMsgOp.class, List.of(1007L, 1002L, 1003L));
        // Both apply bills that have arrangements have their overdue flag reset to "0".
        assertEquals("0|0", get("caqm_cerapplybill", 1002).getString("isoverdue") + "|"
                + get("caqm_cerapplybill", 1003).getString("isoverdue"));
        // Messages are keyed by arrangement: 2001 to handlers 11 and 13, 2002 to handler 11.
        assertEquals(List.of("2001>11", "2001>13", "2002>11"), sent("caqm_qualexamine_arrangereject"));
    }
}
