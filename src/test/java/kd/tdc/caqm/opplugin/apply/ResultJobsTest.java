/*
 * Runs the result operations (result change, result notice, result write) on apply bills and the
 * audit-flow operations (create, leave, disapprove) through JobWorld.run, then reads stored
 * records and sent messages back to check what each one changed. Each test starts from a fresh
 * load of apply-world.json, so records written by one test do not carry into the next. APPLY,
 * bill, ok and sent come from ApplyJobsTest. Each call to ok gets a run's result together with the
 * ids expected to succeed.
 */
package kd.tdc.caqm.opplugin.apply;

import static kd.tdc.caqm.opplugin.JobWorld.all;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.APPLY;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.bill;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.ok;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.apply.ApplyChgResultOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyResultNoticeOp;
import kd.tdc.caqm.opplugin.web.apply.CerWriteResultOp;
import kd.tdc.caqm.opplugin.web.audit.CerAuditCreateOp;
import kd.tdc.caqm.opplugin.web.audit.CerAuditFlowDisapproveOp;
import kd.tdc.caqm.opplugin.web.audit.CerAuditLeaveOp;

/**
 * Jobs of the result (change, notice, write) and of the result audit flow (caqm_cerauditflowbill).
 */
class ResultJobsTest {
    /**
     * Entity key of the result audit flow, used as the target entity for the create, leave and
     * disapprove runs instead of APPLY.
     */
    private static final String AUDIT = "caqm_cerauditflowbill";

    /**
     * Runs before every test and reloads the fixture, so every test sees the same starting records
     * whatever earlier tests wrote.
     */
    @BeforeEach
    void load() {
        JobWorld.load("apply-world.json");
    }

    /**
     * Reads one string property of any entity's record by id, for checks on records other than the
     * apply bill.
     */
    private static String field(String entity, long id, String field) {
        return get(entity, id).getString(field);
    }

    @Test
    void changeResultToPassEndsAppeals() {
        // Options go in as "key=value" strings: result=10 is the new result and reason=recheck the
        // change reason. Both bills must come back as successes.
        ok(run(APPLY, "chgresult", ApplyChgResultOp.class, List.of(1007L, 1010L), "result=10", "reason=recheck"),
                1007L, 1010L);
        for (long id : new long[]{1007, 1010}) {
            assertEquals("10", bill(id).getString("cerresult"));
            assertEquals("recheck", bill(id).getString("chgresultreason"));
            // The changing user is stored as a reference, so its id is read through the ".id" path
            // and must be 11.
            assertEquals(11L, bill(id).getLong("chgresultuser.id"));
        }
        // The change reaches past the bill: certificate record 5001 takes the new result, workflow
        // instance 9003 is abandoned, and every bill of the appeal chain gets its own closing
        // status.
        assertEquals("10", field("caqm_cerrecord", 5001, "cerresult"));
        assertEquals("abandoned", field("wf_processinstance", 9003, "state"));
        assertEquals("40", field("caqm_cerappealbill", 8001, "appealstatus"));
        assertEquals("30", field("caqm_appealcommbill", 8101, "commstatus"));
        assertEquals("50", field("caqm_appealarrange", 8201, "arrangestatus"));
        assertEquals("30", field("caqm_appealexam", 8301, "appealexamstatus"));
        assertEquals("30", field("caqm_appealresobill", 8401, "appealresostatus"));
        assertEquals("B", field("caqm_appealresobill", 8401, "billstatus"));
    }

    @Test
    void resultNoticeMessagesOnlyNotNotified() {
        // All three bills succeed, but only 1007 and 1010 produce disapprove messages (to
        // receivers 12 and 13). 1008 yields none, and no approve message is sent at all.
        ok(run(APPLY, "notice", ApplyResultNoticeOp.class, List.of(1007L, 1008L, 1010L)), 1007L, 1008L, 1010L);
        assertEquals(List.of("1007>12", "1010>13"), sent("caqm_result_disapprove"));
        assertEquals(List.of(), sent("caqm_result_approve"));
        // Both messaged bills end with isresultnotice "1".
        assertEquals("1", bill(1007).getString("isresultnotice"));
        assertEquals("1", bill(1010).getString("isresultnotice"));
    }

    @Test
    void writeResultMakesRecordAndNotifies() {
        // Writing the result of 1009 creates a new certificate record linked through cerapply. The
        // test takes the first record that matches.
        ok(run(APPLY, "writeresult", CerWriteResultOp.class, List.of(1009L)), 1009L);
        DynamicObject record = all("caqm_cerrecord", new QFilter("cerapply", "=", 1009L))[0];
        assertEquals("10", record.getString("cerresult"));
        assertEquals("well done", record.getString("ceropinion"));
        // The expected expiry is derived from the record's own enabledate plus two calendar years,
        // so the check holds whatever date the run stamps.
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(record.getDate("enabledate"));
        expiry.add(Calendar.YEAR, 2);
        assertEquals(expiry.getTime(), record.getDate("disenabledate"));
        DynamicObject b = bill(1009);
        assertEquals("10", b.getString("cerresult"));
        assertEquals("40", b.getString("cerstatus"));
        assertEquals("30", b.getString("cerauditstatus"));
        // The bill points at standard 301 as its current standard and carries the same
        // disenabledate as the new record, so bill and record agree on the expiry.
        assertEquals(301L, b.getLong("currcerstand.id"));
        assertEquals(record.getDate("disenabledate"), b.getDate("disenabledate"));
        assertEquals(List.of("1009>13"), sent("caqm_result_approve"));
        // The message text stored on the bill is compared verbatim with one approve message to
        // receiver 13.
        assertEquals("Li Si Java L1: 通过", b.getString("msgcontent"));
    }

    @Test
    void auditCreateAddsAuditNode() {
        // Create appends the audit-flow entity to the bill's actvchain, joined by "->", and sets
        // both actvstatus and cerauditstatus to 10.
        ok(run(AUDIT, "create", CerAuditCreateOp.class, List.of(1009L)), 1009L);
        assertEquals("caqm_cerapplybill->caqm_cerauditflowbill", bill(1009).getString("actvchain"));
        assertEquals("10", bill(1009).getString("actvstatus"));
        assertEquals("10", bill(1009).getString("cerauditstatus"));
    }

    @Test
    void auditLeaveMarksAudited() {
        // Leave on bill 1006 moves only cerauditstatus, to 30.
        ok(run(AUDIT, "leave", CerAuditLeaveOp.class, List.of(1006L)), 1006L);
        assertEquals("30", bill(1006).getString("cerauditstatus"));
    }

    @Test
    void auditDisapproveFailsBillAndNotifies() {
        // Disapprove writes result 20, cerstatus 40 and cerauditstatus 30. It sends one message to
        // the person (14) and one to the superior (13).
        ok(run(AUDIT, "disapprove", CerAuditFlowDisapproveOp.class, List.of(1006L)), 1006L);
        DynamicObject b = bill(1006);
        assertEquals("20", b.getString("cerresult"));
        assertEquals("40", b.getString("cerstatus"));
        assertEquals("30", b.getString("cerauditstatus"));
        // Marked not yet notified, so the result notice sends the failure once.
        assertEquals("0", b.getString("isresultnotice"));
        assertEquals(List.of("1006>14"), sent("caqm_auditdisapprove_person"));
        assertEquals(List.of("1006>13"), sent("caqm_auditdisapprove_superior"));
    }
}
