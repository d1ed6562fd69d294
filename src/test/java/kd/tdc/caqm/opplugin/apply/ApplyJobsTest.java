package kd.tdc.caqm.opplugin.apply;

import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.messages;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationResult;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.apply.ApplyBeRejectOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyBeRejectSendMsgOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyDeleteOp;
import kd.tdc.caqm.opplugin.web.apply.ApplySaveOp;
import kd.tdc.caqm.opplugin.web.apply.ApplySubmitOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyTerminateBillOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyTerminateBillVaidateOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyTerminateOp;
import kd.tdc.caqm.opplugin.web.apply.EmpApplyDeleteOp;
import kd.tdc.caqm.opplugin.web.apply.emp.EmpApplySaveOp;
import kd.tdc.caqm.opplugin.web.apply.emp.EmpApplySubmitOp;
import kd.tdc.caqm.opplugin.web.apply.emp.EmpSelfBeRejectSendMsgOp;

/**
 * Jobs of the apply bill (caqm_cerapplybill and the forms sharing its records): save, submit,
 * delete, reject and terminate, HR and employee variants.
 */
class ApplyJobsTest {
    static final String APPLY = "caqm_cerapplybill";

    @BeforeEach
    void load() {
        JobWorld.load("apply-world.json");
    }

    static DynamicObject bill(long id) {
        return get(APPLY, id);
    }

    /** The messages of a template as "bizid>receivers", in sending order. */
    static List<String> sent(String template) {
        return Arrays.stream(messages(template)).map(m -> m.getLong("bizid") + ">" + m.getString("receivers"))
                .collect(Collectors.toList());
    }

    static void ok(OperationResult result, Object... pks) {
        assertEquals("", errors(result));
        assertEquals(List.of(pks), result.getSuccessPkIds());
    }

    @Test
    void saveMarksHrDraft() {
        ok(run(APPLY, "save", ApplySaveOp.class, List.of(1003L)), 1003L);
        assertEquals("0", bill(1003).getString("isempcer"));
        assertEquals("10", bill(1003).getString("cerstatus"));
    }

    @Test
    void submitPutsBillInCertification() {
        ok(run(APPLY, "submit", ApplySubmitOp.class, List.of(1001L, 1011L)), 1001L, 1011L);
        for (long id : new long[]{1001, 1011}) {
            DynamicObject b = bill(id);
            assertEquals("20", b.getString("cerstatus"));
            assertEquals("B", b.getString("auditstatus"));
            assertEquals("1", b.getString("isempcer"));
            assertEquals(11L, b.getLong("submiter.id"));
            assertNotNull(b.getDate("submittime"));
            assertEquals("caqm_cerapplybill", b.getString("actvchain"));
        }
    }

    @Test
    void empSaveMarksEmployeeDraft() {
        ok(run("caqm_empapplybill", "save", EmpApplySaveOp.class, List.of(1003L, 1011L)), 1003L, 1011L);
        assertEquals("2", bill(1003).getString("isempcer"));
        assertEquals("2", bill(1011).getString("isempcer"));
    }

    @Test
    void empSubmitPutsBillInCertification() {
        ok(run("caqm_empapplybill", "submit", EmpApplySubmitOp.class, List.of(1004L, 1011L)), 1004L, 1011L);
        for (long id : new long[]{1004, 1011}) {
            DynamicObject b = bill(id);
            assertEquals("20", b.getString("cerstatus"));
            assertEquals("3", b.getString("isempcer"));
            assertEquals("caqm_empapplybill", b.getString("actvchain"));
            assertEquals(11L, b.getLong("submiter.id"));
        }
    }

    @Test
    void deleteRemovesHrDrafts() {
        ok(run(APPLY, "delete", ApplyDeleteOp.class, List.of(1001L, 1003L)), 1001L, 1003L);
        assertNull(bill(1001));
        assertNull(bill(1003));
    }

    @Test
    void empDeleteRemovesEmployeeDrafts() {
        ok(run("caqm_empapplybill", "delete", EmpApplyDeleteOp.class, List.of(1004L, 1005L)), 1004L, 1005L);
        assertNull(bill(1004));
        assertNull(bill(1005));
    }

    @Test
    void rejectSendsBillsBack() {
        ok(run(APPLY, "reject", ApplyBeRejectOp.class, List.of(1002L, 1006L)), 1002L, 1006L);
        for (long id : new long[]{1002, 1006}) {
            DynamicObject b = bill(id);
            assertEquals("10", b.getString("cerstatus"));
            assertEquals("", b.getString("actvstatus"));
            assertEquals("A", b.getString("billstatus"));
            assertEquals("A", b.getString("auditstatus"));
        }
        assertEquals("0", bill(1002).getString("isempcer"));
        assertEquals("2", bill(1006).getString("isempcer"));
    }

    @Test
    void rejectMessageGoesToSubmitterByChain() {
        ok(run(APPLY, "reject", ApplyBeRejectSendMsgOp.class, List.of(1002L, 1006L)), 1002L, 1006L);
        assertEquals(List.of("1002>11"), sent("caqm_qualexamine_hrreject"));
        assertEquals(List.of("1006>14"), sent("caqm_qualexamine_empapplyreject"));
        assertNull(bill(1002).get("submiter"));
        assertNull(bill(1006).get("submittime"));
    }

    @Test
    void selfAssessRejectMessagesPerson() {
        ok(run("caqm_empselfassess", "reject", EmpSelfBeRejectSendMsgOp.class, List.of(1006L)), 1006L);
        assertEquals(List.of("1006>14"), sent("caqm_qualexamine_empselfreject"));
        assertEquals("0", bill(1006).getString("isoverdue"));
    }

    @Test
    void terminateEndsBillsTheirRecordsAndFlows() {
        ok(run(APPLY, "terminate", ApplyTerminateOp.class, List.of(1002L, 1006L), "terreason=moved"), 1002L, 1006L);
        for (long id : new long[]{1002, 1006}) {
            DynamicObject b = bill(id);
            assertEquals("30", b.getString("cerstatus"));
            assertEquals("moved", b.getString("terreason"));
            assertEquals(11L, b.getLong("terminater.id"));
        }
        assertEquals("terminated", get("wf_processinstance", 9001).getString("state"));
        assertEquals("terminated", get("wf_processinstance", 9002).getString("state"));
        assertEquals("30", bill(1002).getString("qualstatus"));
        assertEquals(501L, bill(1002).getLong("companyhis.id"));
        assertEquals("20", bill(1006).getString("cerauditstatus"));
        assertEquals("30", get("caqm_examine", 6001).getString("examinestatus"));
        assertEquals("20", get("caqm_examine", 6002).getString("examinestatus"));
        assertEquals("30", get("caqm_cerresolution", 7001).getString("resostatus"));
        assertEquals("50", get("caqm_examschedule", 2002).getString("examinestatus"));
        assertEquals("F", get("caqm_examschedule", 2001).getString("billstatus"));
        assertEquals(List.of("1002>12", "1006>14"), sent("caqm_terminate_person"));
        // supervisor, qualification handler, arrangement; supervisor, arrangement, exam, resolution, workflow
        assertEquals(List.of("1002>13", "1002>13", "1002>11", "1006>13", "1006>12", "1006>14", "1006>13", "1006>11"),
                sent("caqm_terminate_audit"));
    }

    @Test
    void terminateBillEndsTheStoredBill() {
        ok(run(APPLY, "terminate", ApplyTerminateBillOp.class, List.of(1006L, 1002L), "terreason=flow"), 1006L, 1002L);
        for (long id : new long[]{1006, 1002}) {
            assertEquals("30", bill(id).getString("cerstatus"));
            assertEquals("flow", bill(id).getString("terreason"));
        }
        assertEquals("terminated", get("wf_processinstance", 9002).getString("state"));
        assertTrue(sent("caqm_terminate_audit").contains("1006>11"));
    }

    @Test
    void terminateBillValidatePassesBillInCertification() {
        ok(run(APPLY, "validate", ApplyTerminateBillVaidateOp.class, List.of(1006L, 1002L)), 1006L, 1002L);
        assertEquals("20", bill(1006).getString("cerstatus"));
    }
}
