/*
 * Checks the certification plan operations save, start and terminate against qual-world.json,
 * reading plans back through plan(). The tests cover the statuses each operation writes
 * (scdustatus, status, isrun) and the modifier set to user 11. They also check how refusals are
 * reported: start refuses plans one by one and lets the rest through, while terminate with any
 * plan not started fails the whole batch with a fatal error.
 */
package kd.tdc.caqm.opplugin.qual;

import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationResult;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.plan.PlanSaveOp;
import kd.tdc.caqm.opplugin.web.plan.PlanStartOp;
import kd.tdc.caqm.opplugin.web.plan.PlanTerminateOp;

/**
 * Jobs of the certification plan: save, start and terminate.
 */
class PlanJobsTest {

    @BeforeEach
    void load() {
        JobWorld.load("qual-world.json");
    }

    private static DynamicObject plan(long id) {
        return get("caqm_cerplan", id);
    }

    @Test
    void saveLeavesThePlanNotStarted() {
        // Save of 202 succeeds, leaves scdustatus at 10, sets status C and stamps modifier and
        // modify time.
        OperationResult result = run("caqm_cerplan", "save", PlanSaveOp.class, List.of(202L));
        assertEquals(List.of(202L), result.getSuccessPkIds());
        DynamicObject plan = plan(202);
        assertEquals("10", plan.getString("scdustatus"));
        assertEquals("C", plan.getString("status"));
        assertEquals(11L, plan.getLong("modifier"));
        assertNotNull(plan.getDate("modifytime"));
    }

    @Test
    void saveNeedsNumberAndName() {
        // Plan 205 lacks both number and name. Both messages come in that order, nothing is saved,
        // and status stays A.
        OperationResult result = run("caqm_cerplan", "save", PlanSaveOp.class, List.of(205L));
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals("请按要求填写“编码字段”。|请按要求填写“计划名称字段”。", errors(result));
        assertEquals("A", plan(205).getString("status"));
    }

    @Test
    void startCountsTheAppliesAndRunsThePlan() {
        // Start of 202 stores 3 as applynumber, sets scdustatus 20 and isrun "1", and keeps status
        // C.
        OperationResult result = run("caqm_cerplan", "start", PlanStartOp.class, List.of(202L, 204L));
        assertEquals(List.of(202L, 204L), result.getSuccessPkIds());
        DynamicObject plan = plan(202);
        assertEquals(3, plan.getInt("applynumber"));
        assertEquals("20", plan.getString("scdustatus"));
        assertEquals("1", plan.getString("isrun"));
        assertEquals("C", plan.getString("status"));
        assertEquals(11L, plan.getLong("modifier"));
        // a plan with no apply keeps its stored number
        assertEquals(7, plan(204).getInt("applynumber"));
        assertEquals("20", plan(204).getString("scdustatus"));
    }

    @Test
    void startRefusesStartedAndStoppedPlans() {
        // The started plan 201 and the stopped plan 203 are each refused with their own message,
        // while 202 between them still starts. 203 keeps its status 30.
        OperationResult result = run("caqm_cerplan", "start", PlanStartOp.class, List.of(201L, 202L, 203L));
        assertEquals(List.of(202L), result.getSuccessPkIds());
        assertEquals("当前计划已启动或终止。|当前计划已启动或终止。", errors(result));
        assertEquals("30", plan(203).getString("scdustatus"));
    }

    @Test
    void terminateStopsAStartedPlan() {
        // Terminate of the started plan 201 sets scdustatus 30 and isrun "0", and records modifier
        // 11.
        OperationResult result = run("caqm_cerplan", "terminate", PlanTerminateOp.class, List.of(201L));
        assertEquals(List.of(201L), result.getSuccessPkIds());
        assertEquals("30", plan(201).getString("scdustatus"));
        assertEquals("0", plan(201).getString("isrun"));
        assertEquals(11L, plan(201).getLong("modifier"));
    }

    @Test
    void terminateOfAPlanNotStartedStopsTheWholeBatch() {
        // Plan 202 was never started, so it yields one FATAL error tied to its pk. Even 201, which
        // could be terminated, stays at 20.
        OperationResult result = run("caqm_cerplan", "terminate", PlanTerminateOp.class, List.of(201L, 202L));
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(202L, result.getErrors().get(0).getPk());
        assertEquals(OperationResult.FATAL, result.getErrors().get(0).getLevel());
        assertEquals("只可终止状态为“已启动”的认证计划。", errors(result));
        assertEquals("20", plan(201).getString("scdustatus"));
    }
}
